/*
 * Shows saved videos in a RecyclerView and handles what a user does with one: playing, sharing,
 * viewing a detail sheet and deleting. Each bind stores the ViewHolder in the tags of the row, its
 * buttons and its checkbox, so the shared listeners recover the current position through
 * getAdapterPosition. In selectMode 0, a tap shows an interstitial ad and then the detail sheet,
 * and a long press clears selectedPositions and reports the position to selectListener. In
 * selectMode 1, the row shows a checkbox whose changes update selectedPositions. Deletion goes
 * from the sheet through confirmDelete to removeItem, then deletes the file, removes it from the
 * media store and posts a video_deleted event.
 */
package com.welderio.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.welderio.R;
import com.welderio.model.TaskEvent;
import com.welderio.model.VideoItem;
import com.welderio.activity.BrowserActivity;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.dao.VideoDao;
import com.welderio.download.AdManager;
import com.welderio.download.AppInitializer;
import com.welderio.download.MediaFileHelper;

import io.realm.Realm;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoListAdapter extends RecyclerView.Adapter {

    private List<VideoItem> items;
    private Context context;
    // 0 = normal mode, 1 = multi-select mode
    private int selectMode = 0;
    /**
     * Adapter positions of checked rows. checkedListener fills it, and bindItemViewHolder reads it
     * back to restore each checkbox.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Receives the position of a long-pressed row while selectMode is 0.
     */
    private OnItemLongClickListener selectListener = null;

    /**
     * Notified after each removal made by removeItem.
     */
    private DoneCallback deleteListener;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Taps do nothing in multi-select mode, where the visible checkbox takes input
            // instead.
            if (selectMode == 0) {
                final ViewHolder cellHolder = (ViewHolder) (view.getTag());
                final int position = cellHolder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the adapter changed and has not
                // been laid out again, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION)
                    return;
                final VideoItem item = items.get(position);
                // The sheet opens from the ad callback whatever event code arrives, using the
                // position captured before the ad showed.
                AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                    @Override
                    public void onEvent(int eventCode) {
                        showDetailSheet(item, position);
                    }
                });

            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectMode == 0) {
                // A new long press starts a fresh selection, dropping any earlier checks.
                selectedPositions.clear();
                if (selectListener != null) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    // The event is consumed only when a listener exists; otherwise returning false
                    // lets the touch continue as an ordinary long press.
                    selectListener.onItemLongClick(view, vh.getAdapterPosition());
                    return true;
                }
            }
            return false;
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            ViewHolder vh = (ViewHolder) compoundButton.getTag();
            // The position comes from the holder, so it is current after recycling. The setChecked
            // calls in bindItemViewHolder also land here when they change the state.
            int pos = vh.getAdapterPosition();
            if (isChecked) {
                selectedPositions.add(pos);
            } else {
                selectedPositions.remove(pos);
            }
        }
    };

    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are tagged in bindItemViewHolder; a null tag means no bind has run on this
            // holder yet.
            if (view.getTag() == null)
                return;
            int position = ((ViewHolder) (view.getTag())).getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            final VideoItem item = items.get(position);

            switch (view.getId()) {
                case R.id.item_share_btn:
                    // Both actions run only from the interstitial callback, whatever its event
                    // code.
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int eventCode) {
                            AppUtils.share(context, item.getTitle(), item.getPath(), "video");
                        }
                    });
                    break;
                case R.id.play_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int eventCode) {
                            playItem(item, false);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    public VideoListAdapter(Context context, List<VideoItem> items) {
        this.context = context;
        this.items = items;
    }

    private void showDetailSheet(final VideoItem item, final int position) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);

        final View sheetView = LayoutInflater.from(context).inflate(R.layout.item_detail, null);
        // The format line below shows the MIME subtype, so "video/mp4" becomes "mp4".
        Glide.with(context).load(item.getPath()).placeholder(R.mipmap.default_video).error(R.mipmap.default_video).into((ImageView) sheetView.findViewById(R.id.thumbnail));
        ((TextView) sheetView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) sheetView.findViewById(R.id.size)).setText(AppUtils.formatSize(item.getSize()));
        ((TextView) sheetView.findViewById(R.id.duration)).setText(AppUtils.formatDuration(item.getDuration()));
        ((TextView) sheetView.findViewById(R.id.format)).setText(item.getMimeType().replaceFirst(".*/", ""));
        // With no source URL the video counts as local, and the go-website entry is hidden.
        if (TextUtils.isEmpty(item.getSourceUrl())) {
            sheetView.findViewById(R.id.menu_go_website).setVisibility(View.GONE);
            ((TextView) sheetView.findViewById(R.id.source)).setText(R.string.detail_local);
        } else {
            ((TextView) sheetView.findViewById(R.id.source)).setText(R.string.detail_online);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes before any action runs, so the delete dialog or the player
                // opens over the list rather than over the sheet.
                mBottomSheetDialog.dismiss();
                switch (view.getId()) {
                    case R.id.menu_play:
                        // Play from the sheet asks for audio mode, which means type "audio" with
                        // any format, unlike the row's play button.
                        playItem(item, true);
                        break;
                    case R.id.menu_go_website:
                        openWebsite(item.getSourceUrl());
                        break;
                    case R.id.menu_share:
                        AppUtils.share(context, item.getTitle(), item.getPath(), "video");
                        break;
                    case R.id.menu_delete:
                        confirmDelete(item, position);
                        break;
                    default:
                }
            }
        };

        sheetView.findViewById(R.id.menu_play).setOnClickListener(listener);
        sheetView.findViewById(R.id.menu_share).setOnClickListener(listener);
        sheetView.findViewById(R.id.menu_go_website).setOnClickListener(listener);
        sheetView.findViewById(R.id.menu_delete).setOnClickListener(listener);

        mBottomSheetDialog.setContentView(sheetView);
        // After setContentView, the sheet view sits inside the dialog's bottom-sheet container,
        // and this fetches that container's behavior; the cast depends on that parent.
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) sheetView.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // The measured height is known only after layout, so the peek height is set to the full
        // sheet height in a posted runnable.
        sheetView.post(new Runnable() {
            @Override
            public void run() {
                behavior.setPeekHeight(sheetView.getMeasuredHeight());
            }
        });

        mBottomSheetDialog.show();
    }

    private void playItem(VideoItem item, boolean audioMode) {
        // audioMode true gives type "audio" with format "*"; false opens the file as video with
        // its own MIME type.
        String type = audioMode ? "audio" : "video";
        String format = audioMode ? "*" : item.getMimeType();
        AppUtils.openFile(context, type, item.getPath(), format);
    }

    private void openWebsite(String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * The order is: the database record, then the list entry, then notifyItemRemoved at that index
     * so RecyclerView animates the removal, and only then does deleteListener hear of it.
     */
    private void removeItem(final VideoItem item, int position) {
        VideoDao.deleteItem(item);
        items.remove(position);
        notifyItemRemoved(position);
        if (deleteListener != null)
            deleteListener.onDone();
    }

    private void confirmDelete(final VideoItem item, final int position){
        View dialogContentView = View.inflate(context, R.layout.delete_dialog, null);
        ((TextView)dialogContentView.findViewById(R.id.title)).setText(R.string.delete_item);
        dialogContentView.findViewById(R.id.checkbox).setVisibility(View.GONE);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialogContentView.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        dialogContentView.findViewById(R.id.delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = item.getPath();
                        // The path, the media id and a new VideoItem built from item are all taken
                        // before removeItem runs VideoDao.deleteItem, and the later steps use only
                        // these.
                        VideoItem newItem = new VideoItem(item);
                        int videoId = item.getMediaId();
                        // indexOf finds where the item sits now, because the position handed to
                        // the sheet may have shifted since it opened.
                        removeItem(item, items.indexOf(item));

                        // The file and its media store entry are removed only after the list
                        // update. The event carries the new VideoItem.
                        AppUtils.deleteFile(context, path);
                        MediaFileHelper.removeVideoFromMediaStore(context, videoId);

                        Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                        RxBus.getInstance().post(new TaskEvent("video_deleted", newItem));
                        dialog.dismiss();
                    }
                }
        );

        dialog.setContentView(dialogContentView);
        dialog.show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumbnail)
        public ImageView imgThumbnail;
        @Bind(R.id.duration)
        public TextView txDuration;
        @Bind(R.id.title)
        public TextView txTitle;
        @Bind(R.id.size)
        public TextView txSize;
        @Bind(R.id.play_btn)
        public ImageView playBtn;
        @Bind(R.id.item_share_btn)
        public ImageView shareBtn;
        @Bind(R.id.checkbox)
        public CheckBox cbSelectBox;
        @Bind(R.id.cmd_area)
        public LinearLayout cmdArea;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Listeners are attached once per holder, not on every bind; they reach the current item
     * through the tags set in bindItemViewHolder.
     */
    public ViewHolder createItemViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_item, parentViewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.playBtn.setOnClickListener(actionListener);
        viewHolder.shareBtn.setOnClickListener(actionListener);
        viewHolder.itemView.setOnLongClickListener(itemLongClickListener);
        viewHolder.cbSelectBox.setOnCheckedChangeListener(checkedListener);
        viewHolder.itemView.setOnClickListener(itemClickListener);
        return viewHolder;
    }

    public List<VideoItem> getItems() {
        return items;
    }

    /**
     * Rebinds every row so the checkboxes appear or hide at once.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void bindItemViewHolder(ViewHolder viewHolder, int position) {
        final VideoItem item = items.get(position);

        // All four tags point to the same holder, so each shared listener can call
        // getAdapterPosition.
        viewHolder.itemView.setTag(viewHolder);
        viewHolder.playBtn.setTag(viewHolder);
        viewHolder.shareBtn.setTag(viewHolder);
        viewHolder.cbSelectBox.setTag(viewHolder);
        Glide.with(context).load(item.getPath()).placeholder(R.mipmap.default_video).error(R.mipmap.default_video).into(viewHolder.imgThumbnail);
        viewHolder.txDuration.setText(AppUtils.formatDuration(item.getDuration()));
        viewHolder.txTitle.setText(item.getTitle());
        // Size not stored yet: read it from the file and save it in a transaction
        if ((item.getSize() <= 0) && !("".equals(item.getPath()))) {
            // Changes to the Realm-managed item must happen inside a transaction. This one runs
            // during bind on the calling thread, and once a positive size is stored, later binds
            // skip it.
            AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    item.setSize(AppUtils.getFileSize(new File(item.getPath())));
                }
            });
        }
        viewHolder.txSize.setText(AppUtils.formatSize(item.getSize()));
        // In multi-select mode, the play and share area is hidden but keeps its space. The
        // checkbox is set from selectedPositions because the holder may have come from another
        // position.
        if (selectMode == 1) {
            viewHolder.cmdArea.setVisibility(View.INVISIBLE);
            viewHolder.cbSelectBox.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(position)) {
                viewHolder.cbSelectBox.setChecked(true);
            } else {
                viewHolder.cbSelectBox.setChecked(false);
            }
        } else {
            viewHolder.cmdArea.setVisibility(View.VISIBLE);
            viewHolder.cbSelectBox.setVisibility(View.GONE);
        }
    }

    public void setDeleteListener(DoneCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setSelectListener(OnItemLongClickListener listener) {
        selectListener = listener;
    }

    /**
     * Replaces the list and rebinds every row; selectedPositions is left as it is.
     */
    public void setItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
