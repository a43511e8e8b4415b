// Covers a plain download over RxDownload, an HLS download, a video plus a separate audio track,
// a single-file service download, the download intent with status through the proxy; then
// failures after retries, HLS pause/resume at the right segment, and the service's stored record.
package com.welderio.download;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.welderio.AppRunner;
import com.welderio.SiteServer;
import com.welderio.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.functions.Action1;
import rx.plugins.RxJavaHooks;
import zlc.season.rxdownload.entity.DownloadEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives the download code against SiteServer on the host "media.test", using `hold` to
 * stop a response mid-transfer and `await` to run the main looper until the background threads
 * reach the expected state. The `flags` list collects every event flag seen by `collect`; tests
 * check it by value, for example waiting for 9993 after a stop, 9995 before comparing file bytes,
 * and 9999 after a delete.
 */
@RunWith(AppRunner.class)
public class DownloadJobsTest {
    private static final String MEDIA = "media.test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceController<DownloadService> service;
    /**
     * A CopyOnWriteArrayList because events are added from download threads while `await` reads
     * the list on the test thread.
     */
    private final List<Integer> flags = new CopyOnWriteArrayList<>();
    /** The percent label of the last status that collect received. */
    private String percent;
    /**
     * Shared observer used by most tests; it overwrites `percent` on every event, so after a
     * finished download it holds the label of the final status, which the tests expect to be
     * "100.00%".
     */
    private final Action1<DownloadEvent> collect = event -> {
        percent = event.getDownloadStatus().getPercent();
        flags.add(event.getFlag());
    };
    /**
     * Every latch handed out by `hold`; `tearDown` counts them all down so no held response stays
     * blocked after its test.
     */
    private final List<CountDownLatch> holds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh process: the app's process-wide singletons start again.
        for (Class<?> type : new Class<?>[]{DownloadServiceProxy.class, DownloadManager.class, FileDownloader.class}) {
            // Each of the three classes must have a static field named exactly "instance"; nulling
            // it makes the next getInstance build a fresh object, so no state from an earlier test
            // carries over.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Clears the error hook installed by `downloadsStartedAgainRightAfterAPauseRunOnce`, so
        // later tests do not count errors into its latch.
        RxJavaHooks.reset();
        for (CountDownLatch hold : holds) {
            hold.countDown();
        }
        // `service` is null when a test never started the service or already destroyed it itself,
        // as `downloadIntentStartsTheServiceAndTheProxyReportsItsStatus` does.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void plainDownloadShowsProgressPausesResumesAndDeletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://media.test/plain/clip.mp4";
        byte[] body = bytes(300000, 19);
        SiteServer.serve(MEDIA, "/plain/clip.mp4", body);
        // Holding the response keeps the transfer unfinished, so the stop below leaves a partial
        // file, checked by `file.length() < body.length`.
        CountDownLatch release = hold("/plain/clip.mp4");
        String dir = FileDownloader.getSavePath(activity, "video");
        new File(dir).mkdirs();
        // With my_clip.mp4 already present, the name " my/clip " is expected to come back as
        // "my_clip(1).mp4": trimmed, the slash turned into an underscore, and "(1)" added to avoid
        // the existing file.
        assertTrue(new File(dir, "my_clip.mp4").createNewFile());
        FileDownloader downloader = FileDownloader.getInstance(activity);
        downloader.observeDownload(url, null, collect);
        String[] named = new String[1];
        downloader.startNamedDownload(activity, url, null, " my/clip ", "mp4", dir, (name, path) -> named[0] = name);

        await(() -> flags.contains(9992));
        assertEquals("my_clip(1).mp4", named[0]);
        downloader.stopDownload(url, null, null);
        await(() -> flags.contains(9993));
        File file = new File(dir, named[0]);
        assertTrue(file.length() < body.length);
        // Released only after the stop has been reported, so the resumed run is the one that
        // completes the file.
        release.countDown();
        // Resumes with the name chosen on the first start; passing the original " my/clip " would
        // go through the naming again.
        downloader.startDownload(activity, url, null, named[0], dir, null);
        await(() -> flags.contains(9995));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        downloader.deleteDownload(url, null, null);
        await(() -> flags.contains(9999));
    }

    @Test
    public void hlsDownloadMergesSegmentsAndDeleteRemovesTheFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startService(new Intent(app, DownloadService.class));
        String url = "http://media.test/hls/index.m3u8";
        byte[][] segments = serveHls("/hls/", 3);
        CountDownLatch release = hold("/hls/s0.ts");
        String dir = FileDownloader.getSavePath(activity, "video");
        FileDownloader downloader = FileDownloader.getInstance(activity);
        // Here the download starts before the observer subscribes, the reverse of the plain test,
        // so the first status reaches a late subscriber.
        downloader.startNamedDownload(activity, url, null, "show", "mp4", dir, null);
        downloader.observeDownload(url, null, collect);
        letFirstStatusPass(release);

        File file = new File(dir, "show.mp4");
        await(() -> flags.contains(9995) && recordFlag(url) == 9995);
        assertEquals("100.00%", percent);
        assertArrayEquals(concat(segments), Files.readAllBytes(file.toPath()));
        // The per-segment temp files are expected to be gone once the segments are merged into
        // show.mp4.
        assertEquals(0, new File(dir, ".m3u8temp").list().length);
        assertEquals(file.getPath(), DownloadManager.getInstance(app).getRecord(url).getSavePath());
        downloader.deleteDownload(url, null, null);
        await(() -> !file.exists());
        assertNull(DownloadManager.getInstance(app).getRecord(url));
    }

    @Test
    public void videoWithSeparateAudioIsMergedUnlessItHasSound() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startService(new Intent(app, DownloadService.class));
        SiteServer.serve(MEDIA, "/merge/video.mp4", mp4(true, false));
        byte[] sound = mp4(false, true);
        SiteServer.serve(MEDIA, "/merge/audio.m4a", sound);
        byte[] withSound = mp4(true, true);
        SiteServer.serve(MEDIA, "/merge/both.mp4", withSound);
        // Holding both.mp4 lets its separate audio file be fully written first, so the test can
        // check that an audio track already downloaded is still discarded when the video turns out
        // to have sound.
        CountDownLatch video = hold("/merge/both.mp4");
        String dir = FileDownloader.getSavePath(activity, "video");
        FileDownloader downloader = FileDownloader.getInstance(activity);
        String audio = "http://media.test/merge/audio.m4a";
        downloader.startNamedDownload(activity, "http://media.test/merge/video.mp4", audio, "clip", "mp4", dir, null);
        downloader.observeDownload("http://media.test/merge/video.mp4", audio, collect);
        List<Integer> soundFlags = new CopyOnWriteArrayList<>();
        downloader.startNamedDownload(activity, "http://media.test/merge/both.mp4", audio, "both", "mp4", dir, null);
        downloader.observeDownload("http://media.test/merge/both.mp4", audio, (Action1<DownloadEvent>) e -> soundFlags.add(e.getFlag()));
        // The audio of the video that has sound is all in before that video is.
        File bothAudio = new File(dir, ".temp/audio_both.mp4.m4a");
        await(() -> {
            try {
                return Arrays.equals(sound, Files.readAllBytes(bothAudio.toPath()));
            } catch (IOException e) {
                return false;
            }
        });
        video.countDown();

        await(() -> flags.contains(9995) && soundFlags.contains(9995));
        List<String> handlers = new ArrayList<>();
        for (Track track : MovieCreator.build(dir + "clip.mp4").getTracks()) {
            handlers.add(track.getHandler());
        }
        // clip.mp4 came from a silent video and a separate audio file, so it must contain both the
        // picture and the sound handler after the merge.
        assertTrue(handlers.toString(), handlers.contains("vide") && handlers.contains("soun"));
        assertFalse(new File(dir, ".temp/audio_clip.mp4.m4a").exists());
        // both.mp4 already had sound, so it is kept byte for byte, and its separate audio is
        // deleted.
        assertArrayEquals(withSound, Files.readAllBytes(new File(dir, "both.mp4").toPath()));
        await(() -> !bothAudio.exists());
    }

    @Test
    public void serviceFileDownloadPausesResumesAndCancels() throws Exception {
        String url = "http://media.test/service/song.mp3";
        byte[] body = bytes(200000, 22);
        SiteServer.serve(MEDIA, "/service/song.mp3", body);
        // The latch is not kept because it is never released here; the pause comes from
        // `stopTask`, and `tearDown` releases it.
        hold("/service/song.mp3");
        String target = tmp.newFolder("service").getPath() + "/song.mp3";
        Intent intent = downloadIntent(url, target);
        // Start id 1 for the first command; the later `startCommand(0, 2)` sends the same intent
        // again to resume.
        startService(intent).startCommand(0, 1);
        DownloadServiceProxy proxy = DownloadServiceProxy.getInstance(app);
        proxy.getStatus(url).subscribe(collect);

        await(() -> flags.contains(9992));
        assertEquals(target, DownloadManager.getInstance(app).getRecord(url).getSavePath());
        // At this point the observer has seen 9992 while the stored record still carries 9991.
        assertEquals(9991, recordFlag(url));
        proxy.stopTask(url).subscribe();
        await(() -> flags.contains(9993));
        assertEquals(9993, recordFlag(url));
        assertTrue(new File(target).length() < body.length);
        flags.clear();
        // Holds again after the resume so the second run is mid-transfer when it is deleted.
        hold("/service/song.mp3");
        service.startCommand(0, 2);
        await(() -> flags.contains(9992));
        proxy.deleteTask(url).subscribe();
        await(() -> flags.contains(9999));
        assertNull(DownloadManager.getInstance(app).getRecord(url));
    }

    @Test
    public void downloadIntentStartsTheServiceAndTheProxyReportsItsStatus() throws Exception {
        String url = "http://media.test/intent/file.bin";
        byte[] body = bytes(50000, 23);
        SiteServer.serve(MEDIA, "/intent/file.bin", body);
        CountDownLatch release = hold("/intent/file.bin");
        String target = tmp.newFolder("intent").getPath() + "/file.bin";
        startService(downloadIntent(url, target)).startCommand(0, 1);
        DownloadServiceProxy.getInstance(app).getStatus(url).subscribe(collect);
        letFirstStatusPass(release);

        await(() -> flags.contains(9995) && recordFlag(url) == 9995);
        assertEquals("100.00%", percent);
        assertArrayEquals(body, Files.readAllBytes(new File(target).toPath()));
        // The service ending later leaves the finished download's record as it is.
        service.destroy();
        service = null;
        assertEquals(9995, recordFlag(url));
    }

    @Test
    public void downloadsFailAfterTheirRetries() throws Exception {
        String file = "http://media.test/fail/missing.bin";
        String hls = "http://media.test/fail/index.m3u8";
        // The playlist lists one segment, "/fail/gone.ts", which is never served, and missing.bin
        // is not served either, so both downloads can only fail.
        SiteServer.serve(MEDIA, "/fail/index.m3u8", "#EXTM3U\n#EXTINF:2,\n/fail/gone.ts\n#EXT-X-ENDLIST\n");
        String dir = tmp.newFolder("fail").getPath();
        startService(downloadIntent(file, dir + "/missing.bin")).startCommand(0, 1);
        // The second download goes to the same service instance with its own intent and start id
        // 2.
        service.withIntent(downloadIntent(hls, dir + "/show.mp4")).startCommand(0, 2);
        List<Integer> hlsFlags = new CopyOnWriteArrayList<>();
        DownloadServiceProxy.getInstance(app).getStatus(file).subscribe(collect);
        DownloadServiceProxy.getInstance(app).getStatus(hls).subscribe(e -> hlsFlags.add(e.getFlag()));

        // Both downloads must end with 9996 once their retries are used up, and neither may report
        // 9995.
        await(() -> flags.contains(9996) && hlsFlags.contains(9996));
        assertFalse(flags.contains(9995) || hlsFlags.contains(9995));
    }

    @Test
    public void pausedHlsDownloadResumesAtTheSegmentItStoppedIn() throws Exception {
        startService(new Intent(app, DownloadService.class));
        String url = "http://media.test/hls-resume/index.m3u8";
        byte[][] segments = serveHls("/hls-resume/", 4);
        // Segment names for index 2 carry the "?k=2" query in `serveHls`, so the hold is on the
        // third segment's path.
        CountDownLatch release = hold("/hls-resume/s2.ts");
        String target = tmp.newFolder("hls-resume").getPath() + "/show.mp4";
        // The temp file for segment index 2 of show.mp4, under the ".m3u8temp" folder next to the
        // target.
        File segment2 = new File(tmp.getRoot(), "hls-resume/.m3u8temp/show_mp4_2");
        DownloadServiceProxy proxy = DownloadServiceProxy.getInstance(app);
        proxy.getStatus(url).subscribe(collect);
        proxy.enqueue(url, target, null).subscribe();

        // Waiting until segment 2 has some bytes guarantees the stop lands while that segment is
        // mid-transfer.
        await(() -> segment2.length() > 0);
        proxy.stopTask(url).subscribe();
        await(() -> flags.contains(9993));
        long held = segment2.length();
        release.countDown();
        // After the stop, the released transfer still adds bytes to segment 2.
        await(() -> segment2.length() > held);
        // Fetched segments are kept: a second fetch would bring in these other bytes.
        SiteServer.serve(MEDIA, "/hls-resume/s0.ts", "changed");
        SiteServer.serve(MEDIA, "/hls-resume/s1.ts", "changed");
        proxy.enqueue(url, target, null).subscribe();
        await(() -> flags.contains(9995));
        assertArrayEquals(concat(segments), Files.readAllBytes(new File(target).toPath()));
    }

    @Test
    public void downloadsStartedAgainRightAfterAPauseRunOnce() throws Exception {
        // The paused run's subscriber is gone, so the stop it ends with reaches the hooks.
        CountDownLatch stopped = new CountDownLatch(2);
        // Two countdowns are expected, one for each paused first run whose ending stop has no
        // subscriber left.
        RxJavaHooks.setOnError(e -> stopped.countDown());
        String hls = "http://media.test/hls-restart/index.m3u8";
        byte[][] segments = serveHls("/hls-restart/", 4);
        CountDownLatch hlsHeld = hold("/hls-restart/s2.ts");
        String dir = tmp.newFolder("hls-restart").getPath();
        File segment2 = new File(dir, ".m3u8temp/show_mp4_2");
        String file = "http://media.test/file-restart/song.mp3";
        byte[] body = bytes(200000, 22);
        SiteServer.serve(MEDIA, "/file-restart/song.mp3", body);
        CountDownLatch fileHeld = hold("/file-restart/song.mp3");
        // The file download starts through the service intent and the HLS download through the
        // proxy, so each pause-and-restart path is covered.
        startService(downloadIntent(file, dir + "/song.mp3")).startCommand(0, 1);
        DownloadServiceProxy proxy = DownloadServiceProxy.getInstance(app);
        proxy.getStatus(hls).subscribe(collect);
        proxy.enqueue(hls, dir + "/show.mp4", null).subscribe();

        // Both first runs wait in the middle of a transfer while they are paused and started again.
        await(() -> segment2.length() > 0 && new File(dir, "song.mp3").length() > 9);
        proxy.stopTask(hls).subscribe();
        proxy.enqueue(hls, dir + "/show.mp4", null).subscribe();
        proxy.stopTask(file).subscribe();
        // Restarts the file download straight after its stop by sending the service's intent
        // again.
        service.startCommand(0, 2);
        // The file download finishes while its first run's response is still held.
        await(() -> flags.contains(9995) && recordFlag(file) == 9995);
        hlsHeld.countDown();
        fileHeld.countDown();
        // Releasing the held responses lets the two paused first runs end; their stops must reach
        // the hook within 10 seconds.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // A restart that ran twice would show up here as a failure flag or as wrong file contents.
        assertFalse(flags.contains(9996));
        assertArrayEquals(concat(segments), Files.readAllBytes(new File(dir, "show.mp4").toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
    }

    private ServiceController<DownloadService> startService(Intent intent) {
        // The controller is kept in `service` so tests can send more commands and `tearDown` can
        // destroy it.
        service = Robolectric.buildService(DownloadService.class, intent).create();
        // Registers the service's binder, so bindService calls, such as those from the proxy,
        // connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(intent));
        return service;
    }

    private Intent downloadIntent(String url, String savePath) {
        // The action and the two extra keys are what DownloadService reads for a single-file
        // download to `savePath`.
        return new Intent("com.instube.action.download").setClass(app, DownloadService.class)
                .putExtra("param_download_url", url).putExtra("param_save_path", savePath);
    }

    private int recordFlag(String url) {
        // Requires an existing record: after a delete `getRecord` returns null, and this call
        // would throw a NullPointerException.
        return DownloadManager.getInstance(app).getRecord(url).getFlag();
    }

    private CountDownLatch hold(String path) {
        CountDownLatch release = new CountDownLatch(1);
        holds.add(release);
        // SiteServer stalls the response for `path` until the latch is counted down.
        SiteServer.hold(MEDIA, path, release);
        return release;
    }

    /**
     * The service sends a new observer its first status 50 ms after the subscription; once the
     * download has ended, that status comes from the stored record, not the live task. This waits
     * for the observer's first event and those 50 ms while the transfer is held, then releases it.
     */
    private void letFirstStatusPass(CountDownLatch release) throws InterruptedException {
        await(() -> !flags.isEmpty());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        release.countDown();
    }

    /**
     * Runs the main looper while the downloads work on their own threads; 10 s at most.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds: each advances the main looper by 50 ms and sleeps 25 ms of real
        // time, so about 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        // Checks the condition once more, so a condition that turned true during the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static byte[][] serveHls(String dir, int count) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        byte[][] segments = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Segment i has 1000 + i bytes drawn with seed i, so each segment has a distinct
            // length and content.
            segments[i] = bytes(1000 + i, i);
            // Segments listed by path, by full address and by name beside the playlist (with the
            // query that a signed address has; it is served only with it).
            String[] forms = {dir, "http://" + MEDIA + dir, ""};
            String name = "s" + i + ".ts" + (i % 3 == 2 ? "?k=" + i : "");
            SiteServer.serve(MEDIA, dir + name, segments[i]);
            playlist.append("#EXTINF:2.0,\n").append(forms[i % 3]).append(name).append('\n');
        }
        SiteServer.serve(MEDIA, dir + "index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        return segments;
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A fixed seed gives the same bytes each time, so served bodies can be compared with what
        // is written to disk.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static byte[] concat(byte[][] parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /**
     * An MP4 with a picture track (handler "vide"; its samples are text) and/or an AAC sound track.
     */
    private static byte[] mp4(boolean picture, boolean sound) throws IOException {
        Movie movie = new Movie();
        if (picture) {
            // A text track reporting the handler "vide", so MovieCreator sees a video track
            // without any real frames being encoded.
            TextTrackImpl frames = new TextTrackImpl() {
                @Override
                public String getHandler() {
                    return "vide";
                }
            };
            frames.getSubs().add(new TextTrackImpl.Line(0, 1000, "frame"));
            movie.addTrack(frames);
        }
        if (sound) {
            // 40 frames of 23 bytes each, 920 bytes in total; only the 7 header bytes of each
            // frame are set, and the payload stays zero.
            byte[] adts = new byte[40 * 23];
            for (int o = 0; o < adts.length; o += 23) {
                // ADTS header: AAC LC, 44.1 kHz, 2 channels, frame length 23, no CRC
                adts[o] = (byte) 0xFF;
                adts[o + 1] = (byte) 0xF1;
                adts[o + 2] = (byte) 0x50;
                adts[o + 3] = (byte) 0x80;
                // 23 >> 3 is 2, and below (23 & 7) << 5 is 7 << 5 = 224, so the value 23 is split
                // across these two bytes.
                adts[o + 4] = (byte) (23 >> 3);
                adts[o + 5] = (byte) ((23 & 7) << 5 | 0x1F);
                adts[o + 6] = (byte) 0xFC;
            }
            movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
        }
        Container container = new DefaultMp4Builder().build(movie);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The built container is written into memory, and its bytes are what SiteServer serves.
        container.writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }
}
