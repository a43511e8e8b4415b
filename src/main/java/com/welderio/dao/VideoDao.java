/*
 * Keeps the stored VideoItem table in step with the video files found on the device, and offers
 * single-item save and delete. scanAndSync scans and writes in one Realm transaction on the io
 * scheduler and reports the elapsed time on the main thread. It then sets a "video_initialed" flag
 * and calls the ready callback. Every lookup and delete matches rows by file path.
 */
package com.welderio.dao;

import android.content.Context;
import android.util.Log;

import com.welderio.bus.AppUtils;
import com.welderio.callback.ReadyCallback;
import com.welderio.download.AppInitializer;
import com.welderio.download.MediaFileHelper;
import com.welderio.model.DownloadTask;
import com.welderio.model.VideoItem;

import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class VideoDao {
    /**
     * Builds an unmanaged item from a download, with the download's format as the mime type;
     * unlike the music version, it copies no cover.
     */
    public static VideoItem fromDownload (DownloadTask task) {
        VideoItem item = new VideoItem();
        item.setTitle(task.getTitle());
        item.setArtist(task.getArtist());
        item.setDate(task.getDate());
        item.setPath(task.getPath());
        item.setAlbumId(task.getAlbumId());
        item.setMimeType(task.getFormat());
        item.setSize(task.getSize());
        return item;
    }

    public static ArrayList<VideoItem> listSortedByTitle(Context context, Sort sort) {
        RealmResults items = AppInitializer.getRealm().where(VideoItem.class).findAllSorted("title", sort);
        return items != null ? new ArrayList<VideoItem>(items.subList(0, items.size())) : new ArrayList<VideoItem>();
    }

    public static void scanAndSync (final Context context, final ReadyCallback callback) {
        Observable.create (new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                long start = System.currentTimeMillis();
                List<VideoItem> items = MediaFileHelper.scanVideos(context);
                Realm realm = AppInitializer.getRealm();
                try {
                    // One transaction covers all writes; any exception cancels it below, so the
                    // stored table stays as it was.
                    realm.beginTransaction();
                    for (int i = 0; i < items.size(); i ++) {
                        VideoItem item = items.get(i);
                        VideoItem old = realm.where(VideoItem.class)
                                .equalTo("path", item.getPath())
                                .findFirst();
                        // carry over the values already stored for this file
                        if (old != null) {
                            // A rescan keeps the stored playback position; the scanned date is
                            // kept unless it is 0, e.g. scanned 0 and stored 1500 keeps 1500.
                            item.setLastPosition(old.getLastPosition());
                            if (item.getDate() == 0) item.setDate(old.getDate());
                        }
                        realm.copyToRealmOrUpdate(item);
                    }
                    // drop entries whose file is gone
                    for (VideoItem video : realm.where(VideoItem.class).findAll()) {
                        String path = video.getPath();
                        if (null == path || !new File(path).exists()) {
                            video.deleteFromRealm();
                        }
                    }
                    realm.commitTransaction();
                    // Reports how long the scan plus the sync took, in milliseconds.
                    subscriber.onNext (System.currentTimeMillis() - start);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (realm.isInTransaction()) realm.cancelTransaction();
                    subscriber.onError (new Throwable("error"));
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    // Reached only when no error came first, because Rx ignores onCompleted after
                    // onError, so the flag is set and the callback runs only after a successful
                    // sync.
                    @Override
                    public void onCompleted() {
                        AppUtils.putBoolean (context, "video_initialed", true);
                        if (callback != null) {
                            callback.onReady();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long elapsedMs) {
                        Log.e ("demo", "video: " + elapsedMs);
                    }
                });
    }

    /**
     * Inserts the item or overwrites the stored one in its own transaction.
     */
    public static void save(final VideoItem item) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(item);
            }
        });
    }

    /**
     * A path with no stored row leaves the table unchanged; only the first match is deleted.
     */
    public static void deleteByPath(final String path) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                VideoItem item = realm.where(VideoItem.class).equalTo("path", path).findFirst();
                if (item != null) {
                    item.deleteFromRealm();
                }
            }
        });
    }

    /**
     * Looks up by the item's path, not by object identity, so an unmanaged copy can remove the
     * stored row.
     */
    public static void deleteItem(final VideoItem item) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                VideoItem video = realm.where(VideoItem.class).equalTo("path", item.getPath()).findFirst();
                if (video != null) {
                    video.deleteFromRealm();
                }
            }
        });
    }
}
