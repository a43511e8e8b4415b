/*
 * Connects the eight view fields of VideoListAdapter.ViewHolder to the views with matching ids
 * inside a row, and clears them again. bind looks up each id under source with findRequiredView,
 * which fails with the quoted field name when the view is missing, and then casts the view to the
 * field's type. unbind sets every field back to null.
 */
package com.welderio.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.welderio.R;

/**
 * ButterKnife.bind in ViewHolder finds this class by its name, so the name must follow
 * ViewHolder's nested class name.
 */
public class VideoListAdapter$ViewHolder$$ViewBinder<T extends VideoListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        // The third argument only names the field in the error raised when the view is missing.
        view = finder.findRequiredView(source, R.id.thumbnail, "field 'imgThumbnail'");
        target.imgThumbnail = finder.castView(view, R.id.thumbnail, "field 'imgThumbnail'");
        view = finder.findRequiredView(source, R.id.duration, "field 'txDuration'");
        target.txDuration = finder.castView(view, R.id.duration, "field 'txDuration'");
        view = finder.findRequiredView(source, R.id.title, "field 'txTitle'");
        target.txTitle = finder.castView(view, R.id.title, "field 'txTitle'");
        view = finder.findRequiredView(source, R.id.size, "field 'txSize'");
        target.txSize = finder.castView(view, R.id.size, "field 'txSize'");
        view = finder.findRequiredView(source, R.id.item_share_btn, "field 'shareBtn'");
        target.shareBtn = finder.castView(view, R.id.item_share_btn, "field 'shareBtn'");
        view = finder.findRequiredView(source, R.id.play_btn, "field 'playBtn'");
        target.playBtn = finder.castView(view, R.id.play_btn, "field 'playBtn'");
        view = finder.findRequiredView(source, R.id.checkbox, "field 'cbSelectBox'");
        target.cbSelectBox = finder.castView(view, R.id.checkbox, "field 'cbSelectBox'");
        view = finder.findRequiredView(source, R.id.cmd_area, "field 'cmdArea'");
        target.cmdArea = finder.castView(view, R.id.cmd_area, "field 'cmdArea'");
    }

    @Override
    public void unbind(T target)
    {
        target.imgThumbnail = null;
        target.txDuration = null;
        target.txTitle = null;
        target.txSize = null;
        target.shareBtn = null;
        target.playBtn = null;
        target.cbSelectBox = null;
        target.cmdArea = null;
    }
}
