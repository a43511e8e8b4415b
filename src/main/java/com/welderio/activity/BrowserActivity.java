/*
 * Runs an in-app browser screen: it reads a URL from its launching intent, normalises it, and
 * drives a WebView whose client callbacks keep the URL bar, progress bar, navigation buttons and a
 * download arrow in step with the page. URLs that MediaChecker accepts enable the arrow, which
 * after an interstitial ad opens FloatParseActivity with the text held by ParserManager. Downloads
 * started by the page go through a naming dialog to FileDownloader, then are saved with
 * DownloadDao and announced on RxBus. State shared across callbacks is the current URL in mUrl, a
 * blank-page flag pair that filters history updates, and flags set by onNewIntent that onResume
 * consumes.
 */
package com.welderio.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welderio.R;
import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.controller.FloatHelper;
import com.welderio.dao.DownloadDao;
import com.welderio.download.AdManager;
import com.welderio.download.FileDownloader;
import com.welderio.download.MediaChecker;
import com.welderio.parser.ParserManager;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Browser activity with web browsing, media detection and ads.
 */
public class BrowserActivity extends AppCompatActivity {

    @Bind(R.id.main_webview) WebView mMainWebview;
    @Bind(R.id.webview_progerss) ProgressBar mProgressBar;
    @Bind(R.id.home) ImageButton mHomeBtn;
    @Bind(R.id.nav_edit_layout) View mEditTextLayout;
    @Bind(R.id.url_edit_text) TextView mTopUrlText;
    @Bind(R.id.webview_back) ImageButton mBackBtn;
    @Bind(R.id.webview_forward) ImageButton mForwardBtn;
    @Bind(R.id.webview_refresh) ImageButton mRefreshBtn;
    @Bind(R.id.webview_share) ImageButton mShareBtn;
    @Bind(R.id.count_view) TextView mCountView;
    @Bind(R.id.extra_cmd) LinearLayout mExtraCmd;
    @Bind(R.id.error_layout) LinearLayout mErrorLayout;
    @Bind(R.id.parent_container) FrameLayout mParentContainer;
    @Bind(R.id.download_arrow) ImageButton mDownloadArrow;
    @Bind(R.id.native_container) LinearLayout mNativeContainer;

    /**
     * Built on the first call to showCountViewAnimation and reused, so repeated badge pulses do
     * not allocate new animators.
     */
    private AnimatorSet mCountAnimator;
    /**
     * Set by onNewIntent and cleared by onResume, which then rebuilds the web view for the new
     * intent's URL.
     */
    private boolean mFromNewIntent = false;
    /**
     * URL of the current page. It is rewritten by loadUrlFromIntent and by doUpdateVisitedHistory,
     * and it is what gets shared, shown in the bar and passed to EditUrlActivity.
     */
    private String mUrl = "";
    /**
     * A non-null mCustomView means fullscreen video is showing. The callback and holder are kept
     * so hideCustomView can undo exactly what showCustomView added.
     */
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private FloatHelper mFloatHelper;
    /**
     * Read from the intent extra; onResume starts a float parse once when it is true, then resets
     * it.
     */
    private boolean mFromFloatWindow = false;
    /**
     * Set to false by onReceivedError and back to true by onPageStarted, so onPageFinished only
     * hides the error layout for a load that reported no error.
     */
    private boolean mPageLoaded = true;
    /**
     * Set when history moves to about:blank. Together with mPendingUrl, which remembers the URL
     * shown before that, it decides whether the next http history update may replace mUrl.
     */
    private boolean mAboutBlank = false;
    private String mPendingUrl = "";

    /**
     * True only while the last URL that doUpdateVisitedHistory accepted passed
     * MediaChecker.isMediaUrl; the arrow click does nothing otherwise.
     */
    private boolean mDownloadable = false;
    private Subscription mDownloadSubscription;

    // ===== URL Loading =====
    private void loadUrlFromIntent() {
        mUrl = getIntent().getStringExtra("url");
        mFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
        if (mUrl != null && !mUrl.equals("")) {
            mUrl = mUrl.trim();
            if (!mUrl.toLowerCase().matches("^(http://|https://|ftp://).*")) {
                mUrl = "http://" + mUrl;
            }
        } else {
            mUrl = "about:blank";
        }
    }

    // ===== Fullscreen =====
    private void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // Only one custom view can show at a time, so a second request is declined at once through
        // its own callback and the current one stays.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        FrameLayout.LayoutParams layoutParameters
                = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFullscreenContainer = new FullscreenHolder(this);
        mFullscreenContainer.addView(view, layoutParameters);
        // The holder is added to the parent container above the web view and fills it; its touch
        // handling keeps input from reaching the page underneath.
        mParentContainer.addView(mFullscreenContainer, layoutParameters);
        mCustomView = view;
        // Passing false turns FLAG_FULLSCREEN on; hideCustomView passes true to turn it off again.
        clearFullscreenFlag(false);
        mCustomViewCallback = callback;
    }

    /** Get simplified MIME category for file organization */
    private String getMimeCategory(String mimeType) {
        // mimeType must be non-null. Only the leading type is tested, so "video/mp4" gives "video"
        // and any "application/..." type, not just packages, gives "apk".
        if (mimeType.startsWith("application")) return "apk";
        if (mimeType.startsWith("video")) return "video";
        if (mimeType.startsWith("audio")) return "audio";
        if (mimeType.startsWith("image")) return "image";
        return "unknown";
    }

    /**
     * Asks for a file name before downloading. The extension shown and passed on comes from the URL,
     * while the folder comes from the mimeType argument.
     */
    private void showDownloadDialog(final String url, final String mimeType, final long contentSize) {
        final Dialog dialog;
        View root = View.inflate(this, R.layout.directly_download_dialog, null);
        final EditText editText;
        // The extension comes from the URL, not from mimeType. It is shown upper-cased and later
        // passed to the downloader and stored on the task as its mime type.
        final String extension = AppUtils.getExtensionFromUrl(url);

        // Setup dialog content
        View cancelBtn = root.findViewById(R.id.cancel);
        TextView addBtn = (TextView) root.findViewById(R.id.add);
        addBtn.setText(getString(R.string.download).toUpperCase());
        ((TextView) root.findViewById(R.id.tv_size)).setText(
                AppUtils.formatSize(contentSize));
        ((TextView) root.findViewById(R.id.tv_mime)).setText(
                extension.toUpperCase());

        // Show category-based save path
        final String mimeCategory = getMimeCategory(mimeType);
        ((TextView) root.findViewById(R.id.tv_path)).setText(
                FileDownloader.getSavePath(BrowserActivity.this, mimeCategory));

        dialog = new Dialog(BrowserActivity.this, R.style.dialog);

        editText = (EditText) root.findViewById(R.id.file_title);
        String filename = AppUtils.getFileNameFromUrl(url);
        if (TextUtils.isEmpty(filename)) {
            editText.setText("new_file");
        } else {
            editText.setText(filename);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = ((EditText) dialog.findViewById(R.id.file_title))
                        .getText().toString().trim();
                // Strips only the last dot-suffix so the URL's extension is not doubled. For
                // example, "clip.final.mp4" becomes "clip.final" and "video" is unchanged. ".mp4"
                // becomes empty and shows the input_empty error instead of downloading.
                title = title.replaceAll("\\.[^.]*$", "");
                if (!TextUtils.isEmpty(title)) {
                    // An effectively final copy for the callback below, since title itself is
                    // reassigned above.
                    final String titleCopy = title;
                    FileDownloader.getInstance(BrowserActivity.this)
                            .startNamedDownload(BrowserActivity.this,
                                    url, null, title, extension,
                                    FileDownloader.getSavePath(BrowserActivity.this, mimeCategory),
                                    new FileDownloader.DownloadCallback() {
                                        @Override
                                        public void onFinished(String fileName, String savePath) {
                                            // Create DownloadTask model
                                            DownloadTask task = new DownloadTask();
                                            task.setUrl(url);
                                            task.setSize(contentSize);
                                            task.setMimeType(extension);
                                            task.setCategory(mimeCategory);
                                            task.setTitle(titleCopy);
                                            task.setDownloadedBytes(0L);
                                            task.setSavePath(savePath);
                                            task.setFileName(fileName);
                                            task.setDisplayName(
                                                    titleCopy);
                                            task.setStatus(2);
                                            // The id is taken from DownloadDao right before save,
                                            // so each finished download gets its own record.
                                            task.setId(DownloadDao.nextId());

                                            // Save to DB
                                            DownloadDao.save(task);

                                            // Notify UI
                                            RxBus.getInstance().post(
                                                    new TaskEvent("new_task_added", task));

                                            // Show toast
                                            String msg = getResources().getString(
                                                    R.string.download_added)
                                                    + " " + task.getDisplayName();
                                            Toast.makeText(BrowserActivity.this,
                                                    msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                    dialog.dismiss();
                } else {
                    ((EditText) dialog.findViewById(R.id.file_title))
                            .setError(getString(R.string.input_empty));
                }
            }
        });
        dialog.setContentView(root);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog width is fixed at 300 dp, converted to pixels for the current screen density.
        lp.width = AppUtils.dp2px(this, 300.0F);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    // ===== Download Arrow =====
    private void updateDownloadArrow(String url, boolean fromAddress) {
        // A media URL is also stored in ParserManager; that stored text is what the arrow click
        // later sends to FloatParseActivity.
        if (MediaChecker.isMediaUrl(url)) {
            ParserManager.getInstance().setMessage(url);
            mDownloadable = true;
            mDownloadArrow.setImageResource(R.mipmap.download_arrow_enable);
        } else {
            mDownloadable = false;
            mDownloadArrow.setImageResource(R.mipmap.download_arrow_disable);
        }
    }

    // ===== Fullscreen flag =====
    private void clearFullscreenFlag(boolean clear) {
        int flag = 0;
        if (clear) {
            flag = 0;
        } else {
            flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // The mask limits the change to the fullscreen bit, so no other window flags are touched;
        // the value is either that bit or 0.
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Also loads the page through setupWebView, so mUrl and mFloatHelper must already be set.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setupWebView loads the page and attaches the clients, so the toolbar is only ready once
        // the first load has begun.
        setupWebView();
        mEditTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BrowserActivity.this, EditUrlActivity.class)
                        .putExtra("url", mUrl));
            }
        });
    }

    private void updateUrlBar(String url) {
        if (url != null) {
            mTopUrlText.setText(url.replaceFirst("^http://|https://|ftp://", ""));
            // Starting the bar at 20 matches onProgressChanged, which adds 20 to each reported
            // value so the bar never appears empty during a load.
            mProgressBar.setProgress(20);
            mProgressBar.setVisibility(View.VISIBLE);

            // Load native ad on every URL change
            mFloatHelper.loadNativeAd(mNativeContainer);
            // Back and forward are recomputed from the web view's history each time the shown URL
            // changes.
            updateNavButtons();
        }
    }

    /**
     * Called from initToolbar on first start and again from onResume after a new intent; each call
     * reloads mUrl and re-applies settings, the JavaScript bridge and both clients.
     */
    private void setupWebView() {
        mMainWebview.loadUrl(mUrl);
        updateUrlBar(mUrl);
        WebSettings settings = mMainWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Receives the page source sent after each page load
        // (API 17 on only: below it page script can reach any Java method through the bridge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mMainWebview.addJavascriptInterface(new SourceBridge(), "local_obj");
        }

        // Any download the page starts goes to the naming dialog instead of straight to
        // FileDownloader.
        mMainWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition,
                                        String mimeType, long contentLength) {
                showDownloadDialog(url, mimeType, contentLength);
            }
        });
        // Enable video fullscreen support
        mMainWebview.setVideoFullScreen(this, true);

        mMainWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // A non-http entry that differs from mUrl never replaces it. When that entry is
                // about:blank, the blank flag is set and the URL shown before it is remembered.
                if (!url.startsWith("http") && !mUrl.equals(url)) {
                    if (url.startsWith("about:blank")) {
                        mAboutBlank = true;
                        mPendingUrl = mUrl;
                    }
                } else if (!(mAboutBlank && (mPendingUrl.startsWith("https://www.aol.com")
                        || url.startsWith("https://googleads.g.doubleclick")))) {
                    mAboutBlank = false;
                    mPendingUrl = "";
                    // Runs before mUrl is overwritten so the second argument compares the new URL
                    // with the previous one.
                    updateDownloadArrow(url, !mUrl.equals(url));
                    mUrl = url;
                    updateUrlBar(mUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mPageLoaded) {
                    mErrorLayout.setVisibility(View.GONE);
                }
                mExtraCmd.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Sends the whole document's HTML, wrapped in head tags, to
                    // SourceBridge.showSource after each load. Below API 17 the bridge is never
                    // registered, so the older window.local_obj form finds no object there.
                    view.loadUrl("javascript:local_obj.showSource('<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                } else {
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mPageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                mErrorLayout.setVisibility(View.VISIBLE);
                mPageLoaded = false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never continue past a certificate error
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = true;

                // Returning true for these schemes keeps the web view from loading them. If no
                // installed app accepts the intent the exception is only logged.
                if (url != null && url.startsWith("mailto:") ||
                        url.startsWith("geo:") || url.startsWith("tel:") ||
                        url.startsWith("sms:")) {

                    // Handed to another app. When no app handles the scheme the link is not
                    // followed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    ret = true;

                } else if (url.startsWith("http") || mUrl.equals(url)) {
                    mAboutBlank = false;
                    mPendingUrl = "";
                    updateUrlBar(url);
                    // Defers to the base client's decision for normal web links, after the URL bar
                    // already shows the new address.
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }
        });
        mMainWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // An empty full-size frame is returned so video loading shows nothing over the
                // player.
                FrameLayout frameLayout = new FrameLayout(BrowserActivity.this);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Example: a reported 50 sets the bar to 70. From 100 upward the bar is hidden,
                // and updateUrlBar or a refresh shows it again.
                if (newProgress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setProgress(newProgress + 20);
                }
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                showCustomView(view, customViewCallback);
            }

        });
    }

    public void showCountViewAnimation() {
        // The pulse runs only while the badge is visible; showDownloadCount is what makes it
        // visible.
        if (mCountView != null) {
            if (mCountView.isShown()) {
                if (mCountAnimator == null) {
                    mCountAnimator = new AnimatorSet();
                    ObjectAnimator countViewScaleX =
                            ObjectAnimator.ofFloat(mCountView, "scaleX", 0.6f, 1.2f, 1.0f);
                    ObjectAnimator countViewScaleY =
                            ObjectAnimator.ofFloat(mCountView, "scaleY", 0.6f, 1.2f, 1.0f);
                    mCountAnimator.setDuration(1000);
                    mCountAnimator.setInterpolator(new LinearInterpolator());
                    mCountAnimator.play(countViewScaleX).with(countViewScaleY);
                }
                mCountAnimator.start();
            }
        }
    }

    private void hideCustomView() {
        if (mCustomView == null) {
            return;
        } else {
            // Undoes showCustomView in reverse: clear the fullscreen bit, remove the holder, drop
            // the references, then tell the page through the stored callback that the view is
            // gone.
            clearFullscreenFlag(true);
            mParentContainer.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mMainWebview.setVisibility(View.VISIBLE);
        }

    }

    private void updateNavButtons() {
        if (mMainWebview.canGoBack()) {
            mBackBtn.setEnabled(true);
        } else {
            mBackBtn.setEnabled(false);
        }
        if (mMainWebview.canGoForward()) {
            mForwardBtn.setEnabled(true);
        } else {
            mForwardBtn.setEnabled(false);
        }
    }

    private void closeBrowser() {
        // Stops the current load and clears the displayed content before finishing, so nothing
        // keeps loading while the activity closes.
        mMainWebview.stopLoading();
        mMainWebview.clearView();
        finish();
    }

    // ===== Lifecycle =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Must precede every use of the bound fields below. mFloatHelper and mUrl must both be set
        // before initToolbar, because its first updateUrlBar call loads an ad and the page.
        ButterKnife.bind(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        mFloatHelper = new FloatHelper(this);
        loadUrlFromIntent();
        initToolbar();

        // Forward task events to the float helper
        mDownloadSubscription = RxBus.getInstance().ofType(TaskEvent.class)
                .subscribe(new Action1<TaskEvent>() {
                    @Override
                    public void call(TaskEvent e) {
                        // Events arrive for every TaskEvent posted on the bus, including the
                        // new_task_added event from the download dialog.
                        if (mFloatHelper != null) {
                            mFloatHelper.handleTaskEvent(e);
                        }
                    }
                });

        // Show the current download count
        showDownloadCount();

        // Load native ad on startup
        mFloatHelper.loadNativeAd(mNativeContainer);

        // Download arrow click
        mDownloadArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only media URLs do anything. The interstitial's listener opens the parse screen
                // whatever event type it reports, and FLAG_ACTIVITY_NEW_TASK launches that screen
                // in a new task.
                if (mDownloadable) {
                    AdManager.showInterstitialAd(BrowserActivity.this, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int type) {
                            // Open FloatParseActivity with the parser's current text
                            Intent intent = new Intent(
                                    BrowserActivity.this, FloatParseActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    ParserManager.getInstance().getMessage());
                            intent.putExtra("isFromFloatWindow", true);
                            startActivity(intent);
                        }
                    });
                }
            }
        });

        // A second interstitial request, separate from the one tied to the arrow, made once per
        // onCreate.
        AdManager.showInterstitialAd(this);
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before unbind, because unbind sets mMainWebview to null.
        if (mMainWebview != null) {
            mMainWebview.removeAllViews();
            mMainWebview.destroy();
        }
        ButterKnife.unbind(this);
        // Unsubscribing stops bus events from reaching mFloatHelper after the activity is gone.
        if (mDownloadSubscription != null && !mDownloadSubscription.isUnsubscribed()) {
            mDownloadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event is handled, and it is consumed. Held-key repeats go to the
        // default handling. Order matters: leave fullscreen first, then step back in history, and
        // close the browser only when there is no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (mCustomView != null) {
                hideCustomView();
            } else if (mMainWebview.canGoBack()) {
                mMainWebview.goBack();
            } else {
                closeBrowser();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mFromNewIntent = true;
        this.setIntent(intent);
        // Only the fields change here; onResume sees mFromNewIntent and calls setupWebView to load
        // the new mUrl.
        loadUrlFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFromNewIntent) {
            mFromNewIntent = false;
            setupWebView();
        }
        // mFromFloatWindow is set from the intent by loadUrlFromIntent, so the float parse starts
        // once per intent that asked for it.
        if (mFromFloatWindow) {
            mFromFloatWindow = false;
            mFloatHelper.startFloatParse();
        }
    }

    // ===== Toolbar buttons =====
    public void onToolbarAction(View view) {
        // Dispatches on the clicked view's id; any other id is ignored.
        switch (view.getId()) {
            case R.id.home:
                closeBrowser();
                break;
            case R.id.download_btn:
                startActivity(new Intent(this, MyFilesActivity.class));
                break;
        }
    }

    // ===== Web navigation buttons =====
    public void onWebCommand(View view) {
        switch (view.getId()) {
            case R.id.webview_back:
                // Both checks are needed: the enabled state comes from the last updateNavButtons,
                // while canGoBack reflects the history now.
                if (mBackBtn.isEnabled()) {
                    if (mMainWebview.canGoBack()) {
                        mMainWebview.goBack();
                    }
                }
                break;
            case R.id.webview_forward:
                if (mForwardBtn.isEnabled()) {
                    if (mMainWebview.canGoForward()) {
                        mMainWebview.goForward();
                    }
                }
                break;
            case R.id.webview_refresh:
                // Shows the bar at 20 at once, like updateUrlBar, because reload does not go
                // through that method.
                mProgressBar.setProgress(20);
                mProgressBar.setVisibility(View.VISIBLE);
                mMainWebview.reload();
                break;
            case R.id.webview_share:
                AppUtils.share(this, mUrl);
                break;
        }
    }

    /** Update the download count badge */
    public void showDownloadCount() {
        // A positive count is shown as plain text, for example 3 shows "3". When it drops to 0, a
        // visible badge first shrinks to its centre over 600 ms and is then hidden; a badge
        // already off screen is hidden at once.
        long count = DownloadDao.countUnfinished();
        if (count > 0) {
            mCountView.setText(count + "");
            mCountView.setVisibility(View.VISIBLE);
        } else {
            if (mCountView.isShown()) {
                ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(600);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCountView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mCountView.startAnimation(animation);
            } else {
                mCountView.setVisibility(View.GONE);
            }
        }
    }

    // ===== Inner Classes =====
    public class SourceBridge {
        /**
         * The page script from onPageFinished calls this under the name local_obj; without the
         * annotation the method would not be reachable from script on API 17 and later.
         */
        @JavascriptInterface
        public void showSource(String html) {
            // Page source is currently ignored
        }
    }

    /**
     * Holds fullscreen video on a black background.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Returning true consumes every touch on the holder so it never passes to the page
            // underneath.
            return true;
        }
    }
}
