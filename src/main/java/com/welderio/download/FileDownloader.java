/*
 * Sends each download to one of two engines. URLs ending in .m3u8, and any download with a
 * separate audio URL, go to DownloadService through DownloadServiceProxy. Every other download
 * goes to RxDownload once storage-write permission is granted. Save folders come from a stored
 * preference or the public Download folder, with a subfolder per media type. The stop, delete and
 * observe methods use the same test to pick the engine, so they need the url and audio given at
 * start.
 */
package com.welderio.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welderio.bus.AppUtils;

import java.io.File;

import rx.Observable;
import rx.Subscription;

import zlc.season.rxdownload.RxDownload;

public class FileDownloader {
    private static volatile FileDownloader instance;

    /**
     * Bound to the application context, so it does not hold an Activity.
     */
    private RxDownload rxDownloader;
    private Context context;

    public FileDownloader(Context ctx) {
        rxDownloader = RxDownload.getInstance().context(ctx.getApplicationContext());
        context = ctx.getApplicationContext();
    }

    /**
     * The application context of the first Context passed is kept for the process; the Context
     * given in later calls is ignored.
     */
    public static FileDownloader getInstance(Context ctx) {
        if (instance == null) {
            instance = new FileDownloader(ctx);
        }
        return instance;
    }

    public interface DownloadCallback {
        void onFinished(String fileName, String path);
    }

    /**
     * With no stored preference, returns the external Download folder and creates it. A stored
     * path is returned unchanged and is not created. Text is appended to it directly, so it is
     * expected to end with a slash.
     */
    private static String getDefaultSavePath(Context ctx) {
        String savePath = AppUtils.getString(ctx, "set_save_path", "");
        if(savePath.equals("")) {
            savePath = Environment.getExternalStorageDirectory() + "/Download/";
            File dirFile = new File(savePath);
            dirFile.mkdirs();
        }

        return savePath;
    }

    /**
     * Example: "audio" gives "<save path>music/". null or any unlisted type gives "others/". The
     * subfolder itself is not created here.
     */
    public static String getSavePath(Context ctx, String type) {
        String sub = "others/";
        if("video".equals(type)) {
            sub = "video/";
        } else if("audio".equals(type)) {
            sub = "music/";
        } else if("image".equals(type)) {
            sub = "image/";
        } else if("apk".equals(type)) {
            sub = "apk/";
        }
        return getDefaultSavePath(ctx) + sub;
    }

    /**
     * Picks a free file name on an io thread, then on the main thread dispatches it as
     * startDownload does. For the RxDownload path, ctx must be an Activity, because it is cast for
     * the permission request.
     */
    public void startNamedDownload(final Context ctx,
                                   final String url, final String audio,
                                   String name, final String ext,
                                   final String savePath,
                                   final DownloadCallback callback) {

        Observable.just(name).map(new rx.functions.Func1<String, String>() {
            @Override
            public String call(String s) {
                // A null or blank name falls back to "temp" before sanitizing.
                if(s == null || s.trim().equals("")) {
                    s = "temp";
                }
                s = s.trim();
                s = AppUtils.sanitizeFileName(s);
                String final_s = s + "." + ext;
                int idx = 0;
                // Example: with "clip.mp4" and "clip(1).mp4" present, idx climbs to 2 and
                // "clip(2).mp4" is returned.
                while (new File(savePath + final_s).exists()) {
                    idx++;
                    final_s = String.format("%s(%d).%s", s, idx, ext);
                }
                return final_s;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<String>() {
            @Override
            public void call(final String fileName) {
                // On the service path, the callback runs as soon as the task is queued, not when
                // the file is finished.
                if(url.endsWith(".m3u8") || !TextUtils.isEmpty(audio)) {
                    DownloadServiceProxy.getInstance(ctx)
                            .enqueue(url, savePath + fileName, audio).subscribe();
                    if (callback != null) {
                        callback.onFinished(fileName, savePath);
                    }
                    return;
                }

                // The cast throws for a non-Activity Context, such as an application context.
                com.tbruyelle.rxpermissions.RxPermissions rxPermissions = new com.tbruyelle.rxpermissions.RxPermissions((Activity) ctx);
                try {
                    // The set_wifi_task_number preference, 4 by default, is passed to
                    // rxDownloader.maxDownloadNumber.
                    rxPermissions
                            .request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .doOnNext(new rx.functions.Action1<Boolean>() {
                                public void checkPermission(Boolean granted) {
                                    if (!granted) {
                                        throw new RuntimeException("no permission");
                                    }
                                }

                                @Override
                                public void call(Boolean aBoolean) {
                                    checkPermission(aBoolean);
                                }
                            })
                            .compose(rxDownloader.maxDownloadNumber(AppUtils.getInt(ctx,
                                            "set_wifi_task_number", 4))
                                    .transformService(url, fileName, savePath))
                            .subscribe(new rx.functions.Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                    if (callback != null) {
                                        callback.onFinished(fileName, savePath);
                                    }
                                }
                            }, new rx.functions.Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    // A denial answered later, from the permission dialog,
                                    // arrives here, past the try block.
                                    e.printStackTrace();
                                }
                            });
                } catch (Exception e) {
                    // Catches only what is thrown while the chain is built and subscribed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like startNamedDownload, but with the caller's file name and synchronously on the
     * calling thread. savePath and fileName are joined directly, so savePath needs a trailing
     * slash, as getSavePath's output has.
     */
    public void startDownload(final Context ctx,
                              final String url, final String audio,
                              final String fileName, final String savePath,
                              final DownloadCallback callback) {

        if(url.endsWith(".m3u8") || !TextUtils.isEmpty(audio)) {
            DownloadServiceProxy.getInstance(ctx)
                    .enqueue(url, savePath + fileName, audio).subscribe();
            if (callback != null) {
                callback.onFinished(fileName, savePath);
            }
            return;
        }

        com.tbruyelle.rxpermissions.RxPermissions rxPermissions = new com.tbruyelle.rxpermissions.RxPermissions((Activity) ctx);
        try {
            // A denied permission throws inside doOnNext, so the error handler runs and no
            // download is started. The concurrent-download limit is read from
            // set_wifi_task_number, 4 by default.
            rxPermissions
                    .request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .doOnNext(new rx.functions.Action1<Boolean>() {
                        public void checkPermission(Boolean granted) {
                            if (!granted) {
                                throw new RuntimeException("no permission");
                            }
                        }

                        @Override
                        public void call(Boolean aBoolean) {
                            checkPermission(aBoolean);
                        }
                    })
                    .compose(rxDownloader.maxDownloadNumber(AppUtils.getInt(ctx,
                                    "set_wifi_task_number", 4))
                            .transformService(url, fileName, savePath))
                    .subscribe(new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            if (callback != null) {
                                callback.onFinished(fileName, savePath);
                            }
                        }
                    }, new rx.functions.Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the engine with the same test as the start methods. A null callback is replaced by a
     * no-op, so subscribe always has a handler.
     */
    public void stopDownload(String url, String audio, final rx.functions.Action1 callback) {
        if(url.endsWith(".m3u8") || !TextUtils.isEmpty(audio)) {
            DownloadServiceProxy.getInstance(context)
                    .stopTask(url).subscribe(callback == null ? new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {

                }
            } : callback);
        } else {
            rxDownloader.pauseServiceDownload(url)
                    .subscribe(callback == null ? new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object o) {

                        }
                    } : callback);
        }
    }

    /**
     * On the service path the task is cancelled first, then the callback runs. Only when audio is
     * set is RxDownload's record for the URL also deleted; a plain .m3u8 task skips that step.
     */
    public void deleteDownload(final String url, final String audio, final rx.functions.Action1 callback) {
        if(url.endsWith(".m3u8") || !TextUtils.isEmpty(audio)) {
            // 删除下载任务
            DownloadServiceProxy.getInstance(context)
                    .deleteTask(url).subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    if(callback != null) {
                        callback.call(o);
                    }
                    // 删除记录
                    if(!TextUtils.isEmpty(audio)) {
                        rxDownloader.deleteServiceDownload(url).subscribe(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                Log.e("applog", "deletedelete!!!!!");
                            }
                        });
                    }
                }
            });
        } else {
            rxDownloader.deleteServiceDownload(url).subscribe(callback == null ? new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {

                }
            } : callback);
        }
    }

    /**
     * The caller owns the returned Subscription and must unsubscribe it to stop updates. On the
     * service path, events arrive on the main thread.
     */
    public Subscription observeDownload(String url, String audio, rx.functions.Action1 callback) {
        if(url.endsWith(".m3u8") || !TextUtils.isEmpty(audio)) {
            return DownloadServiceProxy.getInstance(context)
                    .getStatus(url).subscribe(callback);
        } else {
            return rxDownloader.receiveDownloadStatus(url).subscribe(callback);
        }
    }
}
