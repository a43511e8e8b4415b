/*
 * Shared base for Robolectric tests of the files screen. Before and after each test it clears the
 * stored download, video and music rows. It makes sized files in a JUnit temporary folder, and
 * open builds MyFilesActivity and sets controller and activity. The view helpers all read that
 * opened screen, so open must run first. row, titles and click idle the main looper, so posted
 * work has run before the views are read. closeScreen tears the activity down only if a screen was
 * opened.
 */
package com.welderio.files;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welderio.StoreRows;
import com.welderio.R;
import com.welderio.activity.MyFilesActivity;
import com.welderio.model.DownloadTask;
import com.welderio.model.MusicItem;
import com.welderio.model.VideoItem;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the files screen tests (not a test): an empty store of downloads,
 * videos and music, a temp folder for the files, the screen opened with the intent the app sends,
 * and what the user sees of a tab's rows.
 */
public abstract class FilesScreen {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files made by file never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until open runs, which is how closeScreen knows whether there is an activity to
     * tear down.
     */
    protected ActivityController<MyFilesActivity> controller;
    protected MyFilesActivity activity;

    @Before
    public void clearStore() {
        // Runs before each test and again from closeScreen, so rows saved by one test never appear
        // in another test's lists.
        StoreRows.clear(DownloadTask.class, VideoItem.class, MusicItem.class);
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            // The steps follow the activity lifecycle order, so the screen is destroyed before the
            // store is cleared below.
            controller.pause().stop().destroy();
        }
        clearStore();
    }

    /** The drawer's Video/Music entries pass index 1/2; the Downloads entry passes none (null). */
    protected MyFilesActivity open(Integer index) {
        Intent intent = new Intent(app, MyFilesActivity.class);
        // Without the extra the intent carries no index at all, and the tests expect the Downloads
        // tab (tab 0) in that case.
        if (index != null) {
            intent.putExtra("index", index);
        }
        // setup drives create, start and resume, and visible attaches the window so that isShown
        // answers true for laid-out views.
        controller = Robolectric.buildActivity(MyFilesActivity.class, intent).setup().visible();
        activity = controller.get();
        idle();
        return activity;
    }

    protected File file(String name, int length) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters: file("a.mp4", 1000) gives a 1000-byte file, and size labels
            // in the tests are checked against it.
            out.write(new byte[length]);
        }
        return file;
    }

    protected static void idle() {
        // First runs what is already due, then advances the clock 10 ms so that short delayed
        // posts run too.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds: the real sleep lets background threads progress, and the looper
        // idling delivers what they post, giving 200 × 50 ms = 10 s of sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Checked once more after the loop, so a condition that first holds in the final round
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in 10 s");
        }
    }

    protected ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.main_view_pager);
    }

    protected RecyclerView list(int tab) {
        // Takes the page fragment at the tab index from the pager's adapter and searches its view;
        // a page with no view yet gives a NullPointerException here.
        View page = ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(tab).getView();
        return (RecyclerView) page.findViewById(R.id.recycler_view);
    }

    protected View row(int tab, int position) {
        idle();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // row must be on screen.
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the tab's rows show, top to bottom. */
    protected List<String> titles(int tab) {
        idle();
        RecyclerView list = list(tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Media rows show title and download rows show download_title; whichever title view is
            // visible is read.
            titles.add(text(row, row.findViewById(R.id.title).isShown() ? R.id.title : R.id.download_title));
        }
        return titles;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
