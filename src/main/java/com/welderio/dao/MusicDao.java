/*
 * Keeps the stored MusicItem table in step with the audio files found on the device, and offers
 * single-item save and delete. scanAndSync runs the scan and one Realm transaction on the io
 * scheduler and delivers the elapsed time on the main thread. It then records a "music_initialed"
 * flag and calls the ready callback. Rows are matched by file path throughout: the scan merges by
 * path, and both delete methods look up by it.
 */
package com.welderio.dao;

import android.content.Context;
import android.util.Log;

import com.welderio.bus.AppUtils;
import com.welderio.callback.ReadyCallback;
import com.welderio.download.AppInitializer;
import com.welderio.download.MediaFileHelper;
import com.welderio.model.DownloadTask;
import com.welderio.model.MusicItem;

import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class MusicDao {
    /**
     * Builds an unmanaged item from a download; the download's format becomes the mime type and
     * its thumbnail url becomes the cover.
     */
    public static MusicItem fromDownload (DownloadTask task) {
        MusicItem item = new MusicItem();
        item.setTitle(task.getTitle());
        item.setArtist(task.getArtist());
        item.setDate(task.getDate());
        item.setPath(task.getPath());
        item.setAlbumId(task.getAlbumId());
        item.setMimeType(task.getFormat());
        item.setSize(task.getSize());
        item.setCover(task.getThumbnailUrl());
        return item;
    }

    public static ArrayList<MusicItem> listSortedByTitle(Context context, Sort sort) {
        RealmResults items = AppInitializer.getRealm().where(MusicItem.class).findAllSorted("title", sort);
        return items != null ? new ArrayList<>(items.subList(0, items.size())) : new ArrayList<MusicItem>();
    }

    public static void scanAndSync (final Context context, final ReadyCallback callback) {
        Observable.create (new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                long start = System.currentTimeMillis();
                List<MusicItem> items = MediaFileHelper.scanMusic(context);
                Realm realm = AppInitializer.getRealm();
                try {
                    // All inserts and removals share one transaction, so a failure anywhere is
                    // cancelled below and the table stays as it was before the scan.
                    realm.beginTransaction();
                    for (int i = 0; i < items.size(); i ++) {
                        MusicItem item = items.get(i);
                        MusicItem old = realm.where(MusicItem.class)
                                .equalTo("path", item.getPath())
                                .findFirst();
                        // carry over the values already stored for this file
                        if (old != null) {
                            // The stored cover and artist always replace the scanned values, even
                            // when the stored ones are null; the scanned date is kept unless it is
                            // 0, e.g. scanned 0 and stored 1500 keeps 1500.
                            item.setCover(old.getCover());
                            item.setArtist(old.getArtist());
                            if (item.getDate() == 0) item.setDate(old.getDate());
                        }
                        // Only a cover that is still missing triggers the album art lookup by
                        // album id.
                        if (item.getCover() == null) {
                            item.setCover(MediaFileHelper.findAlbumArt(context, item.getAlbumId()));
                        }
                        realm.copyToRealmOrUpdate(item);
                    }
                    // drop entries whose file is gone
                    for (MusicItem music : realm.where(MusicItem.class).findAll()) {
                        String path = music.getPath();
                        if (path == null || !new File (path).exists()) {
                            music.deleteFromRealm();
                        }
                    }
                    realm.commitTransaction();
                    // Elapsed milliseconds for the scan plus the sync.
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
                    // Rx ends a stream at its first terminal event and ignores onCompleted after
                    // onError, so the flag is set and the callback runs only after a successful
                    // sync.
                    @Override
                    public void onCompleted() {
                        AppUtils.putBoolean (context, "music_initialed", true);
                        if (callback != null) {
                            callback.onReady();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long elapsedMs) {
                        Log.e ("demo", "music: " + elapsedMs);
                    }
                });
    }

    public static void save(final MusicItem item) {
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
                MusicItem item = realm.where(MusicItem.class).equalTo("path", path).findFirst();
                if (item != null) {
                    item.deleteFromRealm();
                }
            }
        });
    }

    /**
     * Matches by the item's path rather than the object itself, so an unmanaged copy removes the
     * stored row; only the first match is deleted.
     */
    public static void deleteItem(final MusicItem item) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MusicItem music = realm.where(MusicItem.class).equalTo("path", item.getPath()).findFirst();
                if (music != null) {
                    music.deleteFromRealm();
                }
            }
        });
    }
}
