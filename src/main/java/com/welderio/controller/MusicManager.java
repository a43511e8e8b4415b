/*
 * Lists, deletes and re-sorts local music items, keeping the sort direction in the music_sort
 * preference. Deleting removes the DAO record, the file on disk and the MediaStore entry, then
 * posts a music_deleted event per item.
 */
package com.welderio.controller;

import android.content.Context;

import com.welderio.model.MusicItem;
import com.welderio.model.TaskEvent;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.MusicDao;
import com.welderio.download.MediaFileHelper;

import io.realm.Sort;

import java.util.List;
import java.util.Set;

public class MusicManager {

    private Context context;

    public MusicManager(Context context) {
        this.context = context;
    }

    public List<MusicItem> getMusicList() {
        // An unset preference means ascending, so the first toggle switches to descending.
        boolean asc = AppUtils.getBoolean(context, "music_sort", true);
        return MusicDao.listSortedByTitle(context, asc ? Sort.ASCENDING : Sort.DESCENDING);
    }

    // 删除选中的音乐
    public void deleteMusic(List<MusicItem> data, Set<Integer> selectedPosition) {
        for (int i: selectedPosition) {
            MusicItem musicItem = data.get(i);
            String path = musicItem.getPath();
            // Copy, path and media id are read before the DAO delete so the later steps and the
            // event still have them.
            MusicItem copy = new MusicItem(musicItem);

            int id = musicItem.getMediaId();
            MusicDao.deleteItem(musicItem);
            AppUtils.deleteFile(context, path);
            MediaFileHelper.removeAudioFromMediaStore(context, id);
            // 广播音乐删除事件
            RxBus.getInstance().post(new TaskEvent("music_deleted", copy));
        }
    }

    // 切换音乐排序（升序 / 降序）
    public void toggleMusicSort() {
        boolean asc = AppUtils.getBoolean(context, "music_sort", true);
        AppUtils.putBoolean(context, "music_sort", !asc);
    }
}
