/*
 * Runs downloads that arrive as start intents on the worker thread or as direct calls from a bound
 * client, and picks a downloader by whether an audio URL is given and whether the URL ends in
 * ".m3u8". Two maps keyed by URL are shared across threads: live tasks, and subjects that pass
 * status events to observers. Every task reports through progressListener, which feeds the
 * matching subject and clears map entries on certain flags. onStartCommand opens downloadManager
 * before the intent is queued, and onDestroy pauses live tasks before closing it.
 */
package com.welderio.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.welderio.callback.Downloader;
import com.welderio.callback.StatusCallback;
import com.welderio.download.DownloadManager;
import com.welderio.download.M3u8Downloader;
import com.welderio.download.Mp4Downloader;
import com.welderio.download.RxDownloadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.Observable;
import rx.subjects.Subject;

import zlc.season.rxdownload.RxDownload;
import zlc.season.rxdownload.entity.DownloadRecord;

/**
 * 下载服务
 */
public class DownloadService extends IntentHandlerService {

    public DownloadService() {
        super("main");
    }


    private LocalBinder binder;

    /**
     * Keyed by download URL. A null value means the task ended or was cancelled, so the next
     * startDownload builds a new task. Synchronized: the intent worker thread, the main thread and
     * the download threads all change it.
     */
    private Map<String, Downloader> tasks = Collections.synchronizedMap(new HashMap<String, Downloader>());

    /**
     * URL to status subject; a null value makes the next observeStatus build a new subject.
     */
    private volatile Map<String, Subject> subjects = Collections.synchronizedMap(new HashMap<String, Subject>());

    private DownloadManager downloadManager;

    /**
     * Shared by every task; it runs on whatever thread the task reports from, which is why both
     * maps are synchronized.
     */
    private StatusCallback progressListener = new StatusCallback() {
        @Override
        public void onStatus(String url, zlc.season.rxdownload.entity.DownloadEvent status) {
            Subject subject = subjects.get(url);
            if (subject != null) {
                subject.onNext(status);
                // After forwarding flag 9999 or 9996 the subject is dropped but not completed, so
                // current subscribers stay attached to an orphaned subject.
                if (status.getFlag() == 9999 ||
                        status.getFlag() == 9996) {
                    subjects.put(url, null);
                }
            }

            // This check does not depend on the subject, so flag 9995 frees the task slot and
            // stores the flag even when nobody observes.
            if (status.getFlag() == 9995) {
                tasks.put(url, null);
                downloadManager.updateFlag(url, status.getFlag());
            }
        }
    };


    /**
     * 开始下载
     *
     * @param downloadUrl
     * @param savePath
     * @param audioUrl    可以为空
     */
    public void startDownload(String downloadUrl, String savePath, String audioUrl) {
        // An existing task is reused, so a second call for the same URL calls start() on the same
        // object again.
        Downloader task = tasks.get(downloadUrl);
        if (task == null) {
            // An empty or null audioUrl takes this branch; the suffix test is exact and
            // case-sensitive.
            if (TextUtils.isEmpty(audioUrl)) {//不需要合成音频
                if (downloadUrl.endsWith(".m3u8")) {
                    task = new M3u8Downloader(downloadUrl, savePath);
                    task.setListener(progressListener);
                    tasks.put(downloadUrl, task);
                } else {
                    task = new RxDownloadTask(downloadUrl, savePath);
                    task.setListener(progressListener);
                    tasks.put(downloadUrl, task);
                }
            } else {//需要合成音频
                // With an audio URL the suffix is ignored and Mp4Downloader is always used.
                task = new Mp4Downloader(getApplicationContext(), downloadUrl, savePath, audioUrl);
                task.setListener(progressListener);
                tasks.put(downloadUrl, task);
            }

        }
        // The record is saved on every call, including for a reused task.
        downloadManager.saveRecord(downloadUrl, savePath);
        task.start();

    }

    /**
     * 监听状态
     * 监听状态之前首先发射一次状态
     */
    public Observable<zlc.season.rxdownload.entity.DownloadEvent> observeStatus(final String url) {
        Subject subject = subjects.get(url);
        if (subject == null) {
            // BehaviorSubject replays its latest event to each new subscriber, and the serialized
            // wrapper lets the listener and the delayed runnable call onNext from different
            // threads.
            subject = new rx.subjects.SerializedSubject<>(rx.subjects.BehaviorSubject.create());
            subject.onBackpressureLatest();
            subjects.put(url, subject);
        }

        // new Handler() binds to the calling thread's Looper, so the caller needs one. After 50 ms
        // the subject is looked up again, since the listener may have cleared it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Subject subject = subjects.get(url);
                if (subject != null) {
                    Downloader task = tasks.get(url);
                    zlc.season.rxdownload.entity.DownloadEvent status;
                    if (task != null) {
                        status = task.getStatus();
                    } else {
                        // With no live task, a blank event is sent, carrying the stored flag if a
                        // record exists.
                        status = new zlc.season.rxdownload.entity.DownloadEvent();
                        DownloadRecord record = downloadManager.getRecord(url);
                        if (record != null) {
                            status.setFlag(record.getFlag());
                        }
                    }
                    subject.onNext(status);
                }


            }
        }, 50);


        // Repeated calls return the same subject while its entry is non-null.
        return subject;


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            // Only this action is handled; the three extras map to startDownload's parameters, and
            // any other action is ignored.
            case "com.instube.action.download"://下载视频
                startDownload(intent.getStringExtra("param_download_url"),
                        intent.getStringExtra("param_save_path"),
                        intent.getStringExtra("param_audio_url")
                );

                break;
        }

    }


    /**
     * Binder
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        // The binder and manager are created here, before onBind or onStartCommand can use them.
        downloadManager = DownloadManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only live tasks are paused and get flag 9993 written; a null entry (a finished or
        // cancelled task) keeps its stored record.
        Iterator<String> keys = new ArrayList<>(tasks.keySet()).iterator();
        // Iterating a copy of the keys keeps the loop independent of puts that other threads make
        // during it.
        while (keys.hasNext()) {
            String key = keys.next();
            if (tasks.get(key) != null) {
                pause(key);
            }
        }
        // Closed last because each pause above writes a flag through downloadManager.
        downloadManager.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so startDownload on the worker thread finds the
        // manager open; it is called once per start command.
        downloadManager.open();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 取消下载
     *
     * @param url
     */
    public void cancel(final String url) {

        Downloader task = tasks.get(url);
        if (task != null) {
            task.cancel();
            // The slot is cleared so a later startDownload builds a fresh task.
            tasks.put(url, null);
        } else {
            // With no live task, a non-m3u8 download is removed through RxDownload; its result is
            // ignored.
            if (!url.endsWith(".m3u8")) {
                RxDownload.getInstance().context(this)
                        .deleteServiceDownload(url)
                        .subscribe(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object result) {
                            }

                        });

            }
        }

        // The save path is read here because the record is deleted at the end of this method;
        // cleanup runs 1 s later on the caller's Looper and is skipped when no record existed.
        if (url.endsWith(".m3u8")) {
            DownloadRecord record = downloadManager.getRecord(url);
            final String path = record != null ? record.getSavePath() : "";
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(path)) {
                        M3u8Downloader.cleanTempFiles(path);
                    }
                }
            }, 1000);


        }


        downloadManager.deleteRecord(url);

    }


    /**
     * 暂停下载
     *
     * @param url
     */
    public void pause(String url) {
        // The RxDownload chain and flag 9993 run even when no live task exists.
        Downloader task = tasks.get(url);
        if (task != null) {
            task.pause();
        }
        RxDownload.getInstance()
                .context(this)
                .pauseServiceDownload(url)
                .subscribe();
        downloadManager.updateFlag(url, 9993);


    }

}
