/*
 * Feeds a RecyclerView with DownloadTask rows using two layouts. A task with status 0 shows a
 * detail layout, and any other status shows a progress layout that subscribes to FileDownloader
 * events for the task's URLs. Each download event rewrites the task's status inside a Realm
 * transaction and redraws the row. A Timer thread wakes once a second and turns the ByteRange kept
 * in each speed label's tag into a speed text. Taps on rows, buttons and detail menus lead to
 * download, play, share, delete or browser actions, most of them after an interstitial ad
 * callback. An edit mode swaps row buttons for checkboxes that fill a shared set of selected
 * positions. The owner must call release to stop the timer and the subscriptions.
 */
package com.welderio.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.welderio.R;
import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;
import com.welderio.activity.BrowserActivity;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.dao.DownloadDao;
import com.welderio.download.AdManager;
import com.welderio.download.AppInitializer;
import com.welderio.download.FileDownloader;
import com.welderio.entity.ByteRange;
import com.welderio.entity.InsDownloadStatus;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.functions.Action1;

import zlc.season.rxdownload.entity.DownloadEvent;
import zlc.season.rxdownload.entity.DownloadStatus;

public class DownloadListAdapter extends
        RecyclerView.Adapter {

    /**
     * Holds the row views for both layouts. bindHolder shows one layout and hides the other,
     * depending on the task's status.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumbnail)
        public ImageView imgThumbnail;
        @Bind(R.id.duration)
        public TextView txDuration;
        @Bind(R.id.detail_content)
        public RelativeLayout detailContent;
        @Bind(R.id.download_content)
        public RelativeLayout downloadContent;
        @Bind(R.id.speed)
        public TextView txSpeed;
        @Bind(R.id.percent)
        public TextView txPercent;
        @Bind(R.id.delete_btn)
        public ImageView deleteBtn;
        @Bind(R.id.download_btn)
        public ImageView downloadBtn;
        @Bind(R.id.item_share_btn)
        public ImageView shareBtn;
        @Bind(R.id.play_btn)
        public ImageView playBtn;
        @Bind(R.id.checkbox)
        public CheckBox cbSelectBox;
        @Bind(R.id.progress_tip)
        public TextView progressTip;

        public ViewHolder(View v) {
            super(v);
            // Fills every @Bind field from itemView at construction, so listeners and bindHolder
            // can use the fields right away.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Used for inflation, resources, dialogs and ads. The timer casts it to Activity to post text
     * updates, so it must be an Activity.
     */
    private Context context;
    /**
     * The adapter works on this list directly. removeItem deletes from it, and download events
     * write to its elements by adapter position.
     */
    private List<DownloadTask> items;
    private int editMode = 0;//0-normal, 1-action
    private DoneCallback changeListener;
    /**
     * Holds adapter positions, not tasks. It is cleared when a long press enters selection and is
     * read back by bindHolder to restore checkbox state.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    private OnItemLongClickListener longClickCallback = null;
    /**
     * Maps an adapter position to the download subscription last created for it, so a rebind of
     * the same position and release can unsubscribe it.
     */
    private HashMap<Integer, Subscription> subscriptions = new HashMap<>();
    /**
     * Created and scheduled in the constructor, and only cancelled by release.
     */
    private Timer timer;
    /**
     * Every holder ever created. Nothing removes entries, and the timer thread walks this list
     * each tick (a copy-on-write list, so the UI thread can add holders meanwhile).
     */
    private List<ViewHolder> boundHolders;

    /**
     * Ignored in edit mode. The position and the item at that position are read before the ad
     * callback.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editMode == 0) {
                // bindHolder stores each holder in its itemView tag, so the tag gives the row's
                // current position. NO_POSITION means the row is being removed or is not yet laid
                // out.
                final int position = ((ViewHolder) v.getTag()).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The task is read now rather than in the ad callback, so the detail sheet shows
                // the row that was tapped.
                final DownloadTask task = items.get(position);
                AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                    @Override
                    public void onEvent(int which) {
                        showDetail(task, position);
                    }
                });
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (editMode == 0) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // Starting a new selection drops positions left over from any earlier edit
                // session.
                selectedPositions.clear();
                if (longClickCallback != null) {
                    longClickCallback.onItemLongClick(v, holder.getAdapterPosition());
                    // Consumes the long press only when a callback exists. Otherwise returning
                    // false lets the view handle it normally.
                    return true;
                }
            }
            return false;
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ViewHolder holder = (ViewHolder) buttonView.getTag();
            // Positions are stored as boxed integers, so remove(position) takes out that value
            // from the set and not an index.
            int position = holder.getAdapterPosition();
            if (isChecked) {
                selectedPositions.add(position);
            } else {
                selectedPositions.remove(position);
            }
        }
    };


    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only views whose tag bindHolder has set to their holder are handled.
            if (v.getTag() == null) return;
            final ViewHolder holder = (ViewHolder) v.getTag();
            final int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            final DownloadTask task = items.get(position);
            // Each button goes to one action. Delete opens its dialog at once, and the other three
            // wait for the interstitial ad callback.
            switch (v.getId()) {
                case R.id.download_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int which) {
                            // Acts as a toggle. Waiting (2), in progress (3) and audio download
                            // (6) stop the transfer. Any other status is first set to waiting
                            // inside a Realm write transaction and then restarted, so the row
                            // shows waiting before events arrive.
                            if (task.getStatus() == 3 || task.getStatus() == 2 || task.getStatus() == 6) {
                                FileDownloader.getInstance(context).stopDownload(
                                        task.getUrl(), task.getAudioUrl(), null);
                            } else {
                                AppInitializer.getRealm().beginTransaction();
                                task.setStatus(2);
                                AppInitializer.getRealm().commitTransaction();
                                FileDownloader.getInstance(context).startDownload(
                                        context,
                                        task.getUrl(),
                                        task.getAudioUrl(),
                                        task.getFileName(),
                                        task.getSaveDir(),
                                        new FileDownloader.DownloadCallback() {
                                            @Override
                                            public void onFinished(String url, String location) {
                                                // Once the file is finished, a restart_task event
                                                // carrying the task is posted on the bus.
                                                RxBus.getInstance().post(new TaskEvent("restart_task", task));
                                            }
                                        });
                            }
                        }
                    });
                    break;
                case R.id.delete_btn:
                    // true makes the dialog use the delete_task title and post task_finish after
                    // deletion.
                    showDeleteDialog(task, position, true);
                    break;

                case R.id.play_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int which) {
                            // false makes play open the file with its own type and format.
                            play(task, position, false);
                        }
                    });
                    break;

                case R.id.item_share_btn:
                    AdManager.showInterstitialAd(context, new AdManager.AdEventListener() {
                        @Override
                        public void onEvent(int which) {
                            // Builds the message from the title, the app name and the page URL,
                            // one per line.
                            String msg = task.getTitle() + "\nfrom " + context.getResources().getString(R.string.app_name) + "\n" + task.getPageUrl();
                            AppUtils.share(context, msg);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Computes a 0 to 100 percentage and applies it to all four bars inside view. An
     * InsDownloadStatus supplies its own progress. Otherwise the value is downloaded over total,
     * for example 512 of 2048 gives 512 / 2048 * 100 = 25. When the total is 0 the percentage
     * stays 0, and values above 100 are capped at 100.
     */
    private void updateProgress(View view, DownloadStatus status) {
        view.setVisibility(View.VISIBLE);
        int percent = 0;
        if (status instanceof InsDownloadStatus) {
            percent = ((InsDownloadStatus) status).getProgress();
        } else {
            long downloaded = status.getDownloadSize();
            long total = status.getTotalSize();
            if (total != 0) {
                // The division is done in float before scaling, so partial progress is not
                // truncated to 0 by long division.
                percent = (int) ((float) (downloaded) / total * 100);
            }
        }
        if (percent > 100) percent = 100;
        ((ProgressBar) view.findViewById(R.id.progressBar1)).setProgress(percent);
        ((ProgressBar) view.findViewById(R.id.progressBar2)).setProgress(percent);
        ((ProgressBar) view.findViewById(R.id.progressBar3)).setProgress(percent);
        ((ProgressBar) view.findViewById(R.id.progressBar4)).setProgress(percent);
    }

    /**
     * Shows the task in an expanded bottom sheet. Video and image tasks load the saved file into
     * the wide thumbnail. Other types hide it and load the thumbnail URL into the square one. The
     * menu hides the website entry when there is no page URL, and hides play unless the task is
     * complete.
     */
    private void showDetail(final DownloadTask task, final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.item_detail, null);
        if (task.getType().equals("video") || task.getType().equals("image")) {
            Glide.with(context)
                    .load(task.getFilePath())
                    .placeholder(R.mipmap.detail_thumbnail)
                    .error(R.mipmap.detail_thumbnail)
                    .into((ImageView) view.findViewById(R.id.thumbnail));
        } else {
            view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
            view.findViewById(R.id.thumbnail_square).setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(task.getThumbnailUrl())
                    .placeholder(R.mipmap.detail_thumbnail)
                    .error(R.mipmap.detail_thumbnail)
                    .into((ImageView) view.findViewById(R.id.thumbnail_square));
        }

        ((TextView) view.findViewById(R.id.title)).setText(task.getTitle());
        ((TextView) view.findViewById(R.id.size)).setText(AppUtils.formatSize(task.getSize()));
        ((TextView) view.findViewById(R.id.duration)).setText(AppUtils.formatDuration(task.getDuration()));
        ((TextView) view.findViewById(R.id.format)).setText(task.getFormat());
        ((TextView) view.findViewById(R.id.source)).setText(task.getSource());
        if (TextUtils.isEmpty(task.getPageUrl())) {
            view.findViewById(R.id.menu_go_website).setVisibility(View.GONE);
        }

        if (task.getStatus() != 0) {
            view.findViewById(R.id.menu_play).setVisibility(View.GONE);
        } else {
            // For a completed non-video task the play entry gets the menu_play label. A video
            // keeps the label from the layout.
            if (!task.getType().equals("video")) {
                ((TextView) view.findViewById(R.id.menu_play_text)).setText(R.string.menu_play);
            }
        }

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Every menu choice closes the sheet before acting, so a following delete dialog
                // or activity is not shown over it.
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.menu_delete:
                        // A completed task (status 0) opens the dialog with notifyFinish false,
                        // which keeps the default title and posts no task_finish. An unfinished
                        // task uses true.
                        if (task.getStatus() == 0) {
                            showDeleteDialog(task, position, false);
                        } else {
                            showDeleteDialog(task, position, true);
                        }
                        break;
                    case R.id.menu_play:
                        // true makes play open a video or audio file with type "audio" and format
                        // "*", unlike the row's play button.
                        play(task, position, true);
                        break;
                    case R.id.menu_share:
                        String msg = task.getTitle() + "\nfrom " + context.getResources().getString(R.string.app_name) + "\n" + task.getPageUrl();
                        AppUtils.share(context, msg);
                        break;
                    case R.id.menu_go_website:
                        openBrowser(task.getPageUrl());
                        break;
                }
            }
        };

        view.findViewById(R.id.menu_play).setOnClickListener(menuListener);
        view.findViewById(R.id.menu_share).setOnClickListener(menuListener);
        view.findViewById(R.id.menu_go_website).setOnClickListener(menuListener);
        view.findViewById(R.id.menu_delete).setOnClickListener(menuListener);

        dialog.setContentView(view);
        // The sheet behavior can only be obtained after setContentView has attached view to the
        // sheet's container.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Deferred with post so the peek height is read from view after it has been measured, not
        // before.
        view.post(new Runnable() {
            @Override
            public void run() {
                behavior.setPeekHeight(view.getMeasuredHeight());

            }
        });
        dialog.show();
    }

    /**
     * Clears the task's new flag in a Realm write, rebinds its row, and posts download_played
     * before opening the file. Video and audio use playVideo to choose type and format. Images
     * always open with "*". Any other type is only marked as played.
     */
    private void play(final DownloadTask task, final int position, boolean playVideo) {
        AppInitializer.getRealm().beginTransaction();
        task.setNew(false);
        AppInitializer.getRealm().commitTransaction();
        notifyItemChanged(position);
        RxBus.getInstance().post(new TaskEvent("download_played", task));
        if ("video".equals(task.getType()) || "audio".equals(task.getType())) {
            AppUtils.openFile(context,
                    playVideo ? "audio" : task.getType(),
                    task.getFilePath(),
                    playVideo ? "*" : task.getFormat());
        } else if ("image".equals(task.getType())) {
            AppUtils.openFile(context, task.getType(), task.getFilePath(), "*");
        }
    }

    private void onDownloadEvent(final ViewHolder holder, DownloadEvent event) {
        // The position comes from the holder as it stands now, not from when the subscription was
        // created. Events that arrive after the row is gone or unbound give -1 or an out-of-range
        // value and are dropped.
        int position = ((ViewHolder) holder.downloadBtn.getTag()).getAdapterPosition();
        if (position < 0 || position >= items.size()) {
            return;
        }
        // a completion while a separate audio track is pending is ignored unless the total size is marked -100
        if (event.getFlag() == 9995 && !TextUtils.isEmpty(items.get(position).getAudioUrl())
                && event.getDownloadStatus().getTotalSize() != -100L) {
            return;
        }
        // Each case writes a status only when it differs from the stored one, so repeated events
        // of the same kind do not start new Realm writes.
        switch (event.getFlag()) {
            case 9991: // waiting
                if (items.get(position).getStatus() != 2) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(2);
                        }
                    });
                }
                // Clearing the ByteRange stops the timer from overwriting the waiting text with a
                // speed.
                holder.txSpeed.setTag(null);
                holder.txPercent.setText("");
                holder.txSpeed.setText(R.string.status_waiting);
                holder.txSpeed.setTextColor(context.getResources().getColor(R.color.grey));
                holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                holder.downloadBtn.setImageResource(R.drawable.download_pause);
                break;
            case 9992: // started
                int currentStatus = items.get(position).getStatus();
                // A start event does not demote a task already in progress (3), fetching audio (6)
                // or mixing (7). The status change and pause icon only apply when coming from
                // another status.
                if (currentStatus != 3
                        && currentStatus != 6
                        && currentStatus != 7) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(3);
                        }

                    });
                    holder.downloadBtn.setImageResource(R.drawable.download_pause);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.red));
                }
                long downloaded = event.getDownloadStatus().getDownloadSize();

                Object tag = holder.txSpeed.getTag();
                if (tag != null) {
                    ByteRange byteRange = (ByteRange) tag;
                    // Later events only move the current end. The timer moves the previous end
                    // once per tick.
                    byteRange.setCurrent(downloaded);
                    holder.txSpeed.setTag(byteRange);
                } else {
                    // The first progress event seeds both ends of the range with the same size, so
                    // the first timer tick finds speed 0 and the label shows 0Kb/s until bytes
                    // flow.
                    holder.txSpeed.setTag(new ByteRange(downloaded, downloaded));
                    holder.txSpeed.setText("0Kb/s");
                }
                updateProgress(holder.downloadContent.findViewById(R.id.progressBar),
                        event.getDownloadStatus());
                holder.txPercent.setText(event.getDownloadStatus().getPercent());
                break;

            case 9993: // paused
                if (items.get(position).getStatus() != 4) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(4);
                        }

                    });
                }
                holder.txSpeed.setTag(null);
                holder.txSpeed.setText(R.string.status_pause);
                holder.txSpeed.setTextColor(context.getResources().getColor(R.color.grey));
                holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                holder.downloadBtn.setImageResource(R.drawable.item_download_btn);
                updateProgress(holder.downloadContent.findViewById(R.id.progressBar),
                        event.getDownloadStatus());
                holder.txPercent.setText(event.getDownloadStatus().getPercent());
                break;

            case 9996: // failed
                if (items.get(position).getStatus() != 5) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(5);
                        }

                    });
                }
                holder.txSpeed.setTag(null);
                holder.txSpeed.setText(R.string.status_failed);
                holder.txSpeed.setTextColor(context.getResources().getColor(R.color.red));
                holder.txPercent.setText("");
                holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                holder.downloadBtn.setImageResource(R.drawable.item_download_btn);
                holder.progressTip.setVisibility(View.GONE);
                holder.downloadContent.findViewById(R.id.speed_area).setVisibility(View.VISIBLE);
                // In edit mode the command area stays as bindHolder left it.
                if (editMode == 0) {
                    holder.downloadContent.findViewById(R.id.download_cmd_area).setVisibility(View.VISIBLE);
                }
                holder.downloadContent.findViewById(R.id.wait_progressBar).setVisibility(View.GONE);
                break;

            case 9995: // completed
                // Marks the task complete and records the saved file's size, then rebinds the row.
                // Since the status is now 0, bindHolder switches the row to the detail layout.
                AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                    @Override
                    public void execute(Realm realm) {
                        items.get(position).setStatus(0);
                        items.get(position).setSize(AppUtils.getFileSize(new File(items.get(position).getFilePath())));
                    }
                });
                notifyItemChanged(position);
                break;

            case 9901: // downloading the audio track
                // Audio and mixing events only apply to tasks that have a separate audio URL.
                if (!TextUtils.isEmpty(items.get(position).getAudioUrl())) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(6);
                        }
                    });
                    holder.progressTip.setText(R.string.downloading_audio);
                    holder.progressTip.setVisibility(View.VISIBLE);
                    holder.txSpeed.setText("--");
                    holder.txPercent.setText("--");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    holder.downloadBtn.setImageResource(R.drawable.download_pause);
                }
                break;

            case 9902: // mixing audio and video
                if (!TextUtils.isEmpty(items.get(position).getAudioUrl())) {
                    AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            items.get(position).setStatus(7);
                        }
                    });
                    holder.progressTip.setText(R.string.mixing);
                    holder.progressTip.setVisibility(View.VISIBLE);
                    // While mixing, speed, progress and commands are hidden, and only the
                    // indeterminate wait bar shows.
                    holder.downloadContent.findViewById(R.id.speed_area).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.download_cmd_area).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.wait_progressBar).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public DownloadListAdapter(Context context, List<DownloadTask> items) {
        this.context = context;
        this.items = items;
        this.boundHolders = new CopyOnWriteArrayList<>();
        // Timer runs its task on its own thread. Label text changes are posted to the UI thread
        // through the Activity.
        timer = new Timer();
        // refreshes the speed label of every visible holder once a second
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The list is copy-on-write, so this loop walks a snapshot and holders added on
                // the UI thread during a tick show up on the next one.
                for (final ViewHolder holder : boundHolders) {
                    if (holder.txSpeed.isShown()) {
                        Object tag = holder.txSpeed.getTag();
                        if (tag != null) {
                            ByteRange byteRange = (ByteRange) tag;
                            // The difference covers one tick of about a second. For example,
                            // current 300000 and previous 100000 give 200000, formatted by
                            // formatSpeed.
                            final long speed = byteRange.getCurrent() - byteRange.getPrevious();
                            // counts ticks without progress; the label is only updated after five idle ticks
                            Object cancel = holder.txSpeed.getTag(R.id.cancel);
                            // Trace with no progress: idle ticks set the counter to 1, 2, 3, 4, 5,
                            // and the sixth idle tick sees 5, shows the zero speed and resets the
                            // counter to 0. Any tick with progress also resets it.
                            if (speed > 0 || cancel != null && (int) cancel >= 5) {
                                holder.txSpeed.setTag(R.id.cancel, 0);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.txSpeed.setText(AppUtils.formatSpeed(speed));
                                    }

                                });
                            } else {
                                holder.txSpeed.setTag(R.id.cancel, cancel == null ? new Integer(1) : ((int) cancel + 1));

                            }
                            // Moving previous up to current makes the next tick measure only the
                            // bytes that arrive after this one.
                            byteRange.setPrevious(byteRange.getCurrent());
                            holder.txSpeed.setTag(byteRange);
                        }
                    }
                }
            }
        }, 100, 1000);
    }

    /**
     * Attaches the adapter's shared listeners once per holder. They find the row through view
     * tags, so rebinding never has to replace them.
     */
    public ViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.download_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        holder.downloadBtn.setOnClickListener(actionClickListener);
        holder.deleteBtn.setOnClickListener(actionClickListener);
        holder.playBtn.setOnClickListener(actionClickListener);
        holder.shareBtn.setOnClickListener(actionClickListener);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setOnLongClickListener(itemLongClickListener);
        holder.cbSelectBox.setOnCheckedChangeListener(checkedChangeListener);
        // Registers the holder with the speed timer. Holders are never removed from this list.
        if (!boundHolders.contains(holder)) {
            boundHolders.add(holder);
        }
        return holder;
    }

    public void bindHolder(final ViewHolder holder, final int position) {
        // A recycled holder still carries the subscription from its previous task. Unsubscribing
        // it first keeps old task events from drawing into this row, and clearing the ByteRange
        // restarts the speed measurement.
        if (holder.downloadContent.getTag() != null) {
            Subscription subscription = (Subscription) holder.downloadContent.getTag();
            subscription.unsubscribe();
            holder.downloadContent.setTag(null);
            holder.txSpeed.setTag(null);
            subscriptions.put(position, null);
        }
        final DownloadTask task = items.get(position);
        // Each clickable view's tag points back to its holder. All listeners depend on this to
        // find the current position and task.
        holder.itemView.setTag(holder);
        holder.downloadBtn.setTag(holder);
        holder.deleteBtn.setTag(holder);
        holder.playBtn.setTag(holder);
        holder.shareBtn.setTag(holder);
        holder.cbSelectBox.setTag(holder);
        if (task.getStatus() == 0) {
            String thumbUrl = task.getFilePath();
            // Audio tasks use their thumbnail URL when they have one. Other completed tasks load
            // the saved file.
            if ("audio".equals(task.getType()) && task.getThumbnailUrl() != null) {
                thumbUrl = task.getThumbnailUrl();
            }
            Glide.with(context)
                    .load(thumbUrl)
                    .placeholder(R.mipmap.detail_thumbnail)
                    .error(R.mipmap.detail_thumbnail)
                    .into(holder.imgThumbnail);
            holder.downloadContent.setVisibility(View.GONE);
            holder.detailContent.setVisibility(View.VISIBLE);
            if (editMode == 1) {
                holder.detailContent.findViewById(R.id.cmd_area).setVisibility(View.INVISIBLE);
                holder.cbSelectBox.setVisibility(View.VISIBLE);
                if (selectedPositions.contains(position)) {
                    holder.cbSelectBox.setChecked(true);
                } else {
                    holder.cbSelectBox.setChecked(false);
                }
            } else {
                holder.detailContent.findViewById(R.id.cmd_area).setVisibility(View.VISIBLE);
                holder.cbSelectBox.setVisibility(View.GONE);
            }
            ((TextView) holder.detailContent.findViewById(R.id.title)).setText(task.getTitle());
            // A size of zero or less is filled in from the file on disk and saved in Realm, so
            // later binds skip the disk read.
            if (task.getSize() <= 0 && !"".equals(task.getFilePath())) {
                AppInitializer.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        task.setSize(AppUtils.getFileSize(new File(task.getFilePath())));
                    }
                });
            }
            ((TextView) holder.detailContent.findViewById(R.id.size)).setText(
                    AppUtils.formatSize(task.getSize()));

            // A null type is mapped to "unknown" first, because a switch on a null String throws
            // NullPointerException.
            switch (task.getType() == null ? "unknown" : task.getType()) {
                case "video":
                    ((ImageView) holder.detailContent.findViewById(R.id.format)).setImageResource(R.mipmap.type_video);
                    break;
                case "audio":
                    ((ImageView) holder.detailContent.findViewById(R.id.format)).setImageResource(R.mipmap.type_audio);
                    break;
                case "image":
                    ((ImageView) holder.detailContent.findViewById(R.id.format)).setImageResource(R.mipmap.type_image);
                    break;
                case "apk":
                    ((ImageView) holder.detailContent.findViewById(R.id.format)).setImageResource(R.mipmap.type_apk);
                    break;
                default:
                    ((ImageView) holder.detailContent.findViewById(R.id.format)).setImageResource(R.mipmap.type_unknown);
                    break;
            }

            if (task.getDuration() > 0) {
                holder.txDuration.setText(AppUtils.formatDuration(task.getDuration()));
                holder.txDuration.setVisibility(View.VISIBLE);
            } else {
                holder.txDuration.setVisibility(View.GONE);
            }
        } else {
            Glide.with(context)
                    .load(task.getThumbnailUrl())
                    .placeholder(R.mipmap.detail_thumbnail)
                    .error(R.mipmap.detail_thumbnail)
                    .into(holder.imgThumbnail);
            holder.detailContent.setVisibility(View.GONE);
            holder.downloadContent.setVisibility(View.VISIBLE);
            holder.txDuration.setVisibility(View.GONE);
            // In edit mode a mixing task (7) shows no checkbox and keeps its command area, so it
            // cannot be selected.
            if (editMode == 1 && task.getStatus() != 7) {
                holder.downloadContent.findViewById(R.id.download_cmd_area).setVisibility(View.INVISIBLE);
                holder.cbSelectBox.setVisibility(View.VISIBLE);
                if (selectedPositions.contains(position)) {
                    holder.cbSelectBox.setChecked(true);
                } else {
                    holder.cbSelectBox.setChecked(false);
                }
            } else {
                holder.downloadContent.findViewById(R.id.download_cmd_area).setVisibility(View.VISIBLE);
                holder.cbSelectBox.setVisibility(View.GONE);
            }
            ((TextView) holder.downloadContent.findViewById(R.id.download_title)).setText(task.getTitle());
            // Resets the views that status 6 and 7 change, so a recycled row does not keep a tip
            // or wait bar from another task.
            holder.progressTip.setVisibility(View.GONE);
            holder.downloadContent.findViewById(R.id.speed_area).setVisibility(View.VISIBLE);
            holder.downloadContent.findViewById(R.id.wait_progressBar).setVisibility(View.GONE);

            switch (task.getStatus()) {
                case 1: // not started
                    holder.txSpeed.setText(R.string.status_not_start);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.grey));
                    holder.txPercent.setText("");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    holder.downloadBtn.setImageResource(R.drawable.item_download_btn);
                    break;
                case 2: // waiting
                    holder.txSpeed.setText(R.string.status_waiting);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.grey));
                    holder.txPercent.setText("");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    holder.downloadBtn.setImageResource(R.drawable.download_pause);
                    break;

                case 3: // in progress
                    holder.txSpeed.setText("--");
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.red));
                    holder.txPercent.setText("");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    holder.downloadBtn.setImageResource(R.drawable.download_pause);

                    break;
                case 6: // downloading the audio track
                    holder.progressTip.setText(R.string.downloading_audio);
                    holder.progressTip.setVisibility(View.VISIBLE);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.red));
                    holder.txSpeed.setText("--");
                    holder.txPercent.setText("--");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    holder.downloadBtn.setImageResource(R.drawable.download_pause);
                    break;
                case 4: // paused
                    holder.txSpeed.setText(R.string.status_pause);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.grey));
                    holder.txPercent.setText("");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    holder.downloadBtn.setImageResource(R.drawable.item_download_btn);

                    break;
                case 5: // failed
                    holder.txSpeed.setText(R.string.status_failed);
                    holder.txSpeed.setTextColor(context.getResources().getColor(R.color.red));
                    holder.txPercent.setText("");
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    if (editMode == 0)
                        holder.downloadBtn.setImageResource(R.drawable.item_download_btn);
                    break;
                case 7: // mixing audio and video
                    holder.progressTip.setText(R.string.mixing);
                    holder.progressTip.setVisibility(View.VISIBLE);
                    holder.downloadContent.findViewById(R.id.speed_area).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.download_cmd_area).setVisibility(View.GONE);
                    holder.downloadContent.findViewById(R.id.wait_progressBar).setVisibility(View.VISIBLE);
                    break;

            }

            // Subscribes for this task's URLs. Every event is passed to onDownloadEvent with this
            // holder, which finds its row by current position.
            Subscription subscription = FileDownloader.getInstance(context).observeDownload(
                    task.getUrl(), task.getAudioUrl(), new Action1<DownloadEvent>() {
                        @Override
                        public void call(DownloadEvent event) {
                            onDownloadEvent(holder, event);
                        }
                    });

            // Stored on the view so the next bind of this holder can unsubscribe it.
            holder.downloadContent.setTag(subscription);

            // Ends any subscription stored for this position before replacing it, so one position
            // keeps only one live subscription in the map.
            if (subscriptions.get(position) != null) {
                (subscriptions.get(position)).unsubscribe();
            }

            subscriptions.put(position, subscription);
        }
    }

    public void setChangeListener(DoneCallback cb) {
        this.changeListener = cb;
    }

    public void setLongClickCallback(OnItemLongClickListener callback) {
        this.longClickCallback = callback;
    }

    /**
     * Rebinds every row so checkboxes and command areas reflect the new mode. Values other than 0
     * and 1 are treated like normal mode by the listeners.
     */
    public void setEditMode(int mode) {//0-normal, 1-action
        this.editMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Deletes the task's record, removes it from the list, animates the removal, then notifies
     * changeListener. position must be a valid index into items.
     */
    private void removeItem(DownloadTask task, int position) {
        DownloadDao.deleteByUrl(task);
        items.remove(position);
        notifyItemRemoved(position);
        if (changeListener != null) {
            changeListener.onDone();
        }
    }

    private void showDeleteDialog(final DownloadTask task, final int position,
                                  final boolean notifyFinish) {
        // The layout supplies the default title. notifyFinish replaces it with delete_task.
        View msgBox = View.inflate(context, R.layout.delete_dialog, null);
        if (notifyFinish) {
            ((TextView) msgBox.findViewById(R.id.title)).setText(R.string.delete_task);
        }
        final Dialog dialog = new Dialog(context, R.style.dialog);
        msgBox.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        msgBox.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The path and a second DownloadTask are made before deleteDownload, whose
                // callback removes the task from the list and the database.
                final String file = task.getFilePath();
                final DownloadTask taskForDeleteFile = new DownloadTask(task);
                // The dialog's checkbox decides whether the file on storage is deleted too.
                boolean deleteFile = ((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked();
                FileDownloader
                        .getInstance(context)
                        .deleteDownload(task.getUrl(), task.getAudioUrl(), new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                // The task is looked up in the list at callback time: rows may
                                // have moved since the dialog opened.
                                removeItem(task, items.indexOf(task));
                                Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                if (notifyFinish) {
                                    RxBus.getInstance().post(new TaskEvent("task_finish", null));
                                }
                            }
                        });

                // When chosen, the file is deleted and download_deleted is posted with the task
                // built before deletion.
                if (deleteFile) {
                    AppUtils.deleteFile(context, file);
                    RxBus.getInstance().post(new TaskEvent("download_deleted", taskForDeleteFile));
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(msgBox);
        dialog.show();
    }

    /**
     * Replaces the list and redraws every row. Selected positions and stored subscriptions are
     * kept.
     */
    public void setItems(List<DownloadTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<DownloadTask> getItems() {
        return items;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live set, so callers see later changes and any change they make affects
     * bindHolder.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((ViewHolder) viewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Cancels the speed timer and unsubscribes every stored subscription. A cancelled
     * java.util.Timer cannot be scheduled again, so the adapter should not be reused after this.
     */
    public void release() {
        Log.e("dlist", "stop timer and unsubscribe");
        cancelTimer();
        if (subscriptions != null) {
            for (Subscription s : subscriptions.values()) {
                if (s != null) {
                    s.unsubscribe();
                }
            }
        }
    }

    /**
     * Opens BrowserActivity with the page address in the "url" extra.
     */
    private void openBrowser(String url) {
        context.startActivity(
                new Intent(context, BrowserActivity.class)
                        .putExtra("url", url));
    }

    private void cancelTimer() {
        // Null check guards the field, though the constructor always sets it.
        if (timer != null) {
            timer.cancel();
        }
    }

}
