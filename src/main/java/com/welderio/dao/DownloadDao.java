package com.welderio.dao;

import android.text.TextUtils;

import com.welderio.download.AppInitializer;
import com.welderio.model.DownloadTask;

import io.realm.Sort;
import io.realm.k;
import io.realm.s;

import java.util.ArrayList;

public class DownloadDao {
    /**
     * With isCustomizing set and a format of mp3 in any case, the lookup uses both url and format.
     * Otherwise url alone decides.
     */
    public static boolean isExisting (DownloadTask task, boolean isCustomizing) {
        // mp3 conversions are told apart from the original download by their format
        if (isCustomizing && !TextUtils.isEmpty(task.getFormat()) && task.getFormat().toLowerCase().equals("mp3")) {
            return AppInitializer.getRealm().a(DownloadTask.class).a("url", task.getUrl())
                    .a("format", task.getFormat()).c() != null;
        } else {
            return existsByUrl(task);
        }
    }

    /**
     * Splits at the last slash into a folder that keeps its trailing slash and a file name, e.g.
     * /a/b.mp3 gives /a/ and b.mp3. A null path, a path with no slash or one ending in a slash
     * does nothing.
     */
    public static void updateSavePath (String path) {
        if (path == null) return;
        int idx = path.lastIndexOf("/");
        if (idx == -1 || idx + 1 >= path.length()) return;
        final String savePath = path.substring(0, idx + 1);
        final String saveName = path.substring(idx + 1);
        AppInitializer.getRealm().a(new k.a() {
            @Override
            public void a(k realm) {
                DownloadTask task = realm.a(DownloadTask.class)
                        .a("savePath", savePath)
                        .a("saveName", saveName)
                        .c();
                // Nothing is removed when no row matches both savePath and saveName.
                if (task != null) {
                    task.K();
                }
            }
        });
    }

    public static boolean existsByUrl (DownloadTask task) {
        return AppInitializer.getRealm().a(DownloadTask.class).a("url", task.getUrl()).c() != null;
    }

    public static DownloadTask findByUrl (String url) {
        return AppInitializer.getRealm().a(DownloadTask.class).a("url", url).c();
    }

    public static boolean hasUnfinished (DownloadTask task) {
        return AppInitializer.getRealm().a(DownloadTask.class)
                .a("url", task.getUrl())
                .a("status", 0).c() != null;
    }

    /**
     * One above the number the query returns for id, or 1 when it returns null. For example, 7
     * gives 8.
     */
    public static long nextId () {
        Number number = AppInitializer.getRealm().a(DownloadTask.class).a("id");
        return number != null ? number.longValue() + 1 : 1;
    }

    public static long countUnfinished () {
        return AppInitializer.getRealm().a(DownloadTask.class).b("status", 0).a();
    }

    public static ArrayList<DownloadTask> listUnfinished () {
        s tasks = AppInitializer.getRealm().a(DownloadTask.class).b("status", 0).b();
        // Copies the results into a plain ArrayList. A null result gives an empty list.
        return tasks != null ? new ArrayList<>(tasks.subList(0, tasks.size())) : new ArrayList<DownloadTask>();
    }

    /**
     * Failures are printed and reported as false rather than thrown.
     */
    public static boolean save (final DownloadTask task) {
        boolean sucess = true;
        try {
            AppInitializer.getRealm().a(new k.a() {
                @Override
                public void a(k realm) {
                    realm.b(task);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sucess = false;
        }
        return sucess;
    }

    /**
     * Matches on the task's url, not its id. Nothing happens when no row has that url.
     */
    public static void deleteByUrl (final DownloadTask task) {
        AppInitializer.getRealm().a(new k.a() {
            @Override
            public void a(k realm) {
                DownloadTask result = realm.a(DownloadTask.class).a("url", task.getUrl()).c();
                if (result != null) {
                    result.K();
                }
            }
        });
    }

    /**
     * Puts the task with this url back to status 0. An unknown url changes nothing.
     */
    public static void resetStatus (final String url) {
        AppInitializer.getRealm().a(new k.a() {
            @Override
            public void a(k realm) {
                DownloadTask task = realm.a(DownloadTask.class).a("url", url).c();
                if (task != null) {
                    task.setStatus(0);
                }
            }
        });
    }

    public static ArrayList<DownloadTask> listAll() {
        // Sorted by id, highest first.
        s tasks = AppInitializer.getRealm().a(DownloadTask.class).a("id", Sort.DESCENDING);
        return tasks != null ? new ArrayList<>(tasks.subList(0, tasks.size())) : new ArrayList<DownloadTask>();
    }
}
