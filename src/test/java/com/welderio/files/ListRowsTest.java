/*
 * Tests what each row of the Downloads, Video and Music tabs shows and what its buttons, detail
 * sheet and delete do. downloadRows resumes a real download from SiteServer, whose fixed body is
 * held back at two latches. The test expects the file at one third of the body until second is
 * released and at two thirds until third is. Other tests cover the speed timer racing a list
 * reload, media rows, and taps on stale rows after a reload. The helpers at the end build tasks,
 * take the next started intent and check VIEW and SEND intents.
 */
package com.welderio.files;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.welderio.AppRunner;
import com.welderio.R;
import com.welderio.SiteServer;
import com.welderio.activity.BrowserActivity;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.MusicDao;
import com.welderio.dao.VideoDao;
import com.welderio.download.AppInitializer;
import com.welderio.entity.ByteRange;
import com.welderio.model.DownloadTask;
import com.welderio.model.MusicItem;
import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows of the Downloads, Video and Music lists (tabs of MyFilesActivity).
 */
@RunWith(AppRunner.class)
public class ListRowsTest extends FilesScreen {

    @Test
    public void downloadRows() throws Exception {
        // Write permission is granted before any download is resumed from a row.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Random(7) fills 96 KiB (98304 bytes) the same way on every run, so the finished file can
        // be compared byte for byte.
        byte[] body = new byte[96 * 1024];
        new Random(7).nextBytes(body);
        SiteServer.serve("media.test", "/files/clip.mp4", body);
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch third = new CountDownLatch(1);
        SiteServer.hold("media.test", "/files/clip.mp4", second, third);
        File done = file("done.mp4", 2048);
        // done is finished (status 0) with a 2048-byte file; clip is paused (status 4) and has no
        // file yet.
        DownloadDao.save(task("http://media.test/done.mp4", "done", 0));
        DownloadDao.save(task("http://media.test/files/clip.mp4", "clip", 4));
        File clip = new File(temp.getRoot(), "clip.mp4");
        open(null);

        assertEquals(Arrays.asList("clip", "done"), titles(0));
        assertEquals("Paused", text(row(0, 0), R.id.speed));
        // 2048 / 1024 = 2.0, shown as 2.0KB.
        assertEquals("2.0KB", text(row(0, 1), R.id.size));

        // resume: the row follows the running download (speed once a second), pause keeps 2/3
        row(0, 0).findViewById(R.id.download_btn).performClick();
        // Once resumed, the first third (32768 bytes) arrives and the transfer stalls on second,
        // so the speed reads 0Kb/s while the status is 3 (running).
        await(() -> clip.length() == body.length / 3 && "0Kb/s".equals(text(row(0, 0), R.id.speed)));
        assertEquals(3, DownloadDao.findByUrl("http://media.test/files/clip.mp4").getStatus());
        // Time passes before the second third is released, and the next speed reading is then
        // expected to be a nonzero whole number of Kb/s.
        Thread.sleep(350);
        second.countDown();
        await(() -> clip.length() == body.length / 3 * 2 && text(row(0, 0), R.id.speed).matches("[1-9]\\d*Kb/s"));
        // Paused while third still holds the last part, so releasing it after the pause must not
        // move the row off Paused.
        row(0, 0).findViewById(R.id.download_btn).performClick();
        idle();
        third.countDown();
        assertEquals("Paused", text(row(0, 0), R.id.speed));
        // 65536 of 98304 bytes is 66.666…%, shown rounded to two places.
        assertEquals("66.67%", text(row(0, 0), R.id.percent));
        assertEquals(4, DownloadDao.findByUrl("http://media.test/files/clip.mp4").getStatus());
        // Resuming again finishes at status 0, showing 98304 / 1024 = 96.0KB, with content equal
        // to body.
        row(0, 0).findViewById(R.id.download_btn).performClick();
        await(() -> DownloadDao.findByUrl("http://media.test/files/clip.mp4").getStatus() == 0);
        assertEquals("96.0KB", text(row(0, 0), R.id.size));
        assertArrayEquals(body, Files.readAllBytes(clip.toPath()));

        row(0, 1).findViewById(R.id.play_btn).performClick();
        assertView(started(), done, "video/mp4");
        row(0, 1).findViewById(R.id.item_share_btn).performClick();
        // The share text is the title, a fixed line and the task's original URL, joined by
        // newlines.
        assertEquals("done\nfrom Welderio\nhttp://www.vimeo.com/1",
                started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        View sheet = sheet(row(0, 1));
        assertEquals("vimeo.com", text(sheet, R.id.source));
        sheetMenu(sheet, R.id.menu_play);
        assertView(started(), done, "audio/*");
        sheetMenu(sheet(row(0, 1)), R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        sheetMenu(sheet(row(0, 1)), R.id.menu_go_website);
        Intent site = started();
        assertEquals(BrowserActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://www.vimeo.com/1", site.getStringExtra("url"));
        // The delete from the sheet has the files box ticked, so done's file and task both go, and
        // the toast reads Deleted.
        sheetMenu(sheet(row(0, 1)), R.id.menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.findViewById(R.id.delete).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(done.exists());
        assertNull(DownloadDao.findByUrl("http://media.test/done.mp4"));
        assertEquals(Arrays.asList("clip"), titles(0));

        // A download recorded while the delete dialog is open moves the rows: the task the dialog
        // was opened for is the one deleted.
        sheetMenu(sheet(row(0, 0)), R.id.menu_delete);
        DownloadDao.save(task("http://media.test/new.mp4", "new", 0));
        AppUtils.putBoolean(app, "download_list_need_update", true);
        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();
        assertNull(DownloadDao.findByUrl("http://media.test/files/clip.mp4"));
        assertEquals(Arrays.asList("new"), titles(0));
    }

    @Test
    public void speedTimerOutlastsRowsAddedWhileItTicks() throws Exception {
        // A single paused task gives one row whose speed view the timer reads.
        DownloadDao.save(task("http://media.test/tick-a.mp4", "a", 4));
        open(null);
        // The timer is held inside its walk over the rows while a new download's row is made.
        CountDownLatch walking = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        CountDownLatch nextTick = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        // The test expects the speed timer to read this tag. The first read blocks until the new
        // row exists, and the third read signals that the timer has ticked again.
        row(0, 0).findViewById(R.id.speed).setTag(new ByteRange(0, 0) {
            @Override
            public long getCurrent() {
                if (reads.incrementAndGet() == 1) {
                    walking.countDown();
                    try {
                        added.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                } else if (reads.get() == 3) {
                    nextTick.countDown();
                }
                return super.getCurrent();
            }
        });
        // From here the timer is stuck inside its walk over the rows.
        assertTrue(walking.await(10, TimeUnit.SECONDS));
        DownloadDao.save(task("http://media.test/tick-b.mp4", "b", 4));
        AppUtils.putBoolean(app, "download_list_need_update", true);
        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
        // The reload lands while the timer is blocked, putting b above a.
        assertEquals(Arrays.asList("b", "a"), titles(0));
        added.countDown();
        // After release the timer must reach the third read, meaning it goes on ticking over the
        // changed rows.
        assertTrue(nextTick.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void videoRows() throws Exception {
        File clip = file("clip.mp4", 3000);
        VideoItem item = new VideoItem();
        item.setTitle("clip");
        item.setPath(clip.getPath());
        item.setMimeType("mp4");
        item.setDuration(75);
        VideoDao.save(item);
        open(1);

        assertEquals(Arrays.asList("clip"), titles(1));
        // 3000 / 1024 ≈ 2.93, shown as 2.9KB; a duration of 75 s is shown as 01:15.
        assertEquals("2.9KB", text(row(1, 0), R.id.size));
        assertEquals("01:15", text(row(1, 0), R.id.duration));
        row(1, 0).findViewById(R.id.play_btn).performClick();
        assertView(started(), clip, "video/mp4");
        row(1, 0).findViewById(R.id.item_share_btn).performClick();
        assertShare(started(), clip, "video/*");

        View sheet = sheet(row(1, 0));
        assertEquals("clip", text(sheet, R.id.title));
        // A video with no download task shows Local file as its source.
        assertEquals("Local file", text(sheet, R.id.source));
        sheetMenu(sheet, R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(clip.exists());
        // Deleting must remove both the file and the stored VideoItem and leave the list empty.
        assertNull(AppInitializer.getRealm().where(VideoItem.class).findFirst());
        assertEquals(0, list(1).getAdapter().getItemCount());
    }

    @Test
    public void musicRows() throws Exception {
        File song = file("song.mp3", 5000);
        MusicItem item = new MusicItem();
        item.setTitle("song");
        item.setArtist("Band");
        item.setPath(song.getPath());
        item.setMimeType("mp3");
        MusicDao.save(item);
        open(2);

        assertEquals(Arrays.asList("song"), titles(2));
        // 5000 / 1024 ≈ 4.88, shown as 4.9KB; the artist is prefixed with " | ".
        assertEquals("4.9KB", text(row(2, 0), R.id.size));
        assertEquals(" | Band", text(row(2, 0), R.id.artist));

        // Taps on a row of a reloaded list that is not laid out again yet do nothing.
        View stale = row(2, 0);
        AppUtils.putBoolean(app, "music_list_need_update", true);
        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
        stale.performClick();
        stale.findViewById(R.id.play_btn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(started());
        row(2, 0).findViewById(R.id.play_btn).performClick();
        assertView(started(), song, "audio/mp3");
        row(2, 0).findViewById(R.id.item_share_btn).performClick();
        assertShare(started(), song, "audio/*");

        View sheet = sheet(row(2, 0));
        assertEquals("song", text(sheet, R.id.title));
        assertEquals("mp3", text(sheet, R.id.format));
        sheetMenu(sheet, R.id.menu_play);
        assertView(started(), song, "audio/mp3");
        sheetMenu(sheet(row(2, 0)), R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(song.exists());
        assertNull(AppInitializer.getRealm().where(MusicItem.class).findFirst());
        assertEquals(0, list(2).getAdapter().getItemCount());
    }

    /** A task as the parse sheet records it, saved in the temp folder, with the given status. */
    private DownloadTask task(String url, String title, int status) {
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        // An empty audio URL and a fixed host and original URL are set; these feed the sheet's
        // source, the share text and the website item.
        task.setAudioUrl("");
        task.setType("video");
        task.setFormat("mp4");
        task.setTitle(title);
        task.setHost("vimeo.com");
        task.setOriginalUrl("http://www.vimeo.com/1");
        task.setSavePath(temp.getRoot().getPath() + "/");
        task.setFileName(title + ".mp4");
        task.setStatus(status);
        task.setId(DownloadDao.nextId());
        return task;
    }

    /**
     * Idles first so that posted launches have run. getNextStartedActivity consumes the intent, so
     * each call gives the next one, or null if there is none.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the row (through the ad gate) and gives the detail sheet it opens. */
    private View sheet(View row) {
        row.performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.getWindow().getDecorView();
    }

    private void sheetMenu(View sheet, int id) {
        sheet.findViewById(id).performClick();
        idle();
    }

    /**
     * Checks ACTION_VIEW, a file Uri for the exact file and the given MIME type.
     */
    private static void assertView(Intent intent, File file, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals(type, intent.getType());
    }

    /**
     * The chooser wraps an ACTION_SEND intent whose stream extra must be the file's Uri.
     */
    private static void assertShare(Intent chooser, File file, String type) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
