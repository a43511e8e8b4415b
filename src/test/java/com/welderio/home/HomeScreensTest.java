/*
 * Tests the launch path through the H5View splash, the home screen's grid, badge and navigation,
 * an ad entry in the site list, and the Instagram help screen. Sites and downloads are cleared
 * before each test, and a home controller is destroyed afterwards only if the test built one. Time
 * is driven by idling the Robolectric main looper for set amounts. Started activities are taken
 * from the shadow's queue one at a time, so each click is checked before the next one.
 */
package com.welderio.home;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.R;
import com.welderio.activity.BrowserActivity;
import com.welderio.activity.EditUrlActivity;
import com.welderio.activity.H5View;
import com.welderio.activity.InstagramHelpActivity;
import com.welderio.activity.MainActivity;
import com.welderio.activity.MyFilesActivity;
import com.welderio.bus.AppUtils;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.HomeDao;
import com.welderio.download.MediaChecker;
import com.welderio.model.DownloadTask;
import com.welderio.model.SiteItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash start, the home screen and the Instagram help screen.
 */
@RunWith(AppRunner.class)
public class HomeScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in the tests that never open the home screen, which is why closeHome checks for
     * null.
     */
    private ActivityController<MainActivity> home;

    @After
    public void closeHome() {
        if (home != null) {
            home.destroy();
        }
    }

    @Before
    public void clearStore() {
        // Runs before each test, so the splash test sees only the sites the splash itself saves.
        StoreRows.clear(SiteItem.class, DownloadTask.class);
    }

    @Test
    public void splashSavesSitesScansMediaAndOpensHomeAfterAdEvent() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry of the package is the splash screen.
        assertEquals(H5View.class.getName(), launch.getComponent().getClassName());
        H5View splash = Robolectric.buildActivity(H5View.class, launch).setup().get();
        // The splash's setup has already saved the home sites, with Instagram first.
        assertEquals("Instagram", HomeDao.listAtHome().get(0).getTitle());

        // Nothing is started at 2400 ms, but home is started by 2500 ms, so the splash delay falls
        // between the two.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The media scans started during launch run in the background, so both flags are polled
        // for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!(AppUtils.getBoolean(app, "video_initialed", false) && AppUtils.getBoolean(app, "music_initialed", false))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(AppUtils.getBoolean(app, "video_initialed", false));
        assertTrue(AppUtils.getBoolean(app, "music_initialed", false));
    }

    @Test
    public void splashRecreatedBeforeItsDelayOpensHomeOnce() {
        ActivityController<H5View> splash = Robolectric.buildActivity(H5View.class).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Recreated 1000 ms in, before the delay has run out; another 2500 ms covers the delay
        // counted from either instance.
        splash.recreate();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // The application shadow collects starts from both instances. Taking one entry removes it,
        // so the null that follows shows home was started only once.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void homeShowsSitesBadgeAndOpensScreens() {
        // Fills the home sites from the site JSON that MediaChecker supplies.
        HomeDao.saveFromJson(MediaChecker.getData());
        DownloadTask running = new DownloadTask();
        running.setId(DownloadDao.nextId());
        running.setUrl("http://media.test/home-badge.mp4");
        // One task with status 2 is unfinished, so the badge should read 1.
        running.setStatus(2);
        DownloadDao.save(running);

        // visible() attaches and lays out the views, which the width and position checks below
        // need.
        this.home = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity home = this.home.get();
        // Runs main-thread work posted during setup, such as the badge update, before the checks.
        ShadowLooper.idleMainLooper();
        TextView badge = (TextView) home.findViewById(R.id.count_view);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Header row over the whole width, then three sites a row in rank order.
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler_view);
        // 13 items are the header at position 0 plus 12 sites.
        assertEquals(13, grid.getAdapter().getItemCount());
        View header = grid.findViewHolderForAdapterPosition(0).itemView;
        View[] cells = new View[5];
        for (int i = 1; i < 5; i++) {
            cells[i] = grid.findViewHolderForAdapterPosition(i).itemView;
        }
        // The header spans the grid width. Cells 1 and 3 share a top edge and cell 4 sits lower,
        // so there are three cells to a row.
        assertEquals(grid.getWidth(), header.getWidth());
        assertEquals(cells[1].getTop(), cells[3].getTop());
        assertTrue(cells[4].getTop() > cells[3].getTop());
        assertEquals("Instagram", ((TextView) cells[1].findViewById(R.id.title)).getText().toString());
        assertEquals("Vimeo", ((TextView) cells[2].findViewById(R.id.title)).getText().toString());

        // Vimeo is an ordinary site, so it opens the browser with its address in the "url" extra.
        cells[2].performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("https://vimeo.com/", browse.getStringExtra("url"));
        // Instagram opens its help screen rather than the browser.
        cells[1].performClick();
        assertOpened(home, InstagramHelpActivity.class);
        home.findViewById(R.id.nav_edit_layout).performClick();
        assertOpened(home, EditUrlActivity.class);
        home.findViewById(R.id.download_btn).performClick();
        // The download button opens the file screen with no "index" extra.
        assertFalse(assertOpened(home, MyFilesActivity.class).hasExtra("index"));

        // The menu button opens the drawer after the (unfilled) ad; back closes it.
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Opens the drawer; frames then steps its slide until it settles.
        home.findViewById(R.id.home).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open only closes the drawer, and the activity keeps running.
        home.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(home.isFinishing());

        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // The drawer items open the file screen on different tabs: music passes index 2, video
        // index 1, and downloads no index.
        nav.getMenu().performIdentifierAction(R.id.nav_music, 0);
        assertEquals(2, assertOpened(home, MyFilesActivity.class).getIntExtra("index", -1));
        nav.getMenu().performIdentifierAction(R.id.nav_video, 0);
        assertEquals(1, assertOpened(home, MyFilesActivity.class).getIntExtra("index", -1));
        nav.getMenu().performIdentifierAction(R.id.nav_download, 0);
        assertFalse(assertOpened(home, MyFilesActivity.class).hasExtra("index"));
        // Rate opens the market page for the app's package.
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("market://details?id=com.welderio",
                shadowOf(home).getNextStartedActivity().getData().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        // Exit finishes the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void adEntryWithoutItsAdIsListed() {
        // Type and actionType 1002 mark an ad entry, and no ad is loaded in this test; the entry
        // must still get its cell.
        HomeDao.saveFromJson("[{\"id\": 10100, \"title\": \"Sponsored\", \"iconName\": \"ad\", \"type\": 1002,"
                + " \"actionType\": 1002, \"atHome\": true, \"rank\": 1}]");
        this.home = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = (RecyclerView) home.get().findViewById(R.id.recycler_view);
        // Position 1 is the first site, because the header takes position 0.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sponsored", ((TextView) cell.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void instagramHelpShowsTextAndBackFinishes() {
        InstagramHelpActivity help = Robolectric.buildActivity(InstagramHelpActivity.class).setup().get();
        TextView text = (TextView) help.findViewById(R.id.instagram_help_text);
        // The help text is shown exactly as the string resource gives it.
        assertEquals(help.getString(R.string.instagram_help), text.getText().toString());
        assertTrue(text.getText().toString().contains("Instagram"));

        Toolbar toolbar = (Toolbar) help.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, so clicking every ImageButton
        // child presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(help.isFinishing());
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is stepped here as frames would step it.
     */
    private static void frames(DrawerLayout drawer) {
        // Ten steps of 100 ms give one second of animation, and each computeScroll moves the
        // drawer on by the time that passed; the last idle runs any work still queued.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started activity off the queue, checks its class and returns its intent for
     * extra checks; each call uses up one start.
     */
    private static Intent assertOpened(MainActivity home, Class<?> screen) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
