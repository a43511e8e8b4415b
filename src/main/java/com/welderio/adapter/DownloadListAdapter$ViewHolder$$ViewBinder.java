/*
 * Connects a DownloadListAdapter row holder to its layout. bind looks up each of twelve views by
 * id under the source view, casts it to the declared field type and stores it on the target
 * holder. unbind sets those same fields back to null. The string passed with each lookup names the
 * field, so a layout missing one of these ids fails with a message that points to the field.
 */
package com.welderio.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.welderio.R;

public class DownloadListAdapter$ViewHolder$$ViewBinder<T extends com.welderio.adapter.DownloadListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every field follows the same two steps: findRequiredView finds the view by id in source, then
   * castView converts it to the field's type. A field added to ViewHolder needs a matching pair
   * here and a null assignment in unbind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'imgThumbnail'");
    target.imgThumbnail = finder.castView(view, R.id.thumbnail, "field 'imgThumbnail'");
    view = finder.findRequiredView(source, R.id.duration, "field 'txDuration'");
    target.txDuration = finder.castView(view, R.id.duration, "field 'txDuration'");
    view = finder.findRequiredView(source, R.id.detail_content, "field 'detailContent'");
    target.detailContent = finder.castView(view, R.id.detail_content, "field 'detailContent'");
    view = finder.findRequiredView(source, R.id.download_content, "field 'downloadContent'");
    target.downloadContent = finder.castView(view, R.id.download_content, "field 'downloadContent'");
    view = finder.findRequiredView(source, R.id.speed, "field 'txSpeed'");
    target.txSpeed = finder.castView(view, R.id.speed, "field 'txSpeed'");
    view = finder.findRequiredView(source, R.id.percent, "field 'txPercent'");
    target.txPercent = finder.castView(view, R.id.percent, "field 'txPercent'");
    view = finder.findRequiredView(source, R.id.delete_btn, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.delete_btn, "field 'deleteBtn'");
    view = finder.findRequiredView(source, R.id.download_btn, "field 'downloadBtn'");
    target.downloadBtn = finder.castView(view, R.id.download_btn, "field 'downloadBtn'");
    view = finder.findRequiredView(source, R.id.item_share_btn, "field 'shareBtn'");
    target.shareBtn = finder.castView(view, R.id.item_share_btn, "field 'shareBtn'");
    view = finder.findRequiredView(source, R.id.play_btn, "field 'playBtn'");
    target.playBtn = finder.castView(view, R.id.play_btn, "field 'playBtn'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'cbSelectBox'");
    target.cbSelectBox = finder.castView(view, R.id.checkbox, "field 'cbSelectBox'");
    view = finder.findRequiredView(source, R.id.progress_tip, "field 'progressTip'");
    target.progressTip = finder.castView(view, R.id.progress_tip, "field 'progressTip'");
  }

  /**
   * Clears exactly the fields that bind set, in the same order, so the holder stops referring to
   * the row's views.
   */
  @Override public void unbind(T target) {
    target.imgThumbnail = null;
    target.txDuration = null;
    target.detailContent = null;
    target.downloadContent = null;
    target.txSpeed = null;
    target.txPercent = null;
    target.deleteBtn = null;
    target.downloadBtn = null;
    target.shareBtn = null;
    target.playBtn = null;
    target.cbSelectBox = null;
    target.progressTip = null;
  }
}
