/*
 * Wires six views of the my-files layout into the activity's fields. bind looks each one up by
 * resource id in the given source and casts it to the field's type. unbind clears the same six
 * fields.
 */
package com.welderio.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.welderio.R;

public class MyFilesActivity$$ViewBinder<T extends MyFilesActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with an exception that quotes the description string when an id is
   * missing from the source, so every one of these six views must exist in the layout. castView
   * then converts the view to the declared field type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_view_pager, "field 'mMainViewPager'");
    target.mMainViewPager = finder.castView(view, R.id.main_view_pager, "field 'mMainViewPager'");
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.video_music_menu, "field 'mVideoMusicMenu'");
    target.mVideoMusicMenu = finder.castView(view, R.id.video_music_menu, "field 'mVideoMusicMenu'");
    view = finder.findRequiredView(source, R.id.top_bar_normal, "field 'mTopbarNormal'");
    target.mTopbarNormal = finder.castView(view, R.id.top_bar_normal, "field 'mTopbarNormal'");
    view = finder.findRequiredView(source, R.id.top_bar_pressed, "field 'mTopbarPressed'");
    target.mTopbarPressed = finder.castView(view, R.id.top_bar_pressed, "field 'mTopbarPressed'");
    view = finder.findRequiredView(source, R.id.native_container, "field 'mNativeContainer'");
    target.mNativeContainer = finder.castView(view, R.id.native_container, "field 'mNativeContainer'");
  }

  /**
   * Nulling the fields lets the activity's null checks on these views, such as the native ad
   * container, tell that the screen is gone.
   */
  @Override public void unbind(T target) {
    target.mMainViewPager = null;
    target.mTabLayout = null;
    target.mVideoMusicMenu = null;
    target.mTopbarNormal = null;
    target.mTopbarPressed = null;
    target.mNativeContainer = null;
  }
}
