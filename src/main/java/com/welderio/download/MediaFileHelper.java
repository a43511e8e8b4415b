package com.welderio.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welderio.callback.ReadyCallback;
import com.welderio.model.MusicItem;
import com.welderio.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's videos and music as the system media store knows them.
 */
public class MediaFileHelper {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final long SCAN_WAIT_MS = 3000;

    /**
     * Asks the system to rescan the files in the app's video and music folders, then calls back
     * once on the main thread: when every file has been scanned (at once when there is none), or
     * after SCAN_WAIT_MS when the scanner has not reported all of them by then.
     */
    public static void scanMedia(Context context, final ReadyCallback callback) {
        List<String> paths = new ArrayList<>();
        addFiles(paths, FileDownloader.getSavePath(context, "video"));
        addFiles(paths, FileDownloader.getSavePath(context, "audio"));

        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean called = new AtomicBoolean(false);
        final Runnable ready = new Runnable() {
            @Override
            public void run() {
                if (!called.getAndSet(true) && callback != null) {
                    callback.onReady();
                }
            }
        };
        if (paths.isEmpty()) {
            handler.post(ready);
            return;
        }
        final AtomicInteger remaining = new AtomicInteger(paths.size());
        handler.postDelayed(ready, SCAN_WAIT_MS);
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths.toArray(new String[paths.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (remaining.decrementAndGet() == 0) {
                            handler.removeCallbacks(ready);
                            handler.post(ready);
                        }
                    }
                });
    }

    /**
     * Adds the visible files directly inside dir; hidden ones (the temp folders) are left out.
     */
    private static void addFiles(List<String> paths, String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }

    public static List<VideoItem> scanVideos(Context context) {
        List<VideoItem> items = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.setMediaId(cursor.getInt(0));
                item.setTitle(cursor.getString(1));
                item.setArtist(cursor.getString(2));
                item.setPath(cursor.getString(3));
                // The store gives seconds; dates are kept in milliseconds.
                item.setDate(cursor.getLong(4) * 1000);
                item.setMimeType(cursor.getString(5));
                item.setSize(cursor.getLong(6));
                // The store gives milliseconds; durations are kept in seconds.
                item.setDuration(cursor.getLong(7) / 1000);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Music only (IS_MUSIC), not ringtones or recordings.
     */
    public static List<MusicItem> scanMusic(Context context) {
        List<MusicItem> items = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                MusicItem item = new MusicItem();
                item.setMediaId(cursor.getInt(0));
                item.setTitle(cursor.getString(1));
                item.setArtist(cursor.getString(2));
                item.setPath(cursor.getString(3));
                item.setDate(cursor.getLong(4) * 1000);
                item.setMimeType(cursor.getString(5));
                item.setSize(cursor.getLong(6));
                item.setDuration(cursor.getLong(7) / 1000);
                item.setAlbumId(cursor.getLong(8));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The album art file the store keeps for albumId, or null when it has none.
     */
    public static String findAlbumArt(Context context, long albumId) {
        String art = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(albumId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    art = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return TextUtils.isEmpty(art) ? null : art;
    }

    /**
     * The content address of the album art of albumId, for an image loader to open.
     */
    public static String getThumbnailPath(Context context, long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();
    }

    /**
     * Has the system scan a finished file so the media store lists it. mimeType may be empty.
     */
    public static void addToMediaStore(Context context, String path, String mimeType) {
        String[] mimeTypes = TextUtils.isEmpty(mimeType) ? null : new String[]{mimeType};
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, mimeTypes, null);
    }

    /**
     * Items that did not come from the media store (a finished download not yet rescanned) keep
     * media id 0 and have no entry to remove.
     */
    public static void removeVideoFromMediaStore(Context context, long mediaId) {
        if (mediaId <= 0) return;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId), null, null);
    }

    public static void removeAudioFromMediaStore(Context context, long mediaId) {
        if (mediaId <= 0) return;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId), null, null);
    }
}
