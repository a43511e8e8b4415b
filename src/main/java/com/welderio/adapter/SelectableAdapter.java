/*
 * Feeds a ListView of download candidates. Rows whose item type is "spliter" are headers that
 * label the audio, video or image group below them. Other rows show format, resolution and size,
 * and whether DownloadDao already holds the task. getView binds each row through a
 * SelectItemHolder kept in the row's tag and writes the row position into the tag of its main
 * area. Tapping that area toggles the position in selectedPositions, swaps the check icon and
 * passes the whole set to the SelectionListener. Only rows that DownloadDao does not report as
 * existing get the tap handler, so stored tasks cannot be selected by tapping.
 */
package com.welderio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welderio.R;
import com.welderio.model.DownloadTask;
import com.welderio.bus.AppUtils;
import com.welderio.dao.DownloadDao;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectableAdapter extends BaseAdapter {
    /**
     * The list passed in is used directly and read on every getCount and getView call, so after
     * changing it the caller must call notifyDataSetChanged.
     */
    private ArrayList<DownloadTask> items;
    private Context context;
    /**
     * Holds the row positions the user has picked. getView reads it to redraw each check icon, so
     * a selection survives row recycling.
     */
    private HashSet<Integer> selectedPositions = new HashSet<>();
    private SelectionListener selectionListener;

    public SelectableAdapter(Context context, ArrayList<DownloadTask> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is at or past its
     * end; getItem relies on this.
     */
    public DownloadTask getItemAt(int position) {
        if ((items != null) && (position < items.size()))
            return items.get(position);
        return null;
    }

    public HashSet<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the position that getView writes on mainContent, which is the only view
            // this listener is attached to.
            int position = (Integer) (view.getTag());
            int selected;

            // A second tap on the same row undoes the first: selected becomes 0 and the position
            // leaves the set.
            if (!selectedPositions.contains(position)) {
                selected = 1;
                selectedPositions.add(position);
            } else {
                selected = 0;
                selectedPositions.remove(position);
            }

            // The check icon is looked up under the tapped area and changed only if it is found
            // there. This updates just this row's icon without rebinding the list.
            View btn = view.findViewById(R.id.select_btn);
            if (btn != null && (btn instanceof ImageView)) {
                ImageView selectBtn = (ImageView) btn;
                selectBtn.setImageResource((selected == 1 ? R.mipmap.item_selected : R.mipmap.item_unselected));
            }

            if (selectionListener != null) {
                // The listener receives the adapter's own set, the same object that
                // getSelectedPositions returns.
                selectionListener.onSelectionChanged(selectedPositions);
            }
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectItemHolder holder;
        // Only a new row is inflated and has its views looked up. A recycled row reuses the holder
        // from its tag, so every branch below must reset any view state that the previous item may
        // have left.
        if (convertView == null) {
            holder = new SelectItemHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.select_item, null);
            holder.spliterContent = (LinearLayout) convertView.findViewById(R.id.spliter_content);
            holder.mainContent = (RelativeLayout) convertView.findViewById(R.id.main_content);
            holder.contentText = (TextView) convertView.findViewById(R.id.content);
            holder.sizeText = (TextView) convertView.findViewById(R.id.size);
            holder.existIcon = (ImageView) convertView.findViewById(R.id.exist_icon);
            holder.selectBtn = (ImageView) convertView.findViewById(R.id.select_btn);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.addedTip = (TextView) convertView.findViewById(R.id.added_tip);
            convertView.setTag(holder);
        } else {
            holder = (SelectItemHolder) convertView.getTag();
        }
        final DownloadTask item = items.get(position);

        // Written on every bind because recycled rows move to new positions; selectClickListener
        // reads it back.
        holder.mainContent.setTag(position);

        // Section header row
        if ("spliter".equals(item.getItemType())) {
            // Header and item content share one layout, and the unused half is set to GONE.
            holder.spliterContent.setVisibility(View.VISIBLE);
            holder.mainContent.setVisibility(View.GONE);

            // The media type of a header row picks its label and icon: audio, video or image.
            if (item.getMediaType().equals("audio")) {
                ((TextView) holder.spliterContent.findViewById(R.id.type_spliter)).setText(R.string.music);
                ((ImageView) holder.spliterContent.findViewById(R.id.spliter_icon)).setImageResource(R.mipmap.music_title);
            } else if (item.getMediaType().equals("video")) {
                ((TextView) holder.spliterContent.findViewById(R.id.type_spliter)).setText(R.string.video);
                ((ImageView) holder.spliterContent.findViewById(R.id.spliter_icon)).setImageResource(R.mipmap.video_title);
            } else if (item.getMediaType().equals("image")) {
                ((TextView) holder.spliterContent.findViewById(R.id.type_spliter)).setText(R.string.image);
                ((ImageView) holder.spliterContent.findViewById(R.id.spliter_icon)).setImageResource(R.mipmap.image_title);
            }
        } else {
            holder.spliterContent.setVisibility(View.GONE);
            holder.mainContent.setVisibility(View.VISIBLE);

            // A video 1080 high in MP4 gives "1080P  (MP4) HD", and one 480 high gives "480P
            // (MP4)". 720 is the lowest height marked HD. With no height, only the format is
            // shown.
            if ("video".equals(item.getType())) {
                if (item.getHeight() > 0) {
                    holder.contentText.setText(item.getHeight() + "P" + "  (" + item.getFormat().toUpperCase() + ")" + (item.getHeight() >= 720 ? " HD" : ""));
                } else {
                    holder.contentText.setText(item.getFormat().toUpperCase());
                }
            } else if ("image".equals(item.getType()) && (item.getWidth() > 0) && (item.getHeight() > 0)) {
                // A 640 by 480 PNG reads "PNG (640x480)". An image that lacks either size falls
                // through to the format alone.
                String tip = String.format(" (%sx%s)", item.getWidth(), item.getHeight());
                holder.contentText.setText(item.getFormat().toUpperCase() + tip);
            } else {
                holder.contentText.setText(item.getFormat().toUpperCase());
            }

            // There are three cases. A size of 0 or more with a URL not ending in .m3u8 is
            // formatted. A size of -1, or a playlist URL, leaves the text empty. Anything below -1
            // shows "...".
            if (item.getSize() >= -1) {
                holder.sizeText.setVisibility(View.VISIBLE);
                if ((item.getSize() >= 0) && ((item.getUrl() != null) && !item.getUrl().endsWith(".m3u8"))) {
                    holder.sizeText.setText(AppUtils.formatSize(item.getSize()));
                } else {
                    holder.sizeText.setText("");
                }
            } else {
                holder.sizeText.setText("...");
            }

            // Stored tasks show a tip instead of the size and check icon. Their click handler is
            // cleared so a recycled row cannot keep one from a selectable item.
            boolean exists = DownloadDao.isExisting(item, true);
            if (!exists) {
                holder.existIcon.setVisibility(View.INVISIBLE);
                holder.addedTip.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.selectBtn.setVisibility(View.VISIBLE);
                // The icon is redrawn from selectedPositions because the recycled view may still
                // show the state of another position.
                if (selectedPositions.contains(position)) {
                    holder.selectBtn.setImageResource(R.mipmap.item_selected);
                } else {
                    holder.selectBtn.setImageResource(R.mipmap.item_unselected);
                }

                holder.mainContent.setOnClickListener(selectClickListener);
            } else {
                holder.addedTip.setVisibility(View.VISIBLE);
                holder.sizeText.setVisibility(View.GONE);
                holder.selectBtn.setVisibility(View.GONE);
                // An unfinished stored task shows the exists tip and icon; a finished one shows
                // the added tip with the icon hidden.
                if (DownloadDao.hasUnfinished(item)) {
                    holder.existIcon.setVisibility(View.VISIBLE);
                    holder.addedTip.setText(R.string.exists);
                } else {
                    holder.existIcon.setVisibility(View.INVISIBLE);
                    holder.addedTip.setText(R.string.added);
                }

                holder.mainContent.setOnClickListener(null);
            }

            if ("image".equals(item.getType())) {
                // The default picture is set first so a recycled row does not keep the previous
                // item's image while the new one loads.
                holder.thumbnail.setImageResource(R.mipmap.img_default);
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Load thumbnails automatically only on WiFi, otherwise on tap
                if (AppUtils.getNetworkType(context).equals("WiFi")) {
                    Glide.with(context).load(item.getUrl()).placeholder(R.mipmap.img_default).error(R.mipmap.img_default).into((holder.thumbnail));
                } else {
                    // The URL is stored in the tag so the tap handler loads whatever URL this row
                    // holds at the moment it is tapped.
                    holder.thumbnail.setTag(item.getUrl());
                    holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Glide.with(context).load((String) (view.getTag())).placeholder(R.mipmap.img_default).error(R.mipmap.img_default).into(((ImageView) view));
                        }
                    });
                }
            } else {
                // A reused row that showed an image keeps no thumbnail.
                holder.thumbnail.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Holds the views of one row, found once at inflation and kept in the row's tag.
     */
    public final class SelectItemHolder {
        public LinearLayout spliterContent;
        public RelativeLayout mainContent;
        public TextView contentText;
        public TextView sizeText;
        public ImageView existIcon, selectBtn;
        public ImageView thumbnail;
        public TextView addedTip;
    }

    public interface SelectionListener {
        void onSelectionChanged(HashSet<Integer> selectedPositions);
    }
}
