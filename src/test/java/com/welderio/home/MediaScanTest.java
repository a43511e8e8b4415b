package com.welderio.home;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.dao.MusicDao;
import com.welderio.dao.VideoDao;
import com.welderio.download.AppInitializer;
import com.welderio.model.MusicItem;
import com.welderio.model.VideoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media scan (MediaFileHelper with VideoDao/MusicDao.scanAndSync) keeps the stored Video
 * and Music items in step with the media store's files on disk.
 */
@RunWith(AppRunner.class)
public class MediaScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void clearStore() {
        StoreRows.clear(VideoItem.class, MusicItem.class);
    }

    @Test
    public void storedItemsFollowTheFilesAndKeepTheirValues() throws Exception {
        clearStore();
        String kept = addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "kept.mp4", "video/mp4", null, true);
        String fresh = addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "fresh.mp4", "video/mp4", null, false);

        VideoItem oldVideo = new VideoItem();
        oldVideo.setPath(kept);
        oldVideo.setTitle("old title");
        oldVideo.setLastPosition(42);
        oldVideo.setDate(5000);
        VideoDao.save(oldVideo);
        VideoItem vanished = new VideoItem();
        vanished.setPath(new File(app.getCacheDir(), "vanished.mp4").getPath());
        VideoDao.save(vanished);
        AtomicInteger ready = new AtomicInteger();
        VideoDao.scanAndSync(app, ready::incrementAndGet);
        await(ready, 1);

        // Robolectric's media store lists every file under each table, so the music is added
        // after the video scan; the music scan's own query keeps out what is not music.
        String song = addFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg", 1, true);
        addFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "ring.mp3", "audio/mpeg", 0, false);
        MusicItem oldSong = new MusicItem();
        oldSong.setPath(song);
        oldSong.setArtist("Kept Artist");
        oldSong.setCover("/covers/song.jpg");
        oldSong.setDate(7000);
        MusicDao.save(oldSong);

        MusicDao.scanAndSync(app, ready::incrementAndGet);
        await(ready, 2);

        Realm realm = AppInitializer.getRealm();
        assertEquals(2, realm.where(VideoItem.class).count());
        VideoItem video = realm.where(VideoItem.class).equalTo("path", kept).findFirst();
        assertEquals("kept", video.getTitle());
        assertEquals(42, video.getLastPosition());
        assertEquals(5000, video.getDate());
        VideoItem freshVideo = realm.where(VideoItem.class).equalTo("path", fresh).findFirst();
        assertTrue(freshVideo.getDate() > 1000000000000L);
        assertEquals(0, freshVideo.getLastPosition());

        assertEquals(1, realm.where(MusicItem.class).count());
        MusicItem music = realm.where(MusicItem.class).equalTo("path", song).findFirst();
        assertEquals("song", music.getTitle());
        assertEquals("Kept Artist", music.getArtist());
        assertEquals("/covers/song.jpg", music.getCover());
        assertEquals(7000, music.getDate());
        assertNull(realm.where(VideoItem.class).equalTo("path", vanished.getPath()).findFirst());
    }

    /**
     * On this host the media store has no album art column, so a song that has no stored cover
     * fails the music scan midway: the scan must end its write transaction, or every later write
     * waits for it forever.
     */
    @Test
    public void aFailedScanLeavesTheStoreWritable() throws Exception {
        clearStore();
        addFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "nocover.mp3", "audio/mpeg", 1, false);
        ShadowLooper.idleMainLooper();
        MusicDao.scanAndSync(app, null);
        // The scan's error is handed to the main thread once the scan has given up.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();

        MusicItem song = new MusicItem();
        song.setPath(new File(app.getCacheDir(), "later.mp3").getPath());
        Thread writer = new Thread(() -> MusicDao.save(song));
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertFalse("a write after the failed scan still waits", writer.isAlive());
        assertEquals(1, AppInitializer.getRealm().where(MusicItem.class).count());
    }

    private static void await(AtomicInteger ready, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ready.get() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, ready.get());
    }

    /**
     * Lists a file in the media store, as the system scanner would, and writes it where the store
     * says it is. zeroDate stands for a scan that gives no date.
     */
    private String addFile(Uri table, String name, String mime, Integer isMusic, boolean zeroDate)
            throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.ARTIST, "Scan Artist");
        if (isMusic != null) {
            values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        }
        Uri uri = resolver.insert(table, values);
        if (zeroDate) {
            ContentValues date = new ContentValues();
            date.put(MediaStore.MediaColumns.DATE_ADDED, 0);
            resolver.update(uri, date, null, null);
        }
        String path;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return path;
    }
}
