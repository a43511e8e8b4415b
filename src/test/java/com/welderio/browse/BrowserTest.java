package com.welderio.browse;

// Browser (BrowserActivity): url loading, url bar, progress, navigation buttons, error layout,
// fullscreen video, back key, badge. Page download: naming dialog, download and record.
// Rules: an empty url or file name is refused.

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.R;
import com.welderio.SiteServer;
import com.welderio.activity.BrowserActivity;
import com.welderio.activity.EditUrlActivity;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;


import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class BrowserTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BrowserActivity> controller;

    @Before
    @After
    public void clearDownloads() {
        StoreRows.clear(DownloadTask.class);
    }

    @After
    public void close() {
        controller.destroy();
    }

    static ActivityController<BrowserActivity> openBrowser(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                url == null ? intent : intent.putExtra("url", url)).setup().visible();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    /** The system web view the X5 view falls back to under Robolectric. */
    static android.webkit.WebView web(BrowserActivity activity) {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.main_webview)).getView();
    }

    /** A download record of the url with the given status (0 finished). */
    static void record(String url, int status) {
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setStatus(status);
        task.setId(DownloadDao.nextId());
        DownloadDao.save(task);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Bounded wait for work on background threads, letting the main looper run meanwhile. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static void pressBack(BrowserActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browsing() {
        record("http://media.test/a.mp4", 2);
        record("http://media.test/b.mp4", 0);
        controller = openBrowser(" www.example.com/start ");
        BrowserActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        android.webkit.WebView web = web(activity);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        WebChromeClient chrome = shadow.getWebChromeClient();
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.webview_progerss);

        // Loads with http:// added; the bar shows the url without it; progress starts at 20 and
        // follows the page; the badge counts unfinished downloads.
        assertEquals("http://www.example.com/start", shadow.getLastLoadedUrl());
        assertEquals("www.example.com/start", text(screen, R.id.url_edit_text));
        assertEquals(20, progress.getProgress());
        assertEquals("1", text(screen, R.id.count_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_view).getVisibility());
        chrome.onProgressChanged(web, 50);
        assertEquals(70, progress.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A failed load shows the error layout until a page loads.
        View error = activity.findViewById(R.id.error_layout);
        client.onPageStarted(web, "http://www.example.com/start", null);
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.example.com/start");
        client.onPageFinished(web, "http://www.example.com/start");
        assertEquals(View.VISIBLE, error.getVisibility());
        shadow.pushEntryToHistory("http://www.example.com/start");
        client.onPageStarted(web, "http://www.example.com/start", null);
        client.onPageFinished(web, "http://www.example.com/start");
        assertEquals(View.GONE, error.getVisibility());

        // A link followed: the web view loads it, the bar follows; back, forward, refresh, share
        // and the url bar act on the current page.
        View back = activity.findViewById(R.id.webview_back);
        View forward = activity.findViewById(R.id.webview_forward);
        assertFalse(back.isEnabled());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/next"));
        shadow.pushEntryToHistory("https://www.example.com/next");
        client.doUpdateVisitedHistory(web, "https://www.example.com/next", false);
        assertEquals("www.example.com/next", text(screen, R.id.url_edit_text));
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        client.doUpdateVisitedHistory(web, "http://www.example.com/start", false);
        forward.performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        client.doUpdateVisitedHistory(web, "https://www.example.com/next", false);
        activity.findViewById(R.id.webview_refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        activity.findViewById(R.id.webview_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.example.com/next",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.nav_edit_layout).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditUrlActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("https://www.example.com/next", edit.getStringExtra("url"));

        // A tel: link on a device with no app for it is not followed.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        shadowOf(app).checkActivities(false);

        // A video goes fullscreen over the page; back leaves fullscreen and tells the page.
        View video = new View(activity);
        final boolean[] hidden = {false};
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(activity.findViewById(R.id.parent_container), video.getParent().getParent());
        assertEquals(FLAG_FULLSCREEN, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        pressBack(activity);
        assertTrue(hidden[0]);
        assertNull(video.getParent().getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);

        // A download task added elsewhere updates the badge.
        record("http://media.test/c.mp4", 2);
        RxBus.getInstance().post(new TaskEvent("new_task_added", DownloadDao.findByUrl("http://media.test/c.mp4")));
        assertEquals("2", text(screen, R.id.count_view));

        // Opened again from the address screen (singleTask): the same browser loads the new url.
        controller.pause().stop();
        controller.newIntent(new Intent(app, BrowserActivity.class).putExtra("url", "m.example.com"));
        controller.restart().start().resume();
        assertEquals("http://m.example.com", shadow.getLastLoadedUrl());
        assertEquals("m.example.com", text(screen, R.id.url_edit_text));

        // Back steps back in the page history, then closes the browser.
        pressBack(activity);
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDownload() throws Exception {
        final byte[] body = new byte[3000];
        final String url = "http://media.test/page/clip.mp4";
        SiteServer.serve("media.test", "/page/clip.mp4", body);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = openBrowser("http://media.test/page.html");

        // The page starts a download: the naming dialog shows its size, type, folder and name.
        shadowOf(web(controller.get())).getDownloadListener().onDownloadStart(url, "Mozilla", "", "video/mp4", 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        final String folder = Environment.getExternalStorageDirectory() + "/Download/video/";
        assertEquals("2.9KB", text(root, R.id.tv_size));
        assertEquals("MP4", text(root, R.id.tv_mime));
        assertEquals(folder, text(root, R.id.tv_path));
        assertEquals("clip.mp4", text(root, R.id.file_title));

        // Renamed and added: the file is fetched into the folder and the download recorded.
        ((EditText) dialog.findViewById(R.id.file_title)).setText("my clip.mp4");
        dialog.findViewById(R.id.add).performClick();
        assertFalse(dialog.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadDao.findByUrl(url) != null && new File(folder, "my clip.mp4").length() == 3000;
            }
        });
        DownloadTask task = DownloadDao.findByUrl(url);
        assertEquals(folder + "my clip.mp4", task.getFilePath());
        assertEquals(3000, task.getSize());
        assertEquals("video", task.getMediaType());
        assertEquals("1", text(controller.get().getWindow().getDecorView(), R.id.count_view));
    }

    @Test
    public void emptyUrlOrNameRefused() {
        // No url: the browser stays on a blank page instead of loading "http://".
        controller = openBrowser(null);
        android.webkit.WebView web = web(controller.get());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        // A name left empty, or only an extension, is refused and the dialog stays.
        shadowOf(web).getDownloadListener().onDownloadStart("http://media.test/files/x.mp3", "Mozilla", "", "audio/mpeg", 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.file_title);
        for (String typed : new String[]{"", "  ", ".mp3"}) {
            name.setText(typed);
            dialog.findViewById(R.id.add).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.input_empty), String.valueOf(name.getError()));
        }
        ShadowLooper.idleMainLooper();
        assertNull(DownloadDao.findByUrl("http://media.test/files/x.mp3"));
    }
}
