/*
 * Deletes selected download tasks through the downloader, the download DAO and, when asked, the
 * disk, and lists every stored task. A download_deleted event is posted per task only when files
 * are deleted, and one task_finish event follows the whole batch.
 */
package com.welderio.controller;

import android.content.Context;

import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.download.FileDownloader;

import java.util.List;
import java.util.Set;

public class DownloadActions {

    private Context context;

    public DownloadActions(Context context) {
        this.context = context;
    }

    public List<DownloadTask> getDownloadTasks() {
        return DownloadDao.listAll();
    }

    // 删除下载任务（可选删除文件）
    public void deleteDownloads(List<DownloadTask> data, Set<Integer> selectedPosition, boolean deleteFile) {
        // Positions index into data, so they must come from the same list the user selected in; an
        // empty set skips the loop but task_finish is still posted.
        for (int i: selectedPosition) {
            DownloadTask downloadTask = data.get(i);
            String path = downloadTask.getPath();
            // The copy and path are read before the DAO delete so the event still carries the
            // task's fields afterwards.
            DownloadTask task = new DownloadTask(downloadTask);

            FileDownloader.getInstance(context).deleteDownload(downloadTask.getUrl(), downloadTask.getAudioUrl(), null);
            DownloadDao.deleteByUrl(downloadTask);

            if (deleteFile) {
                AppUtils.deleteFile(context, path);
                // 广播下载删除的事件
                RxBus.getInstance().post(new TaskEvent("download_deleted", task));
            }
        }
        // 广播任务完成事件
        RxBus.getInstance().post(new TaskEvent("task_finish", null));
    }
}
