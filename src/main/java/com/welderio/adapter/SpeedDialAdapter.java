/*
 * Feeds a RecyclerView of site shortcuts. Entries of type 1002 carry a Facebook NativeAd; the rest
 * are plain sites. Plain entries route taps through itemClickListener, which reads the position
 * from the item view's tag and forwards it only while mode is 0. Ad entries instead hand their
 * view to the NativeAd once an ad is attached. An optional header view takes view type 1 at
 * position 0, and a layoutType of 1 inflates speed_dial_item for every row.
 */
package com.welderio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.welderio.R;
import com.welderio.model.SiteItem;
import com.welderio.callback.OnItemClickListener;

import java.util.List;

public class SpeedDialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SiteItem> sites;
    private Context context;
    private OnItemClickListener siteClickListener = null;
    /**
     * Taps reach siteClickListener only while this is 0.
     */
    private int mode = 0;
    private int layoutType = 0;
    private View headerView;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((siteClickListener != null) && (mode == 0)) {
                siteClickListener.onItemClick(view, (Integer) (view.getTag()));
            }
        }
    };

    public SpeedDialAdapter(Context context, int layoutType, List<SiteItem> sites) {
        this.context = context;
        this.sites = sites;

        this.layoutType = layoutType;
    }

    /**
     * Returns null for a position at or past the end rather than throwing.
     */
    public SiteItem getSite(int position) {
        return position < sites.size() ? sites.get(position) : null;
    }

    /**
     * Rebinds every row because the header changes the view type at position 0.
     */
    public void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    public void setSiteClickListener(OnItemClickListener listener) {
        siteClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets the header type only when a header view is set. getItemCount still
        // counts only sites, so the header row takes the place of site 0, which is then not bound.
        return ((position == 0) && (headerView != null)) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A HeaderHolder is left untouched; its content is the view passed to setHeaderView.
        if (holder instanceof SiteHolder) {
            final SiteHolder siteHolder = (SiteHolder) holder;
            final SiteItem item = sites.get(position);

            // Type 1002 marks a native ad entry
            if (item.getType() != 1002) {
                siteHolder.adSymbolText.setVisibility(View.GONE);
                siteHolder.logoImage.setImageResource(R.mipmap.web_site_default);
            } else {
                if (item.getAd() != null) {
                    siteHolder.adSymbolText.setVisibility(View.VISIBLE);
                    // The bundled icon named "web_" plus the item's icon name is shown first, and
                    // then the ad's own icon is downloaded over it.
                    siteHolder.logoImage.setImageResource(context.getResources().getIdentifier("web_" + item.getIconName(), "mipmap", context.getPackageName()));
                    NativeAd.downloadAndDisplayImage(((NativeAd) (item.getAd())).getAdIcon(), siteHolder.logoImage);
                }
                // Ad entries never keep a long-press handler.
                siteHolder.itemView.setOnLongClickListener(null);
            }

            siteHolder.titleText.setText(item.getTitle());

            // The position stored in the tag is what itemClickListener passes on as the clicked
            // index.
            siteHolder.itemView.setTag(position);
            // Ad entries get clicks from registerViewForInteraction, not itemClickListener, once
            // their ad is there.
            if (item.getType() != 1002) {
                siteHolder.itemView.setOnClickListener(itemClickListener);
            } else if (item.getAd() != null) {
                ((NativeAd) (item.getAd())).registerViewForInteraction(siteHolder.itemView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // With layoutType 1, every row, including the header type, becomes a speed_dial_item site
        // row.
        if (layoutType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.speed_dial_item, parentViewGroup, false);
            holder = new SiteHolder(view);

        } else if (viewType == 1) {
            // The holder wraps the single headerView object itself; its tag of 0 matches the
            // header's position.
            holder = new HeaderHolder(headerView);
            holder.itemView.setTag(0);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.website_item, parentViewGroup, false);
            holder = new SiteHolder(view);
        }

        return holder;
    }

    public class SiteHolder extends RecyclerView.ViewHolder {
        public ImageView logoImage;
        public TextView titleText, adSymbolText;

        public SiteHolder(View view) {
            super(view);
            logoImage = (ImageView) view.findViewById(R.id.logo);
            titleText = (TextView) view.findViewById(R.id.title);
            adSymbolText = (TextView) view.findViewById(R.id.ad_symbol);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
        }
    }
}
