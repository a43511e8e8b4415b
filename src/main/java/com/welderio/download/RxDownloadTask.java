/*
 * Downloads one URL into one file on an io thread through ChunkDownloader, making up to six
 * attempts. Progress goes out through one shared DownloadEvent and an optional StatusCallback, at
 * most once every 500 ms while data flows. pause and cancel change state from another thread. The
 * worker notices at its next check and throws "stop_from_outer", which onError handles without a
 * failure notification. Listener callbacks from the worker run on the io thread.
 */
package com.welderio.download;

import com.welderio.callback.Downloader;
import com.welderio.callback.StatusCallback;
import com.welderio.entity.InsDownloadStatus;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;

public class RxDownloadTask implements Downloader {
    String url;
    String filePath;
    /**
     * The same event object is changed and passed along on every notification, so a listener that
     * keeps it will see later changes.
     */
    volatile zlc.season.rxdownload.entity.DownloadEvent status = new zlc.season.rxdownload.entity.DownloadEvent();

    /**
     * Attached to status in the constructor, so progress written here travels with every event.
     */
    InsDownloadStatus downloadInfo = new InsDownloadStatus();
    StatusCallback statusListener;
    Subscription subscription;

    /**
     * Sum of the chunk lengths ChunkDownloader reports; set to 0 at the start of each run.
     */
    long downloadedBytes = 0;
    /**
     * Time of the last notification, in milliseconds, used for the 500 ms throttle.
     */
    long lastNotifyTime = 0;

    // 状态码: 9991 准备, 9992 下载中, 9993 暂停, 9995 完成, 9996 失败, 9999 取消
    volatile int state = 9991;
    /**
     * Counts start() calls. Each run keeps the count it began with and stops at its next check
     * once a later start() has begun another, so two never write the file at once.
     */
    volatile int startCount = 0;

    public RxDownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
        status.setDownloadStatus(downloadInfo);
    }

    @Override
    public zlc.season.rxdownload.entity.DownloadEvent getStatus() {
        return status;
    }

    /**
     * Runs on the calling thread: the io thread for the worker, or the caller's thread for pause
     * and cancel.
     */
    private void notifyStatus(zlc.season.rxdownload.entity.DownloadEvent status) {
        if (statusListener != null) {
            statusListener.onStatus(url, status);
        }
    }

    @Override
    public void start() {
        // Ignored while a run is active. pause, cancel and onError null subscription so that start
        // can run again; pause also unsubscribes the old run, so its onError does not clear the
        // new subscription.
        if (subscription == null) {
            // The run keeps its own start number, so its checks can tell whether a later start has
            // taken over.
            final int myStart = ++startCount;
            subscription = Observable.just(url)
                    .map(new rx.functions.Func1() {
                        @Override
                        public Object call(Object o) {
                            state = 9991;
                            status.setFlag(9991);
                            notifyStatus(status);

                            File file = new File(filePath);
                            // Creates the file with a few bytes if it is missing; a write error is
                            // only printed.
                            if (!file.exists()) {
                                try {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    try {
                                        fos.write("something".getBytes());
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // 手动停止，外部已经作处理了
                            if (state != 9991 || startCount != myStart) {
                                throw Exceptions.propagate(new Throwable("stop_from_outer"));
                            }

                            return null;
                        }
                    })
                    .map(new rx.functions.Func1<Object, Boolean>() {
                        @Override
                        public Boolean call(Object o) {
                            state = 9992;
                            status.setFlag(9992);
                            // Reports the previous run's byte count with the downloading flag,
                            // then the counter is reset.
                            downloadInfo.setDownloadSize(downloadedBytes);
                            notifyStatus(status);
                            lastNotifyTime = System.currentTimeMillis();

                            downloadedBytes = 0;
                            downloadInfo.setProgress(0, 1);

                            int retry_count = 0;
                            boolean success = false;
                            // retry_count runs from 0 to 5, so there are six attempts. After the
                            // sixth failure it reaches 6, "Retry 5..." is thrown, and onError
                            // reports 9996.
                            while (!success && retry_count <= 5) {
                                success = ChunkDownloader.getInstance().download(url, filePath, new ChunkDownloader.ChunkProgressListener() {
                                    @Override
                                    public void onProgress(int len, long downloaded, long total) {
                                        // Throws out of the progress callback at the first chunk
                                        // after a pause, cancel or newer start.
                                        if (state != 9992 || startCount != myStart) {
                                            throw Exceptions.propagate(new Throwable("stop_from_outer"));
                                        }

                                        downloadedBytes += len;
                                        downloadInfo.setProgress(downloaded, total);

                                        // 定时通知
                                        if (System.currentTimeMillis() - lastNotifyTime >= 500) {
                                            status.setFlag(9992);
                                            notifyStatus(status);
                                            lastNotifyTime = System.currentTimeMillis();
                                        }
                                    }
                                });

                                // 手动停止
                                if (state != 9992 || startCount != myStart) {
                                    throw Exceptions.propagate(new Throwable("stop_from_outer"));
                                }

                                if (success) {
                                    downloadInfo.setDownloadSize(downloadedBytes);
                                    // On success, downloadedBytes is passed as both the done and
                                    // the total value.
                                    downloadInfo.setProgress(downloadedBytes, downloadedBytes);
                                    return true;
                                }
                                retry_count++;
                                if (retry_count > 5) {
                                    throw Exceptions.propagate(new Throwable("Retry 5..."));
                                }
                                // 重试
                            }
                            return false;
                        }
                    })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Clearing the subscription lets start run again. "stop_from_outer"
                            // skips the failure flag because pause or cancel has already notified.
                            subscription = null;
                            if (throwable.getMessage() == null || throwable.getMessage().indexOf("stop_from_outer") == -1) {
                                status.setFlag(9996);
                                notifyStatus(status);
                            }
                        }

                        // true sends 9995; false is handed to onError as a failure.
                        public void onNext(Boolean result) {
                            if (result) {
                                status.setFlag(9995);
                                notifyStatus(status);
                            } else {
                                onError(new Throwable("Download failed!"));
                            }
                        }
                    });
        }
    }

    /**
     * Changes the flag, unsubscribes the run and notifies; the worker stops at its next state
     * check.
     */
    @Override
    public void pause() {
        // state is set first, so the worker's next check sees the pause even before unsubscribe
        // takes effect.
        state = 9993;
        if (subscription != null) subscription.unsubscribe();
        subscription = null;

        status.setFlag(9993);
        notifyStatus(status);
    }

    /**
     * Like pause, but uses state 9999 and leaves the run subscribed.
     */
    @Override
    public void cancel() {
        // Nulling the subscription lets start begin a new run at once; the old run then stops at
        // its startCount check.
        state = 9999;
        subscription = null;

        status.setFlag(9999);
        notifyStatus(status);
    }

    @Override
    public void setListener(StatusCallback listener) {
        // Replaces any earlier listener; null stops notifications.
        statusListener = listener;
    }
}
