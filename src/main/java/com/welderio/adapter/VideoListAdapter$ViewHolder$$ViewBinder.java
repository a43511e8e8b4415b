package com.welderio.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welderio.R;

/**
 * Binds each ViewHolder field to its view by id. findRequiredView fails for a missing id, and the
 * string names the field in that error; castView checks the view type.
 */
public class VideoListAdapter$ViewHolder$$ViewBinder<T extends VideoListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        view = (View) finder.findRequiredView(source, R.id.thumbnail, "field 'imgThumbnail'");
        target.imgThumbnail = (ImageView) finder.castView(view, R.id.thumbnail, "field 'imgThumbnail'");
        view = (View) finder.findRequiredView(source, R.id.duration, "field 'txDuration'");
        target.txDuration = (TextView) finder.castView(view, R.id.duration, "field 'txDuration'");
        view = (View) finder.findRequiredView(source, R.id.title, "field 'txTitle'");
        target.txTitle = (TextView) finder.castView(view, R.id.title, "field 'txTitle'");
        view = (View) finder.findRequiredView(source, R.id.size, "field 'txSize'");
        target.txSize = (TextView) finder.castView(view, R.id.size, "field 'txSize'");
        view = (View) finder.findRequiredView(source, R.id.item_share_btn, "field 'shareBtn'");
        target.shareBtn = (ImageView) finder.castView(view, R.id.item_share_btn, "field 'shareBtn'");
        view = (View) finder.findRequiredView(source, R.id.play_btn, "field 'playBtn'");
        target.playBtn = (ImageView) finder.castView(view, R.id.play_btn, "field 'playBtn'");
        view = (View) finder.findRequiredView(source, R.id.checkbox, "field 'cbSelectBox'");
        target.cbSelectBox = (CheckBox) finder.castView(view, R.id.checkbox, "field 'cbSelectBox'");
        view = (View) finder.findRequiredView(source, R.id.cmd_area, "field 'cmdArea'");
        target.cmdArea = (LinearLayout) finder.castView(view, R.id.cmd_area, "field 'cmdArea'");
    }

    /**
     * Nulls every bound field so the holder no longer keeps the views.
     */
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
