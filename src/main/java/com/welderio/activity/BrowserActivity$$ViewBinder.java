/*
 * Connects BrowserActivity's fifteen view fields to the views in its layout. bind looks up each id
 * on the given source and stores the view, cast to the field's type, on the target. unbind sets
 * the same fields back to null. BrowserActivity calls ButterKnife.bind in onCreate before it
 * touches any field, and ButterKnife.unbind in onDestroy, so the fields hold views only between
 * those two calls.
 */
package com.welderio.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.welderio.R;

public class BrowserActivity$$ViewBinder<T extends com.welderio.activity.BrowserActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call throws when its id is absent from source, and the quoted field
   * description goes into the error message. A layout missing any of these ids therefore fails
   * here instead of leaving a null field. castView then converts the found View to the field's
   * declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_webview, "field 'mMainWebview'");
    target.mMainWebview = finder.castView(view, R.id.main_webview, "field 'mMainWebview'");
    view = finder.findRequiredView(source, R.id.webview_progerss, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.webview_progerss, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.home, "field 'mHomeBtn'");
    target.mHomeBtn = finder.castView(view, R.id.home, "field 'mHomeBtn'");
    view = finder.findRequiredView(source, R.id.nav_edit_layout, "field 'mEditTextLayout'");
    // mEditTextLayout is declared as a plain View, so the found view is stored without going
    // through castView.
    target.mEditTextLayout = view;
    view = finder.findRequiredView(source, R.id.url_edit_text, "field 'mTopUrlText'");
    target.mTopUrlText = finder.castView(view, R.id.url_edit_text, "field 'mTopUrlText'");
    view = finder.findRequiredView(source, R.id.webview_back, "field 'mBackBtn'");
    target.mBackBtn = finder.castView(view, R.id.webview_back, "field 'mBackBtn'");
    view = finder.findRequiredView(source, R.id.webview_forward, "field 'mForwardBtn'");
    target.mForwardBtn = finder.castView(view, R.id.webview_forward, "field 'mForwardBtn'");
    view = finder.findRequiredView(source, R.id.webview_refresh, "field 'mRefreshBtn'");
    target.mRefreshBtn = finder.castView(view, R.id.webview_refresh, "field 'mRefreshBtn'");
    view = finder.findRequiredView(source, R.id.webview_share, "field 'mShareBtn'");
    target.mShareBtn = finder.castView(view, R.id.webview_share, "field 'mShareBtn'");
    view = finder.findRequiredView(source, R.id.count_view, "field 'mCountView'");
    target.mCountView = finder.castView(view, R.id.count_view, "field 'mCountView'");
    view = finder.findRequiredView(source, R.id.extra_cmd, "field 'mExtraCmd'");
    target.mExtraCmd = finder.castView(view, R.id.extra_cmd, "field 'mExtraCmd'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
    view = finder.findRequiredView(source, R.id.parent_container, "field 'mParentContainer'");
    target.mParentContainer = finder.castView(view, R.id.parent_container, "field 'mParentContainer'");
    view = finder.findRequiredView(source, R.id.download_arrow, "field 'mDownloadArrow'");
    target.mDownloadArrow = finder.castView(view, R.id.download_arrow, "field 'mDownloadArrow'");
    view = finder.findRequiredView(source, R.id.native_container, "field 'mNativeContainer'");
    target.mNativeContainer = finder.castView(view, R.id.native_container, "field 'mNativeContainer'");
  }

  /**
   * Clears every field that bind set, so code running after this must not assume the views are
   * still there. BrowserActivity.onDestroy destroys the web view before calling unbind for exactly
   * this reason.
   */
  @Override public void unbind(T target) {
    target.mMainWebview = null;
    target.mProgressBar = null;
    target.mHomeBtn = null;
    target.mEditTextLayout = null;
    target.mTopUrlText = null;
    target.mBackBtn = null;
    target.mForwardBtn = null;
    target.mRefreshBtn = null;
    target.mShareBtn = null;
    target.mCountView = null;
    target.mExtraCmd = null;
    target.mErrorLayout = null;
    target.mParentContainer = null;
    target.mDownloadArrow = null;
    target.mNativeContainer = null;
  }
}
