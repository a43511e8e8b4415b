/*
 * Handles three jobs for the browser screen from one Context: opening the parse activity with the
 * parser's current message, filling a caller-supplied container with a native ad, and reacting to
 * task events. The ad path is gated by AdManager readiness and portrait orientation, fetches
 * asynchronously, and touches the container only inside the load callback. handleTaskEvent casts
 * the Context to BrowserActivity. On new_task_added it refreshes the count and animates it; on
 * task_finish, which DownloadActions posts, it only refreshes; any other type is ignored.
 */
package com.welderio.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.welderio.R;
import com.welderio.model.TaskEvent;
import com.welderio.activity.BrowserActivity;
import com.welderio.activity.FloatParseActivity;
import com.welderio.download.AdManager;
import com.welderio.parser.ParserManager;

public class FloatHelper {

    private Context context;

    public FloatHelper(Context context) {
        this.context = context;
    }

    // 跳转到解析Activity
    public void startFloatParse() {
        // NEW_TASK is set because the Context need not be an Activity, and Android requires that
        // flag to start an activity from a non-Activity Context.
        Intent intent = new Intent(context, FloatParseActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, ParserManager.getInstance().getMessage());
        intent.putExtra("isFromFloatWindow", true);
        context.startActivity(intent);
    }

    // 加载WebView中的广告
    public void loadNativeAd(final LinearLayout nativeContainer) {
        // Nothing is fetched in landscape or while no webview ad is ready.
        if(AdManager.isWebviewAdReady() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The slot is marked shown before the fetch, so it counts as used even if loading then
            // fails.
            AdManager.markWebviewShown();
            AdManager.fetchNativeAd("webview_native", new AdManager.NativeAdListener() {
                @Override
                public void onLoaded(final NativeAd nativeAd) {
                    // A null ad or container leaves the UI untouched.
                    if (nativeAd != null && nativeContainer != null) {
                        // Inflated with attachToRoot false, so the view joins the container only
                        // once, below, after it is filled.
                        View adView = LayoutInflater.from(context).inflate(R.layout.native_webview_banner, nativeContainer, false);

                        // 设置广告的其它属性
                        ImageView coverImage = (ImageView) adView.findViewById(R.id.native_ad_cover);
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), coverImage);
                        ImageView mIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), mIcon);
                        TextView mTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                        TextView mSubtitle = (TextView) adView.findViewById(R.id.native_ad_subtitle);
                        TextView mAction = (TextView) adView.findViewById(R.id.native_ad_action);
                        mTitle.setText(nativeAd.getAdTitle());
                        mSubtitle.setText(nativeAd.getAdSubtitle());
                        mAction.setText(nativeAd.getAdCallToAction());
                        // Registers ad_main with the SDK so impressions and clicks on it are
                        // tracked.
                        nativeAd.registerViewForInteraction(adView.findViewById(R.id.ad_main));
                        LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.native_ad_choices_container);
                        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                        adChoicesContainer.addView(adChoicesView);
                        // 点击关闭
                        adView.findViewById(R.id.close_ad).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing hides the whole container rather than removing the view,
                                // then starts preloading the next webview ad.
                                nativeContainer.setVisibility(View.GONE);
                                AdManager.preloadWebviewAd(context, true);
                            }
                        });

                        // 添加视图
                        ViewParent parent = adView.getParent();
                        if (parent != null && parent instanceof LinearLayout) {
                            ((LinearLayout) (parent)).removeAllViews();
                        }
                        // Clearing first keeps a single ad view in the container across repeated
                        // loads.
                        nativeContainer.removeAllViews();
                        nativeContainer.addView(adView);
                        nativeContainer.setVisibility(View.VISIBLE);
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

    // 如果有新的下载任务，进行动画
    public void handleTaskEvent(TaskEvent event) {
        // 下载新的任务
        if(event.getType().equals("new_task_added")) {
            ((BrowserActivity) context).showDownloadCount();
            ((BrowserActivity) context).showCountViewAnimation();
        // 下载完成
        } else if(event.getType().equals("task_finish")) {
            ((BrowserActivity) context).showDownloadCount();
        }
    }
}
