/*
 * Shows Facebook and AdMob interstitial ads and preloads Facebook native ads, each kept under a
 * placement name. A lazily created singleton holds the interstitial objects, load and show
 * timestamps and the minimum interval between shows. The static show methods first store the
 * listener and Context, then pick a network. When both networks are ready they take turns, by the
 * parity of a show counter. Native ads live in a static map whose slot for a placement holds null,
 * a loaded NativeAd, or one NativeAdListener waiting for the next load to finish.
 */
package com.welderio.download;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;

public class AdManager {
    /**
     * Created by getInstance on first use; every static entry point works through it.
     */
    private static AdManager instance = null;

    /**
     * Count of interstitials shown. When both networks are ready, an even count picks Facebook and
     * an odd count picks AdMob; reset() sets it back to 0.
     */
    private static int showCount = 0;

    /**
     * onAdFinished sends 10000 when a shown interstitial is dismissed. onAdFailed sends 10001 when
     * a showInterstitial call shows nothing.
     */
    public interface AdEventListener {
        //eventCode: 10000 广告播放完毕 10001 广告播放失败
        void onEvent(int eventCode);
    }

    private boolean enabled = true;         // 是否允许显示广告
    /**
     * Kept as text and parsed on every showInterstitial call. Only its initial value and
     * setInterval write it, and setInterval writes it from an int.
     */
    private String intervalSeconds = "30";  // 广告最小显示间隔，单位为秒数
    private Context context;
    private InterstitialAd fbInterstitial = null;    // facebook广告对象
    private com.google.android.gms.ads.InterstitialAd admobInterstitial = null; // admob广告对象
    private String admobUnitId;             // admob广告id
    private String facebookUnitId;          // facebook广告id
    private AdEventListener adListener = null;    // 事件回调，外部可监听该回调来等待广告播放结束

    /**
     * Unlike the load times below, this value is in seconds (currentTimeMillis / 1000), to match
     * the interval check in showInterstitial.
     */
    private long lastShownTime = 0;         // 上次广告播放的结束时间
    /**
     * In milliseconds. preloadAds reloads interstitials once this is more than 3,600,000 ms (one
     * hour) old.
     */
    private long lastInterstitialLoadTime = 0;        // 上次预加载插屏广告的时间
    private long lastNativeLoadTime = 0;        // 上次预加载facebook原生广告的时间
    private long lastWebviewLoadTime = 0;       // 上次预加载浏览器原生广告的时间
    private long lastWebviewTime = 0;           // 上次浏览器弹出的时间

    /**
     * Both flags are recomputed at the start of each showInterstitial call and decide which
     * network may show.
     */
    private boolean admobLoaded = false;    // admob广告在播放时是否拉取成功
    private boolean fbLoaded = false;       // facebook广告在播放时是否拉取成功

    /**
     * Synchronized, so concurrent first calls still create one instance; a new instance is reset
     * before it is returned.
     */
    private static synchronized AdManager getInstance() {
        // 单例
        if (instance == null) {
            instance = new AdManager();
            instance.reset();
        }
        return instance;
    }

    /**
     * Also replaces the static native-ad maps, which drops any cached ad or waiting listener.
     */
    private void reset() {
        lastInterstitialLoadTime = 0;
        lastShownTime = 0;
        lastNativeLoadTime = 0;
        lastWebviewLoadTime = 0;
        lastWebviewTime = 0;
        showCount = 0;
        cache = new HashMap<>();
        extraCache = new HashMap<>();
    }

    /**
     * Stores the Context and settings, then forces every kind of ad to preload at once.
     */
    private void setup(Context app, boolean isEnabled, int interval) {
        context = app;
        enabled = isEnabled;
        setInterval(interval);

        preloadAds(app, true);
    }

    /**
     * 设置广告最小显示间隔
     *
     * @param seconds 单位为秒数
     */
    private void setInterval(int seconds) {
        // For example, 30 becomes "30".
        intervalSeconds = "" + seconds;
    }

    public static void showInterstitialAd(Context app) {
        showInterstitialAd(app, null);
    }

    /**
     * The listener replaces any earlier one. Passing null means no event is sent for this attempt.
     */
    public static void showInterstitialAd(final Context app, AdEventListener listener) {
        getInstance().setListener(app, listener);
        getInstance().showInterstitial();
    }

    /**
     * Enables ads with a 30-second minimum interval and forces all preloads.
     */
    public static void initDefault(Context app) {
        getInstance().setup(app, true, 30);
    }

    private void setListener(Context app, AdEventListener listener) {
        context = app;
        adListener = listener;
    }

    /**
     * Builds a fresh ad object for each non-null id and starts its load, dropping the earlier
     * object; a null id leaves that network's object untouched. preloadAds passes null for AdMob,
     * so only Facebook loads from there.
     */
    private void setAdIds(Context app, String admobId, String fbId) {
        context = app;
        admobUnitId = admobId;
        facebookUnitId = fbId;

        if (facebookUnitId != null) {
            loadFacebookInterstitial();
        }
        if (admobUnitId != null) {
            loadAdmobInterstitial();
        }
    }

    /**
     * The end time is recorded when the ad is dismissed, so the next show waits the full interval
     * measured from that moment.
     */
    private void onAdFinished() {
        lastShownTime = System.currentTimeMillis() / 1000;
        // 广告播放完毕，回调
        if (adListener != null) {
            adListener.onEvent(10000);
        }
    }

    private void onAdFailed() {
        // 广告播放失败，回调
        if (adListener != null) {
            adListener.onEvent(10001);
        }
    }

    /**
     * Creates a new Facebook interstitial for the stored id, wires its callbacks and starts
     * loading it, recording the load time in milliseconds.
     */
    private void loadFacebookInterstitial() {
        if (facebookUnitId != null) {
            fbInterstitial = new InterstitialAd(context, facebookUnitId);
            fbInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Reloads the same object before reporting, so a fresh ad is already loading
                    // while the listener reacts.
                    fbInterstitial.loadAd();
                    onAdFinished();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("applog", "facebook Interstitial ad failed: " + adError.getErrorCode() + " : " + adError.getErrorMessage());
                    // Dropping the failed object makes the next showInterstitial build and load a
                    // new one.
                    fbInterstitial = null;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.e("applog", "facebook Interstitial ad loaded!");
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            fbInterstitial.loadAd();
            lastInterstitialLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates a new AdMob interstitial, wires its callbacks and sends a load request.
     */
    private void loadAdmobInterstitial() {
        if (admobUnitId != null) {
            admobInterstitial = null;

            admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
            admobInterstitial.setAdUnitId(admobUnitId);
            admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                public void onAdLoaded() {
                }

                public void onAdFailedToLoad(int errorCode) {
                    Log.e("applog", "admob failed to load: " + errorCode);
                    // As for Facebook, a null object makes the next showInterstitial start a new
                    // load.
                    admobInterstitial = null;
                }

                public void onAdOpened() {
                }

                public void onAdLeftApplication() {

                }

                public void onAdClosed() {
                    // A new object and request are built on every close, so the next show has a
                    // fresh ad waiting.
                    loadAdmobInterstitial();
                    onAdFinished();
                }
            });

            admobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            lastInterstitialLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Checks which network is ready, starting a load for any network whose object is missing. An
     * ad started here is not loaded yet, so it cannot show on this call. Example: showCount 3 and
     * both ready gives 3 % 2 = 1, so AdMob shows and the count becomes 4; the next call with both
     * ready shows Facebook.
     */
    private void showInterstitial() {
        admobLoaded = false;
        fbLoaded = false;

        // 准备播放
        if (facebookUnitId != null) {
            if (fbInterstitial != null) {
                if (fbInterstitial.isAdLoaded()) {
                    fbLoaded = true;
                }
            } else {
                loadFacebookInterstitial();
            }
        }

        if (admobUnitId != null) {
            if (admobInterstitial != null) {
                if (admobInterstitial.isLoaded()) {
                    admobLoaded = true;
                }
            } else {
                loadAdmobInterstitial();
            }
        }

        // Example: last shown at 1000 s, now 1020 s, interval 30 gives 20 < 30, so the attempt
        // fails with 10001. The first call passes because lastShownTime starts at 0.
        if (System.currentTimeMillis() / 1000 - lastShownTime >= Integer.parseInt(intervalSeconds)) {
            // 已经超过最小播放间隔，允许播放新广告
            if (fbLoaded && (showCount % 2 == 0 || !admobLoaded)) {
                // Facebook广告可播放，且轮到Facebook或Admob未加载好，则播放Facebook
                showCount++;
                fbInterstitial.show();
            } else if (admobLoaded) {
                // Admob广告可播放
                showCount++;
                admobInterstitial.show();
            } else {
                // 都不可播放了
                onAdFailed();
            }
        } else {
            onAdFailed();
        }
    }

    ///////////////////// Native Ads ////////////////////////
    public interface NativeAdListener {
        /**
         * requestNativeAd passes only the NativeAd it created itself.
         */
        void onLoaded(NativeAd ad);

        void onClicked(Ad ad);

        void onFailed(Ad ad, AdError adError);
    }

    /**
     * Per placement, holds null, a loaded NativeAd, or the NativeAdListener waiting for one; the
     * instanceof checks tell these apart.
     */
    private static HashMap<String, Object> cache = new HashMap<>();
    private static HashMap<String, Object> extraCache = new HashMap<>();

    /**
     * Starts a fresh load for a placement and routes the result through the cache. On success a
     * waiting listener gets the ad first, then the ad takes the slot. On failure only a waiting
     * listener hears of it, and the slot keeps what it held.
     */
    public static void loadNativeAd(final Context app,
                                    final String placement,
                                    final String adId) {
        // 预取广告
        if (!(cache.get(placement) instanceof NativeAdListener)) {
            // A cached older ad is dropped here, so hasNativeAd reports false until the new load
            // succeeds.
            cache.put(placement, null);
        }
        // The slot is emptied first (a listener waiting there stays), so a listener queued by
        // fetchNativeAd before or during the load receives the ad when it arrives.
        requestNativeAd(app, placement, adId, new NativeAdListener() {
            public void onFailed(Ad ad, AdError adError) {
                // 回调等待中的监听者
                Object preloadCache = cache.get(placement);
                if (preloadCache instanceof NativeAdListener) {
                    ((NativeAdListener) preloadCache).onFailed(ad, adError);
                }
            }

            public void onClicked(Ad ad) {
            }

            public void onLoaded(NativeAd ad) {
                // 已经预加载
                // 回调等待中的监听者
                Object preloadCache = cache.get(placement);
                // Once the listener has its ad it is replaced by that ad, so later fetchNativeAd
                // calls get the same ad at once.
                if (preloadCache != null && preloadCache instanceof NativeAdListener) {
                    ((NativeAdListener) preloadCache).onLoaded(ad);
                    cache.put(placement, ad);
                } else {
                    // replace self
                    cache.put(placement, ad);
                }
            }
        });
    }

    /**
     * Builds a new Facebook NativeAd for the id, forwards its error, load and click callbacks to
     * the listener, and starts loading it.
     */
    public static void requestNativeAd(final Context app,
                                       final String placement,
                                       final String adId,
                                       final NativeAdListener listener) {
        final NativeAd nativeAd = new NativeAd(app, adId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("applog", placement + " : onError facebook : " + adError.getErrorMessage() + " : " + adError.getErrorCode());
                listener.onFailed(ad, adError);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only a load callback for this request's own ad object is passed on.
                if (ad == nativeAd) {
                    Log.e("applog", placement + " : onLoaded facebook");
                    listener.onLoaded(nativeAd);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e("applog", placement + " : onClick facebook");
                listener.onClicked(ad);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd();
    }

    /**
     * Without force, interstitials reload after one hour (3,600,000 ms) and the four native
     * placements after 30 minutes (1,800,000 ms). Example: last native load at t, called at t + 20
     * min, so the native ads are skipped.
     */
    public static void preloadAds(Context app, boolean force) {
        if (force || (System.currentTimeMillis() - getInstance().lastInterstitialLoadTime > 1000 * 60 * 60)) {
            getInstance().setAdIds(app, null, "FB_PLACEMENT_ID_INTERSTITIAL");
            getInstance().lastInterstitialLoadTime = System.currentTimeMillis();
        }

        if (force || (System.currentTimeMillis() - getInstance().lastNativeLoadTime > 1000 * 60 * 30)) {
            // These four placements share one timer; the webview placement has its own.
            loadNativeAd(app, "home_native", "FB_PLACEMENT_ID_HOME_NATIVE");
            loadNativeAd(app, "download_native", "FB_PLACEMENT_ID_DOWNLOAD_NATIVE");
            loadNativeAd(app, "myfiles_native", "FB_PLACEMENT_ID_MYFILES_NATIVE");
            loadNativeAd(app, "exit_native", "FB_PLACEMENT_ID_EXIT_NATIVE");
            getInstance().lastNativeLoadTime = System.currentTimeMillis();
        }

        preloadWebviewAd(app, force);
    }

    /**
     * True only when the slot holds a loaded NativeAd, not a waiting listener or null.
     */
    public static boolean hasNativeAd(String placement) {
        Object cacheAd = cache.get(placement);
        if (cacheAd != null && cacheAd instanceof NativeAd) {
            return true;
        }

        return false;
    }

    /**
     * The ad stays in the slot, so repeated calls return the same object until the next load
     * replaces it.
     */
    public static NativeAd getNativeAd(String placement) {
        // 获取已预加载的广告
        Object cacheAd = cache.get(placement);
        if (cacheAd != null && cacheAd instanceof NativeAd) {
            return (NativeAd) cacheAd;
        }

        return null;
    }

    /**
     * Answers at once if an ad is cached. Otherwise only one listener waits per placement, and a
     * later call replaces an earlier one; it hears of the ad or of the load's failure.
     */
    public static void fetchNativeAd(String placement, NativeAdListener listener) {
        // 获取已预加载的广告
        Object cacheAd = cache.get(placement);
        if (cacheAd != null && cacheAd instanceof NativeAd) {
            // 已经预加载
            listener.onLoaded((NativeAd) cacheAd);
        } else {
            // If no load is running for this placement, the listener waits until the next
            // loadNativeAd for it ends.
            cache.put(placement, listener);
        }
    }

    // webview专用
    public static void preloadWebviewAd(Context app, boolean force) {
        if (force || (System.currentTimeMillis() - getInstance().lastWebviewLoadTime > 1000 * 60 * 30)) {
            loadNativeAd(app, "webview_native", "FB_PLACEMENT_ID_WEBVIEW_NATIVE");
            getInstance().lastWebviewLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Stays false for 30,000 ms after markWebviewShown. Example: shown at t and asked at t + 10 s
     * gives false even with an ad cached. lastWebviewTime starts at 0, so the first check depends
     * only on the cache.
     */
    public static boolean isWebviewAdReady() {
        if (System.currentTimeMillis() - getInstance().lastWebviewTime < 1000 * 30) {
            // 刚弹出过，至少30s后才能弹出
            return false;
        }

        return hasNativeAd("webview_native");
    }

    /**
     * Starts the cooldown only; the cached ad is not removed, so it reads as ready again after 30
     * seconds.
     */
    public static void markWebviewShown() {
        getInstance().lastWebviewTime = System.currentTimeMillis();
    }
}
