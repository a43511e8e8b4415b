/*
 * End-to-end tests of MyFilesActivity: tab choice, sorting, refresh, reloads, deleting and
 * selection mode. Data goes in through VideoDao and DownloadDao with real files in the temp
 * folder. A reload is triggered the way the home screen does it: set a *_need_update flag, then
 * post an added_meida_success TaskEvent on RxBus. Results are read only from what the user sees,
 * meaning shown titles, toasts, dialogs and bar visibility.
 */
package com.welderio.files;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;

import com.welderio.AppRunner;
import com.welderio.R;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.VideoDao;
import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Files screen (MyFilesActivity): tabs by the index extra, sort, refresh, reload on
 * added_meida_success; deleting selected downloads with and without their files; selection mode.
 */
@RunWith(AppRunner.class)
public class FilesScreenTest extends FilesScreen {

    @Test
    public void filesScreen() throws Exception {
        // Opened with no videos, then filled by finished downloads added as the home screen does.
        open(1);
        // With no videos stored, the Video list starts hidden, and it should appear after the
        // reload below.
        assertFalse(list(1).isShown());
        File a = video("a");
        File b = video("b");
        // The flag is set first and the event posted second, the same pair the home screen sends.
        AppUtils.putBoolean(app, "video_list_need_update", true);
        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
        assertTrue(list(1).isShown());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals("Video", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals(1, pager().getCurrentItem());
        assertTrue(activity.findViewById(R.id.rank_btn).isShown());
        // The rows come in save order a, b, and the rank button turns that into b, a.
        assertEquals(Arrays.asList("a", "b"), titles(1));
        click(R.id.rank_btn);
        assertEquals(Arrays.asList("b", "a"), titles(1));

        // The file is removed behind the screen's back, so the refresh must drop a's row and leave
        // only b.
        assertTrue(a.delete());
        click(R.id.refresh_btn);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("Looking for new media files…", text(sheet.getWindow().getDecorView(), R.id.loading_text));
        // The media scan runs off the main looper, so await polls for the Updated toast for up to
        // 10 s; the sheet must be closed by then.
        await(() -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("b"), titles(1));

        // a finished download, added to the videos as the home screen does
        video("c");
        AppUtils.putBoolean(app, "video_list_need_update", true);
        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
        // c is expected first because the reversed order chosen with the rank button still applies
        // after the reload.
        assertEquals(Arrays.asList("c", "b"), titles(1));

        // The long press enters selection mode, and the checkbox click ticks position 1, which is
        // b.
        row(1, 1).performLongClick();
        row(1, 1).findViewById(R.id.checkbox).performClick();
        click(R.id.delete_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Video tab's delete dialog hides the delete-files box, yet b's file is still expected
        // gone afterwards.
        assertFalse(dialog.findViewById(R.id.checkbox).isShown());
        dialog.findViewById(R.id.delete).performClick();
        idle();
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(b.exists());
        assertEquals(Arrays.asList("c"), titles(1));

        // Back on Downloads the rank button is hidden, so sorting is offered only on the media
        // tabs.
        tabs.getTabAt(0).select();
        idle();
        assertEquals(0, pager().getCurrentItem());
        assertFalse(activity.findViewById(R.id.rank_btn).isShown());
    }

    @Test
    public void deleteSelectedDownloadsWithAndWithoutFiles() throws Exception {
        File x = download("x");
        File y = download("y");
        File z = download("z");
        open(null);
        // Saved in the order x, y, z, and listed newest first as z, y, x.
        assertEquals(Arrays.asList("z", "y", "x"), titles(0));
        assertFalse(activity.findViewById(R.id.rank_btn).isShown());

        // Selection mode with nothing ticked: delete only shows a toast and still returns to the
        // normal top bar.
        row(0, 0).performLongClick();
        click(R.id.delete_btn);
        assertEquals("Nothing selected, nothing deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.top_bar_normal).isShown());

        // With the files box ticked, both z's file and z's stored task are gone.
        deleteFirst(true);
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(z.exists());
        assertNull(DownloadDao.findByUrl("http://media.test/z.mp4"));
        assertEquals(Arrays.asList("y", "x"), titles(0));

        // With the box unticked, y's task is removed but its file stays, and x keeps both its task
        // and its file.
        deleteFirst(false);
        assertTrue(y.exists());
        assertNull(DownloadDao.findByUrl("http://media.test/y.mp4"));
        assertNotNull(DownloadDao.findByUrl("http://media.test/x.mp4"));
        assertEquals(Arrays.asList("x"), titles(0));
        assertTrue(x.exists());
    }

    @Test
    public void selectionModeEntryAndExit() throws Exception {
        video("a");
        open(1);
        View normal = activity.findViewById(R.id.top_bar_normal);

        // Three ways out of selection mode are checked: back press, the cancel button and a page
        // change. Each must restore the normal bar, hide row checkboxes and bring back the command
        // area.
        enterSelection();
        activity.onBackPressed();
        idle();
        assertTrue(normal.isShown());
        assertFalse(row(1, 0).findViewById(R.id.checkbox).isShown());
        assertTrue(row(1, 0).findViewById(R.id.cmd_area).isShown());
        // The first back press only leaves selection mode; only the back press outside selection
        // at the end finishes the activity.
        assertFalse(activity.isFinishing());

        enterSelection();
        click(R.id.cancel_btn);
        assertTrue(normal.isShown());
        assertFalse(row(1, 0).findViewById(R.id.checkbox).isShown());

        enterSelection();
        // Swiping to the Music page ends selection, and on return the Video row shows no checkbox.
        pager().setCurrentItem(2);
        idle();
        assertTrue(normal.isShown());
        pager().setCurrentItem(1);
        assertFalse(row(1, 0).findViewById(R.id.checkbox).isShown());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Needs at least one row on the Video tab; the pressed top bar and row checkbox must replace
     * the normal bar and cmd_area.
     */
    private void enterSelection() {
        assertTrue(row(1, 0).performLongClick());
        idle();
        assertTrue(activity.findViewById(R.id.top_bar_pressed).isShown());
        assertFalse(activity.findViewById(R.id.top_bar_normal).isShown());
        assertTrue(row(1, 0).findViewById(R.id.checkbox).isShown());
        assertFalse(row(1, 0).findViewById(R.id.cmd_area).isShown());
    }

    /** Long press, tick the top row, delete, with or without "delete the files too". */
    private void deleteFirst(boolean withFiles) {
        row(0, 0).performLongClick();
        row(0, 0).findViewById(R.id.checkbox).performClick();
        click(R.id.delete_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox files = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertTrue(files.isShown());
        files.setChecked(withFiles);
        dialog.findViewById(R.id.delete).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.top_bar_normal).isShown());
    }

    /** A finished video, stored as the home screen stores a finished download's video. */
    private File video(String title) throws IOException {
        // 1000 bytes of data in title.mp4 in the temp folder; the saved item points at that path.
        File file = file(title + ".mp4", 1000);
        VideoItem item = new VideoItem();
        item.setTitle(title);
        item.setPath(file.getPath());
        item.setMimeType("mp4");
        VideoDao.save(item);
        return file;
    }

    /** A finished download as the parse sheet records it. */
    private File download(String title) throws IOException {
        File file = file(title + ".mp4", 1000);
        DownloadTask task = new DownloadTask();
        task.setUrl("http://media.test/" + title + ".mp4");
        task.setType("video");
        task.setFormat("mp4");
        task.setTitle(title);
        // The save path ends in a slash and fileName is the file just made, so the two together
        // name that file.
        task.setSavePath(temp.getRoot().getPath() + "/");
        task.setFileName(title + ".mp4");
        // In these tests status 0 is a finished download; ListRowsTest uses 4 for paused and 3 for
        // running.
        task.setStatus(0);
        task.setId(DownloadDao.nextId());
        DownloadDao.save(task);
        return file;
    }
}
