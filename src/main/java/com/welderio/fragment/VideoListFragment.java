/*
 * Shows local video items in a RecyclerView, falling back to an empty view, and carries out the
 * files screen's tab operations through VideoManager. A rescan chains a media scan and a VideoDao
 * sync before reloading; toggling the sort stores the new direction and reloads. The
 * video_list_need_update preference flags a stale list: it is reset when the view is built and
 * after reloadIfNeeded has reloaded.
 */
package com.welderio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welderio.R;
import com.welderio.activity.MyFilesActivity;
import com.welderio.adapter.VideoListAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.FileListTab;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.callback.ReadyCallback;
import com.welderio.controller.VideoManager;
import com.welderio.dao.VideoDao;
import com.welderio.download.MediaFileHelper;

/**
 * Video tab of the files screen.
 */
public class VideoListFragment extends Fragment implements FileListTab {

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.empty_view)
    LinearLayout mEmptyView;

    private VideoListAdapter adapter;

    private VideoManager videoManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, whose setup loads the initial list through it.
        videoManager = new VideoManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_list, null);
        ButterKnife.bind(this, v);
        initViews(v);

        // A fresh list was just loaded, so any earlier reload request is cleared.
        AppUtils.putBoolean(getContext(), "video_list_need_update", false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    private void initViews(View v) {
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // The initial order comes from the stored video_sort direction.
        adapter = new VideoListAdapter(getActivity(), videoManager.getVideoList());
        adapter.setDeleteListener(new DoneCallback() {
            @Override
            public void onDone() {
                updateEmptyState();
            }
        });
        adapter.setSelectListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                enterSelectionMode();
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Also triggered by the adapter's delete listener, so the empty view appears once the last
        // item goes.
        if(adapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void enterSelectionMode() {
        // Mode 1 goes to both the adapter and the MyFilesActivity top bar; exitSelectionMode sets
        // only the adapter back to 0.
        adapter.setSelectMode(1);
        ((MyFilesActivity) getActivity()).changeTopbarMode(1);
    }

    @Override
    public void rescan(final ReadyCallback callback) {
        // 媒体资源扫描完成后，同步到视频列表
        MediaFileHelper.scanMedia(getContext(), new ReadyCallback() {
            @Override
            public void onReady() {
                // Syncing waits for the media scan callback, so the DAO reads the updated media
                // store.
                VideoDao.scanAndSync(getContext(), new ReadyCallback() {
                    @Override
                    public void onReady() {
                        // A null callback still triggers the scan and sync, but skips reloading
                        // the list.
                        if(callback != null) {
                            adapter.setItems(videoManager.getVideoList());
                            updateEmptyState();

                            callback.onReady();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void deleteSelected(boolean deleteFiles) {
        // VideoManager.deleteVideos takes no file flag and deletes each file together with its
        // record.
        videoManager.deleteVideos(adapter.getItems(), adapter.getSelectedPositions());
        // A fresh DAO load replaces the list, so the remaining rows get new positions.
        adapter.setItems(videoManager.getVideoList());

        exitSelectionMode();
        updateEmptyState();
    }

    @Override
    public void exitSelectionMode() {
        adapter.setSelectMode(0);
    }

    @Override
    public void toggleSort() {
        // The stored direction flips before the reload so the new order takes effect at once.
        videoManager.toggleVideoSort();
        adapter.setItems(videoManager.getVideoList());
    }

    @Override
    public void reloadIfNeeded() {
        // Without a Context the fragment is detached; the flag stays set for the next call.
        if(getContext() != null && AppUtils.getBoolean(getContext(), "video_list_need_update", false)) {
            adapter.setItems(videoManager.getVideoList());
            updateEmptyState();

            // 压回标记
            AppUtils.putBoolean(getContext(), "video_list_need_update", false);
        }
    }

    @Override
    public int getSelectedCount() {
        // Works only once onCreateView has built the adapter.
        return adapter.getSelectedCount();
    }

}
