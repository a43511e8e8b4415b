/*
 * Runs a screen with three tabs (downloads, video, music), each a fragment handled only through
 * the FileListTab interface. currentIndex is the selected tab: it starts from the "index" intent
 * extra, the page-change listener keeps it current, and toolbar actions, the delete dialog and
 * event-bus reloads all use it to pick the target fragment. The top bar has a normal mode and a
 * selection mode, which changeTopbarMode swaps. Back presses and tab changes leave selection mode.
 * The screen also shows an interstitial ad on create, a native ad banner, and a refresh bottom
 * sheet that is reused between refreshes.
 */
package com.welderio.activity;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.welderio.R;
import com.welderio.model.TaskEvent;
import com.welderio.adapter.TitledFragmentAdapter;
import com.welderio.bus.RxBus;
import com.welderio.callback.FileListTab;
import com.welderio.callback.ReadyCallback;
import com.welderio.download.AdManager;
import com.welderio.fragment.DownloadListFragment;
import com.welderio.fragment.MusicListFragment;
import com.welderio.fragment.VideoListFragment;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;

public class MyFilesActivity extends AppCompatActivity {
    @Bind(R.id.main_view_pager) ViewPager mMainViewPager;
    @Bind(R.id.tab_layout) TabLayout mTabLayout;
    @Bind(R.id.video_music_menu) LinearLayout mVideoMusicMenu;
    @Bind(R.id.top_bar_normal) RelativeLayout mTopbarNormal;
    @Bind(R.id.top_bar_pressed) RelativeLayout mTopbarPressed;
    @Bind(R.id.native_container) LinearLayout mNativeContainer;
    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;
    /**
     * Index into both fragments and titles, so it runs 0 to 2: 0 is downloads, 1 video, 2 music.
     */
    private int currentIndex = 0;
    private Subscription subscription;
    /**
     * Created lazily on the first refresh, then shown and hidden rather than rebuilt.
     */
    private BottomSheetDialog refreshDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfiles);
        // Has to run before initViews, which reads the bound views.
        ButterKnife.bind(this);
        // Falls back to the downloads tab when the extra is absent.
        currentIndex = getIntent().getIntExtra("index", 0);
        initViews();
        subscribeToEvents();
        AdManager.showInterstitialAd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        if (subscription != null) {
            // Stops bus events from reaching the fragments after the screen is destroyed.
            subscription.unsubscribe();
        }
        // The refresh sheet is only hidden between uses; its window goes with the screen.
        if (refreshDialog != null) {
            refreshDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the video and music tabs reload on resume. For example, a screen opened with index
        // 2 reloads the music list every time it comes back to the front.
        if (currentIndex != 0) {
            refreshCurrent();
        }
    }

    @Override
    public void onBackPressed() {
        // Selection mode means the pressed bar is visible and the normal bar is not. Back then
        // leaves selection mode instead of closing the screen.
        if (!mTopbarNormal.isShown() && mTopbarPressed.isShown()) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        setupViewPager();
        mTabLayout.setLayoutTransition(new LayoutTransition());
        mTabLayout.setupWithViewPager(mMainViewPager);
        // When the requested item is already current (index 0), the pager reports no page change,
        // so the menu is set explicitly on the next line.
        mMainViewPager.setCurrentItem(currentIndex);
        updateMenuVisibility(currentIndex);
        setupNativeAd();
    }

    /**
     * Each action goes to the current tab's fragment cast to FileListTab, so every fragment
     * in the pager must implement it.
     */
    public void onToolbarAction(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.rank_btn:
                ((FileListTab) fragments.get(currentIndex)).toggleSort();
                break;
            case R.id.refresh_btn:
                // The sheet is shown before the rescan starts, so onReady finds it visible and
                // can show the toast.
                showRefreshingBottomSheet();
                ((FileListTab) fragments.get(currentIndex)).rescan(new ReadyCallback() {
                    @Override
                    public void onReady() {
                        // The toast appears only if the sheet is still visible when the rescan
                        // reports ready. The sheet is hidden in either case.
                        if (refreshDialog != null) {
                            if (refreshDialog.isShowing()) {
                                Toast.makeText(MyFilesActivity.this, R.string.updated, Toast.LENGTH_SHORT).show();
                            }
                        }
                        hideRefreshingBottomSheet();
                    }
                });
                break;
            case R.id.cancel_btn:
                exitSelectionMode();
                break;
            case R.id.delete_btn:
                confirmDelete();
                break;
        }
    }

    public void showRefreshingBottomSheet() {
        // The sheet is built once. Later calls only show the same instance again.
        if (refreshDialog == null) {
            refreshDialog = new BottomSheetDialog(this);
            View refreshDialogView = LayoutInflater.from(this).inflate(R.layout.float_parsing_dialog, null);
            TextView textView = (TextView) refreshDialogView.findViewById(R.id.loading_text);
            textView.setText(R.string.refresh_waiting);
            refreshDialog.setContentView(refreshDialogView);
            // setContentView wraps the content in the sheet container, so the parent view is the
            // one that carries the bottom-sheet behaviour. Expanding it shows the whole loading
            // view.
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) refreshDialogView.getParent());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        refreshDialog.show();
    }

    public void hideRefreshingBottomSheet() {
        if (refreshDialog != null) {
            refreshDialog.hide();
        }
    }

    private void subscribeToEvents() {
        // Kept in a field so onDestroy can unsubscribe. Only TaskEvents whose type matches this
        // exact string reload the current tab; other types are ignored.
        subscription = RxBus.getInstance()
                .ofType(TaskEvent.class)
                .subscribe(new Action1<TaskEvent>() {
                    @Override
                    public void call(TaskEvent updateEvent) {
                        if (("added_meida_success").equals(updateEvent.getType())) {
                            reloadCurrent();
                        }
                    }
                });
    }

    private void setupViewPager() {
        // titles and fragments are parallel lists, so pager position i shows fragments.get(i)
        // under titles.get(i). The order fixes what each currentIndex value means.
        titles = new ArrayList<>();
        titles.add(getString(R.string.download_tab));
        titles.add(getString(R.string.video_tab));
        titles.add(getString(R.string.music_tab));
        fragments = new ArrayList<>();
        fragments.add(new DownloadListFragment());
        fragments.add(new VideoListFragment());
        fragments.add(new MusicListFragment());
        mMainViewPager.setAdapter(new TitledFragmentAdapter(getSupportFragmentManager(), fragments, titles));
        mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This runs before currentIndex changes, so exitSelectionMode clears the selection
                // on the tab being left, not on the new one.
                if (mTopbarPressed.isShown()) {
                    exitSelectionMode();
                }
                currentIndex = position;
                refreshCurrent();
                updateMenuVisibility(position);
            }
        });
    }

    private void updateMenuVisibility(int position) {
        // The video/music menu is hidden only on the downloads tab.
        if (position == 0) {
            mVideoMusicMenu.setVisibility(View.GONE);
        } else {
            mVideoMusicMenu.setVisibility(View.VISIBLE);
        }
    }

    private void reloadCurrent() {
        ((FileListTab) fragments.get(currentIndex)).reloadIfNeeded();
    }

    private void refreshCurrent() {
        ((FileListTab) fragments.get(currentIndex)).reloadIfNeeded();
    }

    private void exitSelectionMode() {
        // Mode 0 restores the normal bar before the fragment drops its selection.
        changeTopbarMode(0);
        ((FileListTab) fragments.get(currentIndex)).exitSelectionMode();
    }

    private void confirmDelete() {
        // Zero or less gives a toast and ends selection mode without a dialog.
        int count = ((FileListTab) fragments.get(currentIndex)).getSelectedCount();
        if (count > 0) {
            // The second argument is true only on the downloads tab, and only that tab shows the
            // checkbox in the dialog.
            showDeleteDialog(count, currentIndex == 0);
        } else {
            Toast.makeText(this, R.string.no_file_deleted, Toast.LENGTH_SHORT).show();
            exitSelectionMode();
        }
    }

    public void changeTopbarMode(int mode) {
        // Mode 1 shows the selection bar. Any other value, for example 0, shows the normal bar.
        if (mode == 1) {
            mTopbarNormal.setVisibility(View.GONE);
            mTopbarPressed.setVisibility(View.VISIBLE);
        } else {
            mTopbarNormal.setVisibility(View.VISIBLE);
            mTopbarPressed.setVisibility(View.GONE);
        }
    }

    private void showDeleteDialog(final int count, boolean isDownloadTab) {
        View view = View.inflate(this, R.layout.delete_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.delete_file);
        if (isDownloadTab) {
            view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.checkbox).setVisibility(View.GONE);
        }
        // Created before the click listeners are set so both can capture it for dismissal.
        final Dialog dialog = new Dialog(MyFilesActivity.this, R.style.dialog);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden checkbox counts as checked
                boolean deleteFiles = dialog.findViewById(R.id.checkbox).isShown() ? ((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked() : true;
                ((FileListTab) fragments.get(currentIndex)).deleteSelected(deleteFiles);
                // count is the selection size taken when the dialog opened. With three items the
                // toast reads "3 " followed by the items_deleted text.
                Toast.makeText(MyFilesActivity.this, count + " " + getResources().getString(R.string.items_deleted), Toast.LENGTH_SHORT).show();
                // After deleting, the top bar goes back to normal mode and the dialog closes.
                exitSelectionMode();
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    private void setupNativeAd() {
        AdManager.fetchNativeAd("myfiles_native", new AdManager.NativeAdListener() {
            @Override
            public void onLoaded(NativeAd ad) {
                // A null ad leaves the container empty.
                if (ad == null) {
                    return;
                }
                // The field is null once unbind has run, so an ad that loads after the screen is
                // destroyed is dropped.
                if (mNativeContainer != null) {
                    LayoutInflater inflater = LayoutInflater.from(MyFilesActivity.this);
                    // Passing false takes layout parameters from the container without attaching
                    // the view. It is added only after every field is filled in.
                    View adView = inflater.inflate(R.layout.native_ad_banner, mNativeContainer, false);
                    NativeAd.downloadAndDisplayImage(ad.getAdIcon(), (ImageView) adView.findViewById(R.id.native_ad_icon));
                    TextView title = (TextView) adView.findViewById(R.id.native_ad_title);
                    title.setText(ad.getAdTitle());
                    TextView subTitle = (TextView) adView.findViewById(R.id.native_ad_subtitle);
                    subTitle.setText(ad.getAdSubtitle());
                    TextView callToAction = (TextView) adView.findViewById(R.id.native_ad_action);
                    callToAction.setText(ad.getAdCallToAction());
                    // Lets the ad library handle taps on the inflated banner.
                    ad.registerViewForInteraction(adView);
                    LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.native_ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(MyFilesActivity.this, ad, true);
                    adChoicesContainer.addView(adChoicesView);
                    mNativeContainer.addView(adView);
                }
            }

            @Override
            public void onFailed(Ad ad, AdError adError) {

            }

            @Override
            public void onClicked(Ad ad) {

            }
        });
    }
}
