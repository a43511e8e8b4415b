/*
 * Lists, deletes and re-sorts local video items, with the sort direction stored in the video_sort
 * preference. Each deletion drops the DAO record, the file on disk and the MediaStore entry, then
 * posts a video_deleted event.
 */
package com.welderio.controller;

import android.content.Context;

import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.VideoDao;
import com.welderio.download.MediaFileHelper;

import io.realm.Sort;

import java.util.List;
import java.util.Set;

public class VideoManager {

    private Context context;

    public VideoManager(Context context) {
        this.context = context;
    }

    public List<VideoItem> getVideoList() {
        // Missing preference defaults to ascending; toggleVideoSort flips the stored value.
        boolean asc = AppUtils.getBoolean(context, "video_sort", true);
        return VideoDao.listSortedByTitle(context, asc ? Sort.ASCENDING : Sort.DESCENDING);
    }

    // 删除选中的视频
    public void deleteVideos(List<VideoItem> data, Set<Integer> selectedPosition) {
        for(int i: selectedPosition) {
            VideoItem videoItem = data.get(i);
            String path = videoItem.getPath();
            // The item's data is captured before VideoDao.deleteItem so the file, MediaStore and
            // event steps can still use it.
            VideoItem copy = new VideoItem(videoItem);

            int id = videoItem.getMediaId();
            VideoDao.deleteItem(videoItem);
            AppUtils.deleteFile(context, path);
            MediaFileHelper.removeVideoFromMediaStore(context, id);
            // 广播视频删除事件
            RxBus.getInstance().post(new TaskEvent("video_deleted", copy));
        }
    }

    // 切换视频排序（升序 / 降序）
    public void toggleVideoSort() {
        boolean asc = AppUtils.getBoolean(context, "video_sort", true);
        AppUtils.putBoolean(context, "video_sort", !asc);
    }

}
