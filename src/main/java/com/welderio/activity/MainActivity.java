/*
 * Runs the home screen: a three-column grid of site shortcuts whose full-width header holds a
 * native ad, a navigation drawer, a badge counting unfinished downloads, and an exit dialog.
 * Downloads run in a loop. onCreate restarts observation of unfinished tasks. Each completion is
 * reset in DownloadDao and posted on RxBus as "task_finish". The RxBus subscription made in
 * setupListeners routes it back to handlerMessageEvent, which files the result in the video or
 * music store, and the same handler reacts to new tasks and deletions. Order in onCreate matters:
 * views are bound before the grid is built, and the grid must exist before the header ad container
 * can be filled.
 */
package com.welderio.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.welderio.R;
import com.welderio.model.DownloadTask;
import com.welderio.model.MusicItem;
import com.welderio.model.SiteItem;
import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;
import com.welderio.adapter.SpeedDialAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.callback.OnItemClickListener;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.HomeDao;
import com.welderio.dao.MusicDao;
import com.welderio.dao.VideoDao;
import com.welderio.download.AdManager;
import com.welderio.download.FileDownloader;
import com.welderio.download.MediaFileHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import zlc.season.rxdownload.entity.DownloadEvent;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both fields are filled by the generated ViewBinder in onCreate and set to null in onDestroy,
     * so they are usable only between those calls.
     */
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.count_view)
    TextView mCountView;

    /**
     * RxBus listener for TaskEvent, created in setupListeners and released in onDestroy.
     */
    private Subscription subscription;
    /**
     * One subscription per observed download. startDownload appends to it, and
     * subscribeDownloadStatus replaces it with a new list, so startDownload needs that call to
     * have run first.
     */
    private ArrayList<Subscription> subscriptions;

    /**
     * The header view's native_container, assigned in setupRecyclerView and filled later by
     * initNative if an ad loads.
     */
    private LinearLayout nativeAdContainer;
    private SpeedDialAdapter websiteAdapter;

    /**
     * setupRecyclerView must run first because it assigns nativeAdContainer; otherwise initNative
     * would receive null and never add the ad.
     */
    private void initViews() {
        setupRecyclerView();
        initNative(nativeAdContainer);
    }

    /**
     * Observes one download through FileDownloader and keeps the subscription so
     * unSubscribeDownloadStatus can release it. Only the completion flag is acted on; every other
     * event is ignored.
     */
    private void startDownload(final String url, String audioUrl) {
        subscriptions.add(FileDownloader.getInstance(this).observeDownload(url, audioUrl, new Action1<DownloadEvent>() {
            @Override
            public void call(DownloadEvent downloadStatus) {
                handleStatus(downloadStatus);
            }

            private void handleStatus(DownloadEvent downloadStatus) {
                // 9995: download completed
                if (downloadStatus.getFlag() == 9995) {
                    // The status is reset before the lookup, so the task posted as "task_finish"
                    // is read after the reset. findByUrl may yield null, and handlerMessageEvent
                    // skips null data.
                    DownloadDao.resetStatus(url);
                    RxBus.getInstance().post(new TaskEvent("task_finish", DownloadDao.findByUrl(url)));
                }
            }
        }));
    }

    private void setupListeners() {
        findViewById(R.id.nav_edit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, EditUrlActivity.class));
            }
        });
        // Every TaskEvent on the bus goes to handlerMessageEvent, including the "task_finish"
        // events this activity posts itself from startDownload.
        subscription = RxBus.getInstance()
                .ofType(TaskEvent.class)
                .subscribe(new Action1<TaskEvent>() {
                    @Override
                    public void call(TaskEvent event) {
                        handlerMessageEvent(event);
                    }
                });
    }

    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setAutoMeasureEnabled(true);
        // The grid has three columns. Position 0, the header, spans all three and every other item
        // takes one cell, so sites appear three per row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        websiteAdapter = new SpeedDialAdapter(this, 0, getHomeWebItems());
        websiteAdapter.setSiteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onWebsiteListItemClick(websiteAdapter.getSite(position));
            }
        });
        mRecyclerView.setAdapter(websiteAdapter);
        // Inflated without a parent. The adapter holds it as its header, and its native_container
        // is kept so initNative can add the ad later.
        View headerView = LayoutInflater.from(this).inflate(R.layout.website_list_header, null, false);
        nativeAdContainer = (LinearLayout) headerView.findViewById(R.id.native_container);
        websiteAdapter.setHeaderView(headerView);
    }

    /**
     * Without a loaded "exit_native" ad the app goes straight to the background. Otherwise a
     * dialog shows the ad, and only its exit button moves the task back. Neither path finishes the
     * activity.
     */
    private void showExitDialog() {
        final NativeAd ad = AdManager.getNativeAd("exit_native");
        if (ad == null) {
            moveTaskToBack(true);
        } else {
            View view = View.inflate(this, R.layout.native_exit_dialog, null);
            ImageView coverImage = (ImageView) view.findViewById(R.id.native_ad_cover);
            NativeAd.downloadAndDisplayImage(ad.getAdCoverImage(), coverImage);
            TextView cta = (TextView) view.findViewById(R.id.native_ad_action);
            cta.setText(ad.getAdCallToAction());

            ImageView icon = (ImageView) view.findViewById(R.id.native_ad_icon);
            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);

            TextView adTitle = (TextView) view.findViewById(R.id.native_ad_title);
            adTitle.setText(ad.getAdTitle());
            TextView adSubtitle = (TextView) view.findViewById(R.id.native_ad_subtitle);
            adSubtitle.setText(ad.getAdSubtitle());

            LinearLayout choicesContainer = (LinearLayout) view.findViewById(R.id.native_ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(this, ad, true);
            choicesContainer.addView(adChoicesView);
            // Registers the whole dialog view with the ad SDK, so taps anywhere on it count as ad
            // interaction.
            ad.registerViewForInteraction(view);

            final Dialog dialog = new Dialog(this, R.style.ad_dialog);
            view.findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MainActivity.this.moveTaskToBack(true);
                }
            });
            dialog.setContentView(view);
            Window dialogWindow = dialog.getWindow();
            WindowManager windowManager = this.getWindowManager();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is the screen width less 40dp. For example, if dp2px gives 120px and the
            // display is 1080px wide, lp.width becomes 960px.
            int minDis = AppUtils.dp2px(this, 40.0f); //40dp
            lp.width = windowManager.getDefaultDisplay().getWidth() - minDis;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    }

    /**
     * Prepends an empty SiteItem, so the list is one longer than HomeDao's result and the real
     * sites start at index 1. Index 0 is the position the grid makes full width for the header.
     */
    public List<SiteItem> getHomeWebItems() {
        List<SiteItem> list = HomeDao.listAtHome();
        // insert at begin
        list.add(0, new SiteItem());
        return list;
    }

    /**
     * Dispatches on the event's type string. Unknown types match no case and do nothing.
     */
    public void handlerMessageEvent(TaskEvent event) {
        switch (event.getType()) {
            case "new_task_added":
                showDownloadCount();
                // Only a DownloadTask payload starts observation; the badge is refreshed either
                // way.
                if (event.getData() != null && event.getData() instanceof DownloadTask) {
                    DownloadTask task = (DownloadTask) event.getData();
                    startDownload(task.getUrl(), task.getAudioUrl());
                }
                break;
            case "task_finish":
                showDownloadCount();
                if (event.getData() != null) {
                    // Every step after the cast shares one try block. A wrong payload type or any
                    // failing step skips the remaining steps, including the media store insert and
                    // the "added_meida_success" event, and the error is only printed.
                    try {
                        DownloadTask task = (DownloadTask) event.getData();
                        if ("video".equals(task.getMediaType())) {
                            VideoDao.save(VideoDao.fromDownload(task));
                            AppUtils.putBoolean(this, "video_list_need_update", true);
                        } else if ("audio".equals(task.getMediaType())) {
                            MusicDao.save(MusicDao.fromDownload(task));
                            AppUtils.putBoolean(this, "music_list_need_update", true);
                        }
                        // Runs for every media type, not only video and audio, so a file of any
                        // other type still reaches the media store without a DAO record.
                        MediaFileHelper.addToMediaStore(this, task.getSavePath(), task.getMimeType());
                        RxBus.getInstance().post(new TaskEvent("added_meida_success", null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "download_deleted":
                if (event.getData() != null) {
                    // For video or audio, the media store entry is removed by the task's media id,
                    // the DAO row by save path, and the matching list flagged stale. Other media
                    // types pass through with no change, and the badge is not refreshed here.
                    try {
                        DownloadTask task = (DownloadTask) event.getData();
                        if ("video".equals(task.getMediaType())) {
                            MediaFileHelper.removeVideoFromMediaStore(this, (int) task.getMediaId());
                            VideoDao.deleteByPath(task.getSavePath());
                            AppUtils.putBoolean(this, "video_list_need_update", true);
                        } else if ("audio".equals(task.getMediaType())) {
                            MediaFileHelper.removeAudioFromMediaStore(this, (int) task.getMediaId());
                            MusicDao.deleteByPath(task.getSavePath());
                            AppUtils.putBoolean(this, "music_list_need_update", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "video_deleted":
                if (event.getData() != null) {
                    try {
                        // Deleting a video or a music file deletes the download record by path and
                        // marks the download list stale. A wrong data type throws
                        // ClassCastException, which is caught below.
                        String pathname = ((VideoItem) event.getData()).getPath();
                        DownloadDao.deleteByPath(pathname);
                        AppUtils.putBoolean(this, "download_list_need_update", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "music_deleted":
                if (event.getData() != null) {
                    try {
                        // Same handling as "video_deleted", except the payload must be a
                        // MusicItem.
                        String pathname = ((MusicItem) event.getData()).getPath();
                        DownloadDao.deleteByPath(pathname);
                        AppUtils.putBoolean(this, "download_list_need_update", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 展示原生广告
     */
    public void initNative(final LinearLayout nativeContainer) {
        // Loads asynchronously. The click and failure callbacks do nothing, so after a failure the
        // header keeps an empty container.
        AdManager.fetchNativeAd("home_native", new AdManager.NativeAdListener() {
            @Override
            public void onClicked(Ad ad) {
            }

            @Override
            public void onFailed(Ad ad, AdError adError) {
            }

            @Override
            public void onLoaded(NativeAd ad) {
                // The container is passed only for layout parameters while inflating. The finished
                // ad view is added at the end, after its images, texts and choices view are set.
                if (ad != null && nativeContainer != null) {
                    View adView = LayoutInflater.from(MainActivity.this)
                            .inflate(R.layout.native_middle_banner, nativeContainer, false);
                    ImageView coverImage = (ImageView) adView.findViewById(R.id.native_ad_cover);
                    NativeAd.downloadAndDisplayImage(ad.getAdCoverImage(), coverImage);
                    ImageView icon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                    NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
                    TextView adTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                    adTitle.setText(ad.getAdTitle());
                    TextView adSubtitle = (TextView) adView.findViewById(R.id.native_ad_subtitle);
                    adSubtitle.setText(ad.getAdSubtitle());
                    TextView cta = (TextView) adView.findViewById(R.id.native_ad_action);
                    cta.setText(ad.getAdCallToAction());
                    ad.registerViewForInteraction(adView);
                    LinearLayout choicesContainer = (LinearLayout) adView.findViewById(R.id.native_ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(MainActivity.this, ad, true);
                    choicesContainer.addView(adChoicesView);
                    nativeContainer.addView(adView);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it go to the exit
        // dialog.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must precede initViews, which uses mRecyclerView, and showDownloadCount, which uses
        // mCountView.
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        initViews();
        setupListeners();
        showDownloadCount();
        // Runs last. It also creates the subscriptions list that startDownload appends to.
        subscribeDownloadStatus();
    }

    @Override
    protected void onDestroy() {
        // Views are unbound first. Then the bus listener and every download observer are
        // unsubscribed so their callbacks stop.
        ButterKnife.unbind(this);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        unSubscribeDownloadStatus();
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Music opens MyFilesActivity with index 2, video with index 1, and downloads with no
        // index extra. Exit finishes this activity, unlike back, which only moves the task away.
        // The drawer is closed for every item, and returning true marks the item as handled.
        if (id == R.id.nav_music) {
            startActivity(new Intent(this, MyFilesActivity.class).putExtra("index", 2));
        } else if (id == R.id.nav_video) {
            startActivity(new Intent(this, MyFilesActivity.class).putExtra("index", 1));
        } else if (id == R.id.nav_download) {
            startActivity(new Intent(this, MyFilesActivity.class));
        } else if (id == R.id.nav_rate) {
            AppUtils.openMarket(this, getPackageName());
        } else if (id == R.id.nav_exit) {
            finish();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics session calls are paired: onPause here and onResume below.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Ads are requested again every time the screen resumes.
        AdManager.preloadAds(this, false);
    }

    public void onToolbarAction(View view) {
        // Handles the home and download buttons by view id; any other id is ignored.
        switch (view.getId()) {
            case R.id.home:
                // The drawer call runs only when AdManager invokes onEvent, not on the click
                // itself; eventCode is not used.
                AdManager.showInterstitialAd(this, new AdManager.AdEventListener() {
                    @Override
                    public void onEvent(int eventCode) {
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                    }
                });
                break;
            case R.id.download_btn:
                // Opens the same screen as the drawer's download item.
                startActivity(new Intent(this, MyFilesActivity.class));
                break;
        }
    }

    public void onWebsiteListItemClick(SiteItem site) {
        // Chooses by action type: 1000 opens a site, 1001 and 1002 only log, and any other type is
        // ignored.
        switch (site.getActionType()) {
            case 1000: {
                // goto website
                if (site.getId() == 10007) {
                    startActivity(new Intent(this, InstagramHelpActivity.class));
                } else {
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("url", site.getUrl());
                    startActivity(intent);
                }
                break;
            }
            case 1001: {
                Log.e("wxm", "action_market");
                break;
            }
            case 1002: {
                Log.e("wxm", "action_ad");
                break;
            }
        }
    }

    /**
     * Shows the number of unfinished downloads on the badge, hiding it when there are none.
     */
    public void showDownloadCount() {
        // Counted from the database on each call, so the badge follows the current number of
        // unfinished tasks; a count of 3 shows "3".
        long count = DownloadDao.countUnfinished();
        if (count > 0) {
            mCountView.setText("" + count);
            mCountView.setVisibility(View.VISIBLE);
        } else {
            // A visible badge shrinks to nothing around its centre over 600 ms and only then
            // becomes GONE. A badge that is not shown is hidden at once, with no animation.
            if (mCountView.isShown()) {
                Animation disappearAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                disappearAnimation.setDuration(600);
                disappearAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        mCountView.setVisibility(View.GONE);
                    }
                });
                mCountView.startAnimation(disappearAnimation);
            } else {
                mCountView.setVisibility(View.GONE);
            }
        }
    }

    public void subscribeDownloadStatus() {
        // Creates a fresh list, then resumes observing each unfinished task whose status is not 0.
        // Tasks with status 0 are left unobserved.
        subscriptions = new ArrayList<>();
        List<DownloadTask> list = DownloadDao.listUnfinished();
        for (DownloadTask task : list) {
            if (task.getStatus() != 0) {
                startDownload(task.getUrl(), task.getAudioUrl());
            }
        }
    }

    public void unSubscribeDownloadStatus() {
        // Unsubscribes every stored observer and skips null entries; the list itself is kept.
        if (subscriptions != null) {
            for (Subscription sub : subscriptions) {
                if (sub != null) {
                    sub.unsubscribe();
                }
            }
        }
    }
}
