package com.welderio.browse;

// Parse and pick (BrowserActivity -> FloatParseActivity): download arrow, parse sheet with
// image/audio/video groups and sizes, recorded media not pickable, WiFi question, downloads
// recorded. Rule: a parse that fails shows a toast and closes the sheet.

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.welderio.AppRunner;
import com.welderio.R;
import com.welderio.SiteServer;
import com.welderio.activity.BrowserActivity;
import com.welderio.activity.FloatParseActivity;
import com.welderio.adapter.SelectableAdapter;
import com.welderio.dao.DownloadDao;
import com.welderio.download.AdManager;
import com.welderio.model.DownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static com.welderio.browse.BrowserTest.text;
import static com.welderio.browse.BrowserTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ParseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BrowserActivity> browser;
    private ActivityController<FloatParseActivity> sheet;

    @After
    public void close() {
        if (sheet != null) {
            sheet.destroy();
            browser.destroy();
            sheet = null;
        }
        new BrowserTest().clearDownloads();
    }

    /** Serves a Vimeo page whose player page lists the given progressive entries. */
    private static void serveVimeo(String id, String progressive) {
        SiteServer.serve("vimeo.com", "/" + id, "<html><head><script type=\"application/ld+json\">\n"
                + "[{\"@type\":\"VideoObject\",\"name\":\"Sunset Ride\",\"thumbnailUrl\":\"http://media.test/t.jpg\","
                + "\"embedUrl\":\"https://player.vimeo.com/video/" + id + "\"}]</script></head><body></body></html>");
        SiteServer.serve("player.vimeo.com", "/video/" + id, "<html><script>var config = {\"video\":{\"id\":"
                + id + ",\"duration\":75,\"title\":\"Sunset Ride\"},\"request\":{\"files\":{" + progressive
                + "}}};</script></html>");
    }

    /** The browser shows the site, then the page; the user taps the download arrow. */
    private FloatParseActivity openSheet(String pageUrl) {
        // The splash prepared the ads at start; the ad stand-in never fills.
        AdManager.initDefault(app);
        ShadowLooper.idleMainLooper();
        browser = BrowserTest.openBrowser(pageUrl);
        BrowserActivity activity = browser.get();
        android.webkit.WebView web = BrowserTest.web(activity);
        ImageButton arrow = (ImageButton) activity.findViewById(R.id.download_arrow);
        // The site's home page has nothing to parse: the arrow stays off and does nothing.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://vimeo.com/", false);
        assertEquals(R.mipmap.download_arrow_disable, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, pageUrl, false);
        assertEquals(R.mipmap.download_arrow_enable, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatParseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pageUrl, intent.getStringExtra(Intent.EXTRA_TEXT));
        sheet = Robolectric.buildActivity(FloatParseActivity.class, intent).setup().visible();
        return sheet.get();
    }

    /** Each row as shown: header label, or format with its size, or the tip ("!" with the icon). */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.main_content).getVisibility() != View.VISIBLE) {
                shown.append(text(row, R.id.type_spliter));
            } else if (row.findViewById(R.id.select_btn).getVisibility() == View.VISIBLE) {
                shown.append(text(row, R.id.content)).append(' ').append(text(row, R.id.size));
            } else {
                shown.append(text(row, R.id.content)).append(' ').append(text(row, R.id.added_tip))
                        .append(row.findViewById(R.id.exist_icon).getVisibility() == View.VISIBLE ? "!" : "");
            }
            shown.append('|');
        }
        return shown.toString();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void parseAndPick() throws Exception {
        serveVimeo("123456789", "\"progressive\":["
                + "{\"mime\":\"video/mp4\",\"url\":\"http://media.test/v/360.mp4\",\"width\":640,\"height\":360},"
                + "{\"mime\":\"video/mp4\",\"url\":\"http://media.test/v/720.mp4\",\"width\":1280,\"height\":720},"
                + "{\"mime\":\"video/mp4\",\"url\":\"http://media.test/v/1080.mp4\",\"width\":1920,\"height\":1080},"
                + "{\"mime\":\"audio/mp4\",\"url\":\"http://media.test/v/track.mp4\",\"width\":0,\"height\":0},"
                + "{\"mime\":\"image/jpeg\",\"url\":\"http://media.test/v/poster.jpg\",\"width\":1280,\"height\":720}]");
        SiteServer.serve("media.test", "/v/720.mp4", new byte[3072]);
        SiteServer.serve("media.test", "/v/1080.mp4", new byte[4096]);
        SiteServer.serve("media.test", "/v/track.mp4", new byte[512]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On mobile data, named as Android names it (Robolectric's default network has no name).
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // The poster was downloaded before (status 0); the 360p video is still downloading.
        BrowserTest.record("http://media.test/v/poster.jpg", 0);
        BrowserTest.record("http://media.test/v/360.mp4", 2);

        // The sheet lists the groups in order images, audio, video (best first) under their
        // headers, each with its size once known; recorded media show so and cannot be picked.
        final FloatParseActivity activity = openSheet("https://vimeo.com/123456789");
        final String expected = "Images|JPEG (1280x720) Already downloaded|Audio|MP4 512B|"
                + "Video|1080P  (MP4) HD 4.0KB|720P  (MP4) HD 3.0KB|360P  (MP4) Already downloading!|";
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.select_list) != null
                        && rows((ListView) d.findViewById(R.id.select_list)).equals(expected);
            }
        });
        Dialog list = ShadowDialog.getLatestDialog();
        View root = list.getWindow().getDecorView();
        ListView items = (ListView) list.findViewById(R.id.select_list);
        assertEquals("Sunset Ride", text(root, R.id.title));
        assertEquals("01:15", text(root, R.id.duration));
        assertEquals("MOBILE", text(root, R.id.network_type));

        // Pick the audio and both HD videos. Not on WiFi with WiFi-only on: asked first.
        items.getChildAt(3).findViewById(R.id.main_content).performClick();
        items.getChildAt(5).findViewById(R.id.main_content).performClick();
        items.getChildAt(6).findViewById(R.id.main_content).performClick();
        list.findViewById(R.id.download_layout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != list && ask.isShowing());
        ask.findViewById(R.id.download).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 " + app.getString(R.string.download_task_added), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isShowing());
        assertTrue(activity.isFinishing());

        // All are fetched into their folders, the videos of one title into files of their own,
        // and recorded with the page they came from.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTask video = DownloadDao.findByUrl("http://media.test/v/720.mp4");
                DownloadTask full = DownloadDao.findByUrl("http://media.test/v/1080.mp4");
                DownloadTask audio = DownloadDao.findByUrl("http://media.test/v/track.mp4");
                return video != null && full != null && audio != null
                        && new File(video.getFilePath()).length() == 3072
                        && new File(full.getFilePath()).length() == 4096
                        && new File(audio.getFilePath()).length() == 512;
            }
        });
        String folder = Environment.getExternalStorageDirectory() + "/Download/";
        DownloadTask video = DownloadDao.findByUrl("http://media.test/v/720.mp4");
        assertTrue(video.getFilePath().matches(folder + "video/Sunset Ride_\\d+_\\d+\\.mp4"));
        assertEquals("https://vimeo.com/123456789", video.getPageUrl());
        assertEquals(folder + "music/", DownloadDao.findByUrl("http://media.test/v/track.mp4").getSaveDir());
        assertEquals(5, DownloadDao.listAll().size());
    }

    @Test
    public void pickRowReusedForVideoShowsNoThumbnail() {
        ArrayList<DownloadTask> picks = new ArrayList<>();
        for (String type : new String[]{"image", "video"}) {
            DownloadTask pick = new DownloadTask();
            pick.setType(type);
            pick.setFormat("jpg");
            pick.setUrl("http://media.test/pick." + type);
            picks.add(pick);
        }
        SelectableAdapter adapter = new SelectableAdapter(app, picks);
        ListView list = new ListView(app);
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_thumbnail).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.img_thumbnail).getVisibility());
    }

    @Test
    public void failedParseClosesSheet() throws Exception {
        // A player page without streams, and a page that is not there: a toast, and the sheet closes.
        serveVimeo("222222222", "\"hls\":{}");
        for (String page : new String[]{"https://vimeo.com/222222222", "https://vimeo.com/333333333"}) {
            ShadowToast.reset();
            final FloatParseActivity activity = openSheet(page);
            Dialog parsing = ShadowDialog.getLatestDialog();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
            assertEquals(app.getString(R.string.parse_error), ShadowToast.getTextOfLatestToast());
            assertFalse(parsing.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == parsing);
            close();
        }
    }

    @Test
    public void adsThatFailToLoadAreReportedAndLoadedAgain() {
        // The splash prepared the ads; the ad stand-in answers every load with "no fill".
        AdManager.initDefault(app);
        Object ads = ReflectionHelpers.getStaticField(AdManager.class, "instance");
        Object interstitial = ReflectionHelpers.getField(ads, "fbInterstitial");
        final AdError[] failed = new AdError[1];
        AdManager.fetchNativeAd("download_native", new AdManager.NativeAdListener() {
            @Override
            public void onLoaded(NativeAd ad) {
            }

            @Override
            public void onClicked(Ad ad) {
            }

            @Override
            public void onFailed(Ad ad, AdError adError) {
                failed[0] = adError;
            }
        });
        ShadowLooper.idleMainLooper();
        // The sheet waiting for its ad hears that it failed.
        assertNotNull(failed[0]);
        // The next interstitial show starts a new load instead of keeping the failed one.
        AdManager.showInterstitialAd(app);
        assertNotSame(interstitial, ReflectionHelpers.getField(ads, "fbInterstitial"));
    }
}
