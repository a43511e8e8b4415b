/*
 * Checks that the home screen keeps the download, video and music lists in step through events
 * posted on RxBus. Each test opens MainActivity on a store cleared of downloads, videos and music,
 * and the screen is destroyed and the store cleared again afterwards. The first test serves a 64
 * KiB body that is held behind a latch and queues it with FileDownloader. It recreates the home
 * screen while the body is held, then releases the latch and polls until the download shows up as
 * a video item. The second test posts delete events and checks that each removal spreads to the
 * other list and sets the matching need-update flag.
 */
package com.welderio.home;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.R;
import com.welderio.SiteServer;
import com.welderio.activity.MainActivity;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.MusicDao;
import com.welderio.dao.VideoDao;
import com.welderio.download.FileDownloader;
import com.welderio.model.DownloadTask;
import com.welderio.model.MusicItem;
import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Sort;
import rx.Subscription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen keeps the Downloads, Video and Music lists in step from the bus events.
 */
@RunWith(AppRunner.class)
public class HomeBusTest {

    /**
     * Gives each test a fresh directory to save into, which the rule deletes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void openHome() {
        // Cleared before the screen is built, so the screen starts from an empty store.
        clearStore();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    @After
    public void closeHome() {
        // The first test swaps in a new controller partway through, so this destroys whichever
        // screen is current.
        controller.destroy();
        clearStore();
    }

    private void clearStore() {
        StoreRows.clear(DownloadTask.class, VideoItem.class, MusicItem.class);
    }

    @Test
    public void finishedPageDownloadJoinsVideoListAndMediaStore() throws Exception {
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so bytes cycle through all 256 values; the final file comparison
            // would catch truncated or shifted data.
            body[i] = (byte) i;
        }
        final String url = "http://media.test/bus/clip.mp4";
        SiteServer.serve("media.test", "/bus/clip.mp4", body);
        CountDownLatch gate = new CountDownLatch(1);
        // The server withholds the response until the latch is counted down, so the download stays
        // running while the screen is recreated.
        SiteServer.hold("media.test", "/bus/clip.mp4", gate);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The trailing slash matters because the expected paths are built as dir plus the file
        // name.
        final String dir = temp.getRoot().getPath() + "/";

        // What the browser's page download does once the download is queued.
        FileDownloader.getInstance(home).startDownload(home, url, null, "clip.mp4", dir,
                (fileName, savePath) -> {
                    DownloadTask task = new DownloadTask();
                    task.setUrl(url);
                    task.setCategory("video");
                    task.setMimeType("mp4");
                    task.setTitle("clip");
                    task.setSavePath(savePath);
                    task.setFileName(fileName);
                    // Status 2 is counted as unfinished, which is what makes the badge appear.
                    task.setStatus(2);
                    task.setId(DownloadDao.nextId());
                    DownloadDao.save(task);
                    // Posting new_task_added is how the open screen learns of the queued download.
                    RxBus.getInstance().post(new TaskEvent("new_task_added", task));
                });
        // The badge shows while the response is still held back.
        assertEquals(View.VISIBLE, home.findViewById(R.id.count_view).getVisibility());
        // Home closed and opened again mid-download: the closed screen's watcher ends with it.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        List<String> posted = new CopyOnWriteArrayList<>();
        // Events are recorded only from here on, so the final count covers just what follows the
        // release of the latch.
        Subscription heard = RxBus.getInstance().ofType(TaskEvent.class).subscribe(e -> posted.add(e.getType()));
        // Releases the held response so the download can complete.
        gate.countDown();

        // Polls for up to 10 s. The main looper is idled in 10 ms steps so that work posted to the
        // main thread runs while the download thread finishes.
        long end = System.currentTimeMillis() + 10000;
        while (videos().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(1, videos().size());
        // The stored video path is the save directory joined with the file name given to the
        // downloader.
        assertEquals(dir + "clip.mp4", videos().get(0).getPath());
        assertEquals("clip", videos().get(0).getTitle());
        // The saved file holds exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir + "clip.mp4"));
        assertEquals(0, DownloadDao.countUnfinished());
        assertTrue(AppUtils.getBoolean(app, "video_list_need_update", false));
        // Lets main-thread work queued after the finish run before the badge is checked again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, home.findViewById(R.id.count_view).getVisibility());
        heard.unsubscribe();
        // Exactly one task_finish is posted, even though two home screens were opened during the
        // download.
        assertEquals(1, Collections.frequency(posted, "task_finish"));
    }

    @Test
    public void deleteEventsUpdateTheOtherLists() {
        String dir = temp.getRoot().getPath() + "/";
        DownloadTask video = task(1, "video", dir, "a.mp4");
        DownloadTask audio = task(2, "audio", dir, "b.mp3");
        // The video and music items are built from the download records, so their paths match the
        // records' save path plus file name.
        VideoDao.save(VideoDao.fromDownload(video));
        MusicDao.save(MusicDao.fromDownload(audio));

        // A removed download takes its video or music item with it.
        RxBus.getInstance().post(new TaskEvent("download_deleted", video));
        RxBus.getInstance().post(new TaskEvent("download_deleted", audio));
        assertTrue(videos().isEmpty());
        assertTrue(MusicDao.listSortedByTitle(app, Sort.ASCENDING).isEmpty());
        assertTrue(AppUtils.getBoolean(app, "video_list_need_update", false));
        assertTrue(AppUtils.getBoolean(app, "music_list_need_update", false));

        // A removed video or music file takes its download record with it.
        DownloadDao.save(video);
        DownloadDao.save(audio);
        DownloadDao.save(task(3, "video", dir, "c.mp4"));
        VideoItem gone = new VideoItem();
        // Only the path is set; the delete event is matched to the download whose save path plus
        // file name equals it.
        gone.setPath(dir + "a.mp4");
        MusicItem goneMusic = new MusicItem();
        goneMusic.setPath(dir + "b.mp3");
        RxBus.getInstance().post(new TaskEvent("video_deleted", gone));
        RxBus.getInstance().post(new TaskEvent("music_deleted", goneMusic));
        List<DownloadTask> left = DownloadDao.listAll();
        assertEquals(1, left.size());
        // Only the untouched c.mp4 record remains, and its path is its save path plus file name.
        assertEquals(dir + "c.mp4", left.get(0).getPath());
        assertTrue(AppUtils.getBoolean(app, "download_list_need_update", false));
    }

    /**
     * Builds a task whose URL, title and file name all come from the name. The status is left
     * unset.
     */
    private static DownloadTask task(long id, String type, String dir, String name) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl("http://media.test/bus/" + name);
        task.setCategory(type);
        task.setTitle(name);
        task.setSavePath(dir);
        task.setFileName(name);
        return task;
    }

    private List<VideoItem> videos() {
        // Video items sorted by title, ascending.
        return VideoDao.listSortedByTitle(app, Sort.ASCENDING);
    }
}
