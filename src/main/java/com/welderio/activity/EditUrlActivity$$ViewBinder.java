/*
 * Wires the views of an EditUrlActivity layout into that activity's nine view fields and clears
 * them again on unbind. `bind` runs once per screen, after the content view is set. `unbind`
 * resets the same nine fields to null, and the activity's layout listener checks for that.
 */
package com.welderio.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.welderio.R;

public class EditUrlActivity$$ViewBinder<T extends EditUrlActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * For each field, findRequiredView looks the id up in source and fails with the quoted field
   * name if it is absent. castView then converts the found view to the field's declared type, so a
   * wrong widget type in the layout fails here.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.url_edit_text, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.url_edit_text, "field 'mEditText'");
    view = finder.findRequiredView(source, R.id.clear_btn, "field 'mClearBtn'");
    target.mClearBtn = finder.castView(view, R.id.clear_btn, "field 'mClearBtn'");
    view = finder.findRequiredView(source, R.id.speed_dial_bar, "field 'mSpeedDialBar'");
    target.mSpeedDialBar = finder.castView(view, R.id.speed_dial_bar, "field 'mSpeedDialBar'");
    view = finder.findRequiredView(source, R.id.history_bar, "field 'mHistoryBar'");
    target.mHistoryBar = finder.castView(view, R.id.history_bar, "field 'mHistoryBar'");
    view = finder.findRequiredView(source, R.id.speed_bar_head, "field 'mSpeedDialHead'");
    target.mSpeedDialHead = finder.castView(view, R.id.speed_bar_head, "field 'mSpeedDialHead'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mSpeedDialView'");
    target.mSpeedDialView = finder.castView(view, R.id.recycler_view, "field 'mSpeedDialView'");
    view = finder.findRequiredView(source, R.id.flow_layout, "field 'mFlowLayout'");
    target.mFlowLayout = finder.castView(view, R.id.flow_layout, "field 'mFlowLayout'");
    view = finder.findRequiredView(source, R.id.clipboard_area, "field 'mClipboardArea'");
    target.mClipboardArea = finder.castView(view, R.id.clipboard_area, "field 'mClipboardArea'");
    view = finder.findRequiredView(source, R.id.clipboard_text, "field 'mClipboardText'");
    target.mClipboardText = finder.castView(view, R.id.clipboard_text, "field 'mClipboardText'");
  }

  /**
   * Nulls exactly the fields that bind filled, so the target no longer holds references to its
   * views once the screen is torn down.
   */
  @Override public void unbind(T target) {
    target.mEditText = null;
    target.mClearBtn = null;
    target.mSpeedDialBar = null;
    target.mHistoryBar = null;
    target.mSpeedDialHead = null;
    target.mSpeedDialView = null;
    target.mFlowLayout = null;
    target.mClipboardArea = null;
    target.mClipboardText = null;
  }
}
