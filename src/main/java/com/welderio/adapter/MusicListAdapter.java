/*
 * Backs a RecyclerView list of music entries; each row shows a thumbnail, duration, title, size
 * and artist, plus play and share buttons and a selection checkbox. Every row uses the same few
 * listener objects, created once per adapter. Binding stores the holder in the tag of the row and
 * of each of its controls, so those listeners can recover the tapped row's adapter position. The
 * mode field switches between normal use (0), where a tap opens a bottom-sheet detail dialog after
 * an interstitial ad callback, and selection (1), where checkboxes record positions in
 * selectedPositions. Deleting from the detail dialog goes through a confirmation dialog that
 * removes the entry from the database, the list and storage, then posts an event on RxBus.
 */
package com.welderio.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.welderio.model.MusicItem;
import com.welderio.model.TaskEvent;
import com.welderio.activity.BrowserActivity;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.dao.MusicDao;
import com.welderio.download.AdManager;
import com.welderio.download.AppInitializer;
import com.welderio.download.MediaFileHelper;

import io.realm.Realm;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list itself, not a copy, so removals here also change the caller's list.
     */
    private List<MusicItem> items;
    private DoneCallback changeListener;
    /**
     * 0 is normal use and 1 is selection; taps act only in mode 0, and binding shows checkboxes
     * only in mode 1.
     */
    private int mode = 0;
    /**
     * Adapter positions of checked rows; a long press in mode 0 empties it.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    private OnItemLongClickListener itemLongClickListener = null;

    /**
     * A tap in mode 0 opens the detail dialog from the ad listener's callback, whatever status
     * value the callback passes.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode == 0) {
                // The row position and its item are read when the row is tapped. A row of a list
                // that changed and is not laid out again yet has no position.
                final int position = ((ViewHolder) v.getTag()).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final MusicItem item = items.get(position);
                AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                    @Override
                    public void onEvent(int status) {
                        showDetailDialog(item, position);
                    }
                });
            }
        }
    };

    /**
     * The press is consumed only when mode is 0 and a listener is set; otherwise returning false
     * leaves it unhandled.
     */
    private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mode == 0) {
                selectedPositions.clear();
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v,
                            ((ViewHolder) v.getTag()).getAdapterPosition());
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Keeps selectedPositions in step with each checkbox, keyed by the adapter position of the
     * checkbox's row.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position =
                            ((ViewHolder) buttonView.getTag()).getAdapterPosition();
                    if (isChecked) {
                        selectedPositions.add(position);
                    } else {
                        // Set has no remove-by-index, so the int is boxed and that value is
                        // removed.
                        selectedPositions.remove(position);
                    }
                }
            };

    /**
     * Shared by the play and share buttons of every row; the view id tells which one was pressed.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A button whose row has not been bound yet has no holder in its tag.
            if (v.getTag() == null) {
                return;
            }
            final int position = ((ViewHolder) v.getTag()).getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final MusicItem item = items.get(position);

            switch (v.getId()) {
                case R.id.play_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int status) {
                            playAudio(item);
                        }
                    });
                    break;

                case R.id.item_share_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int status) {
                            AppUtils.share(context, item.getTitle(),
                                    item.getPath(), "audio");
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Keeps the given list reference; getItemCount reads its size on each call.
     */
    public MusicListAdapter(Context context, List<MusicItem> data){
        this.context = context;
        items = data;
    }

    /**
     * The fields are public so the view binder can assign them when ButterKnife.bind runs in the
     * constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumbnail) public ImageView imgThumbnail;
        @Bind(R.id.duration) public TextView txDuration;
        @Bind(R.id.title) public TextView txTitle;
        @Bind(R.id.size) public TextView txSize;
        @Bind(R.id.artist) public TextView txArtist;
        @Bind(R.id.item_share_btn) public ImageView shareBtn;
        @Bind(R.id.play_btn) public ImageView playBtn;
        @Bind(R.id.checkbox) public CheckBox cbSelectBox;
        @Bind(R.id.cmd_area) public LinearLayout cmdArea;

        public ViewHolder(View view){
            super(view);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Hands the item's path and MIME type to AppUtils.openFile as an "audio" file.
     */
    private void playAudio(MusicItem item) {
        AppUtils.openFile(context, "audio", item.getPath(), item.getMimeType());
    }

    /**
     * Builds the detail bottom sheet for one item, whose menu can play, share, open the website or
     * delete it. The position is passed on to confirmDelete.
     */
    private void showDetailDialog(final MusicItem item, final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.item_detail, null);
        view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        ImageView imgThumbnail = (ImageView)view.findViewById(R.id.thumbnail_square);
        imgThumbnail.setVisibility(View.VISIBLE);
        
        // An "http" thumbnail is loaded by Glide; any other non-null value is decoded as a local
        // bitmap, falling back to the default art; a null thumbnail uses the album art path for
        // the item's album id.
        if (item.getThumbnail() != null) {
            if (item.getThumbnail().startsWith("http")) {
                String url = item.getThumbnail();
                Glide.with(context).load(url).placeholder(R.mipmap.default_music).error(R.mipmap.default_music).into(imgThumbnail);
            }
            else {
                Bitmap thumb = AppUtils.loadBitmap(item.getThumbnail());
                if (thumb != null) {
                    imgThumbnail.setImageBitmap(thumb);
                }
                else {
                    imgThumbnail.setImageResource(R.mipmap.default_music);
                }
            }
        }
        else {
            String thumbnail = MediaFileHelper.getThumbnailPath(context, item.getAlbumId());
            Glide.with(context).load(thumbnail).placeholder(R.mipmap.default_music).error(R.mipmap.default_music).into(imgThumbnail);
        }
        ((TextView)view.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView)view.findViewById(R.id.size)).setText(AppUtils.formatSize(item.getSize()));
        ((TextView)view.findViewById(R.id.duration)).setText(AppUtils.formatDuration(item.getDuration()));
        ((TextView)view.findViewById(R.id.format)).setText(item.getMimeType().replaceFirst(".*/", ""));
        // Only items with a non-empty website keep the website menu entry; the others are labelled
        // as local.
        if (!TextUtils.isEmpty(item.getWebsite())) {
            ((TextView)view.findViewById(R.id.source)).setText(R.string.detail_online);
        }
        else {
            view.findViewById(R.id.menu_go_website).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.source)).setText(R.string.detail_local);
        }

        ((TextView)view.findViewById(R.id.menu_play_text)).setText(R.string.menu_play);
        // Each menu entry closes the sheet before running its action.
        View.OnClickListener detailMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.menu_play:
                        playAudio(item);
                        break;

                    case R.id.menu_go_website:
                        openWebsite(item.getWebsite());
                        break;

                    case R.id.menu_share:
                        AppUtils.share(context, item.getTitle(), item.getPath(), "audio");
                        break;

                    case R.id.menu_delete:
                        confirmDelete(item, position);
                        break;
                }
            }
        };
        view.findViewById(R.id.menu_play).setOnClickListener(detailMenuListener);
        view.findViewById(R.id.menu_share).setOnClickListener(detailMenuListener);
        view.findViewById(R.id.menu_go_website).setOnClickListener(detailMenuListener);
        view.findViewById(R.id.menu_delete).setOnClickListener(detailMenuListener);

        dialog.setContentView(view);
        // The behavior belongs to the container the dialog wraps around the view, so this lookup
        // works only after setContentView.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The measured height is only known after layout, so the peek height is set in a posted
        // runnable; a peek equal to the full height keeps the whole sheet visible when it is
        // collapsed.
        view.post(new Runnable() {
            @Override
            public void run() {
                behavior.setPeekHeight(view.getMeasuredHeight());
            }
        });
        dialog.show();
    }

    /**
     * BrowserActivity receives the address in the "url" extra.
     */
    private void openWebsite(String url) {
        context.startActivity(new Intent(context, BrowserActivity.class).putExtra("url", url));
    }

    /**
     * The entry is removed from the database, then from the list, and notifyItemRemoved is given
     * the same index so the RecyclerView stays consistent with the list. The change listener runs
     * last. The position must be the item's current index in items.
     */
    private void removeItem(MusicItem item, int position) {
        MusicDao.deleteItem(item);
        items.remove(position);
        notifyItemRemoved(position);
        if (changeListener != null) {
            changeListener.onDone();
        }
    }

    private void confirmDelete(final MusicItem item, final int position) {
        View view = View.inflate(context, R.layout.delete_dialog, null);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.delete_item);
        // The delete dialog layout has a checkbox that this single-item delete does not use.
        view.findViewById(R.id.checkbox).setVisibility(View.GONE);

        final Dialog dialog = new Dialog(context, R.style.dialog);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Path, a copy and the media id are read before removeItem deletes the database
                // entry, so the later steps and the posted event do not depend on the deleted
                // object.
                String path = item.getPath();
                MusicItem copy = new MusicItem(item);
                int id = item.getMediaId();

                // The index is looked up again when Delete is pressed rather than taken from the
                // position captured when the detail dialog opened.
                removeItem(item, items.indexOf(item));
                AppUtils.deleteFile(context, path);
                MediaFileHelper.removeAudioFromMediaStore(context, id);
                Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                RxBus.getInstance().post(new TaskEvent("music_deleted", copy));
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Listeners are attached once per holder here; the tags they read are set on every bind.
     */
    public MusicListAdapter.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.music_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.playBtn.setOnClickListener(buttonClickListener);
        holder.shareBtn.setOnClickListener(buttonClickListener);

        holder.itemView.setOnLongClickListener(itemLongClickHandler);
        holder.cbSelectBox.setOnCheckedChangeListener(checkedChangeListener);
        holder.itemView.setOnClickListener(itemClickListener);
        return holder;
    }

    /**
     * A full rebind lets every visible row swap between its command area and its checkbox.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * Because rows are recycled, every view is set on each bind, including empty artist text and
     * an explicit checkbox state.
     */
    public void bindItemViewHolder(MusicListAdapter.ViewHolder holder, int position) {
        final MusicItem item = items.get(position);
        // The shared listeners read the holder back from the view tags
        holder.itemView.setTag(holder);
        holder.playBtn.setTag(holder);
        holder.shareBtn.setTag(holder);
        holder.cbSelectBox.setTag(holder);

        if (item.getThumbnail() != null) {
            if (item.getThumbnail().startsWith("http")) {
                String url = item.getThumbnail();
                Glide.with(context).load(url).placeholder(R.mipmap.default_music).error(R.mipmap.default_music).into(holder.imgThumbnail);
            }
            else {
                Bitmap thumb = AppUtils.loadBitmap(item.getThumbnail());
                if (thumb != null) {
                    holder.imgThumbnail.setImageBitmap(thumb);
                }
                else {
                    holder.imgThumbnail.setImageResource(R.mipmap.default_music);
                }
            }
        }
        else {
            String thumbnail = MediaFileHelper.getThumbnailPath(context, item.getAlbumId());
            Glide.with(context).load(thumbnail).placeholder(R.mipmap.default_music).error(R.mipmap.default_music).into(holder.imgThumbnail);
        }
        holder.txDuration.setText(AppUtils.formatDuration(item.getDuration()));
        holder.txTitle.setText(item.getTitle());
        // A size of 0 or less with a non-empty path is measured from the file and written inside a
        // Realm transaction, so the stored value is used on later binds; for example, size 0 with
        // path "/sdcard/a.mp3" is replaced by that file's length before it is formatted.
        if (item.getSize() <= 0 && !"".equals(item.getPath())) {
            AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    item.setSize(AppUtils.getFileSize(new File(item.getPath())));
                }
            });
        }
        holder.txSize.setText(AppUtils.formatSize(item.getSize()));
        if (item.getArtist() != null) {
            // The artist follows the size text, so it carries a " | " separator.
            holder.txArtist.setText(" | " + item.getArtist());
        }
        else {
            holder.txArtist.setText("");
        }
        // In selection mode the command area becomes INVISIBLE, keeping its space, and the
        // checkbox shows whether this position is in selectedPositions.
        if (mode == 1) {
            holder.cmdArea.setVisibility(View.INVISIBLE);
            holder.cbSelectBox.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(position)) {
                holder.cbSelectBox.setChecked(true);
            }
            else {
                holder.cbSelectBox.setChecked(false);
            }
        }
        else {
            // GONE removes the checkbox from the layout outside selection mode.
            holder.cmdArea.setVisibility(View.VISIBLE);
            holder.cbSelectBox.setVisibility(View.GONE);
        }
    }

    public void setChangeListener(DoneCallback listener) {
        changeListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * Replaces the list reference and redraws every row; selectedPositions is left as it is.
     */
    public void setItems(List<MusicItem> data) {
        items = data;
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, so changes made by the caller affect this adapter.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public List<MusicItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every holder is created by createItemViewHolder, so the cast to this adapter's ViewHolder
     * holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((MusicListAdapter.ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
