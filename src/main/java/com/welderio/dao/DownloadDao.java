/*
 * Static queries and writes over stored DownloadTask records, each going through the Realm from
 * AppInitializer.getRealm. Records are mostly matched by url. A status other than 0 marks a task
 * as unfinished, and resetStatus sets it back to 0 so it drops out of the unfinished count and
 * list. Writes run inside executeTransaction, and save reports failure by returning false instead
 * of throwing.
 */
package com.welderio.dao;

import android.text.TextUtils;

import com.welderio.download.AppInitializer;
import com.welderio.model.DownloadTask;

import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class DownloadDao {
    /**
     * With isCustomizing set and an mp3 format in any letter case, a match needs both url and
     * format, so an mp3 copy is told apart from a download of the same url in another format;
     * otherwise url alone decides.
     */
    public static boolean isExisting (DownloadTask task, boolean isCustomizing) {
        // mp3 conversions are told apart from the original download by their format
        if (isCustomizing && !TextUtils.isEmpty(task.getFormat()) && task.getFormat().toLowerCase().equals("mp3")) {
            return AppInitializer.getRealm().where(DownloadTask.class).equalTo("url", task.getUrl())
                    .equalTo("format", task.getFormat()).findFirst() != null;
        } else {
            return existsByUrl(task);
        }
    }

    /**
     * Deletes the record of the file at this path.
     * Splits at the last slash into a folder that keeps its trailing slash and a file name, e.g.
     * /a/b.mp3 gives /a/ and b.mp3. A null path, a path with no slash or one ending in a slash
     * does nothing.
     */
    public static void deleteByPath (String path) {
        if (path == null) return;
        int idx = path.lastIndexOf("/");
        if (idx == -1 || idx + 1 >= path.length()) return;
        final String savePath = path.substring(0, idx + 1);
        final String saveName = path.substring(idx + 1);
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DownloadTask task = realm.where(DownloadTask.class)
                        .equalTo("savePath", savePath)
                        .equalTo("saveName", saveName)
                        .findFirst();
                if (task != null) {
                    task.deleteFromRealm();
                }
            }
        });
    }

    public static boolean existsByUrl (DownloadTask task) {
        return AppInitializer.getRealm().where(DownloadTask.class).equalTo("url", task.getUrl()).findFirst() != null;
    }

    public static DownloadTask findByUrl (String url) {
        return AppInitializer.getRealm().where(DownloadTask.class).equalTo("url", url).findFirst();
    }

    /**
     * True when a record with this url has a status other than 0; a record with status 0 does not
     * count.
     */
    public static boolean hasUnfinished (DownloadTask task) {
        return AppInitializer.getRealm().where(DownloadTask.class)
                .equalTo("url", task.getUrl())
                .notEqualTo("status", 0).findFirst() != null;
    }

    /**
     * The next id is one above the current maximum, e.g. max 7 gives 8; with no records max is
     * null and the first id is 1.
     */
    public static long nextId () {
        Number number = AppInitializer.getRealm().where(DownloadTask.class).max("id");
        return number != null ? number.longValue() + 1 : 1;
    }

    public static long countUnfinished () {
        return AppInitializer.getRealm().where(DownloadTask.class).notEqualTo("status", 0).count();
    }

    /**
     * Copies the results into a plain ArrayList, so later writes do not change the returned list's
     * length.
     */
    public static ArrayList<DownloadTask> listUnfinished () {
        RealmResults tasks = AppInitializer.getRealm().where(DownloadTask.class).notEqualTo("status", 0).findAll();
        return tasks != null ? new ArrayList<>(tasks.subList(0, tasks.size())) : new ArrayList<DownloadTask>();
    }

    /**
     * Inserts the task or overwrites the stored one; any exception, including one from the
     * transaction, is printed and returned as false.
     */
    public static boolean save (final DownloadTask task) {
        boolean success = true;
        try {
            AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(task);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Only the task's url is read, so an unmanaged copy works; only the first match is deleted.
     */
    public static void deleteByUrl (final DownloadTask task) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DownloadTask result = realm.where(DownloadTask.class).equalTo("url", task.getUrl()).findFirst();
                if (result != null) {
                    result.deleteFromRealm();
                }
            }
        });
    }

    /**
     * A url with no stored record changes nothing.
     */
    public static void resetStatus (final String url) {
        AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DownloadTask task = realm.where(DownloadTask.class).equalTo("url", url).findFirst();
                if (task != null) {
                    task.setStatus(0);
                }
            }
        });
    }

    /**
     * Highest id first, so with ids from nextId the newest record comes first.
     */
    public static ArrayList<DownloadTask> listAll() {
        RealmResults tasks = AppInitializer.getRealm().where(DownloadTask.class).findAllSorted("id", Sort.DESCENDING);
        return tasks != null ? new ArrayList<>(tasks.subList(0, tasks.size())) : new ArrayList<DownloadTask>();
    }
}
