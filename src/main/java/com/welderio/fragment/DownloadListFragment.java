/*
 * Shows stored download tasks in a RecyclerView, switching to an empty view when there are none,
 * and carries out the files screen's tab operations through DownloadActions. A long press enters
 * selection mode on both the adapter and MyFilesActivity's top bar; deleteSelected removes the
 * chosen positions and reloads from the DAO. The download_list_need_update preference marks the
 * list stale: it is cleared when the view is built and after reloadIfNeeded reloads.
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
import com.welderio.adapter.DownloadListAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.FileListTab;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.callback.ReadyCallback;
import com.welderio.controller.DownloadActions;

/**
 * Download tab of the files screen.
 */
public class DownloadListFragment extends Fragment implements FileListTab {

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.empty_view)
    LinearLayout mEmptyView;

    private DownloadListAdapter adapter;

    private DownloadActions downloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because setupRecyclerView, run from onCreateView, reads tasks
        // through it.
        downloadManager = new DownloadActions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_list, null);
        // Binding must precede initViews, since setup uses both bound fields.
        ButterKnife.bind(this, v);
        initViews(v);

        // The list was just loaded, so a pending reload request is dropped.
        AppUtils.putBoolean(getContext(), "download_list_need_update", false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        adapter.release();
    }

    private void initViews(View v) {
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        adapter = new DownloadListAdapter(getActivity(), downloadManager.getDownloadTasks());
        adapter.setChangeListener(new DoneCallback() {
            @Override
            public void onDone() {
                updateEmptyState();
            }
        });
        adapter.setLongClickCallback(new OnItemLongClickListener() {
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
        // Also run from the adapter's change listener after it alters its items.
        if(adapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets mode 1 on adapter and top bar; exitSelectionMode resets only the adapter, to 0.
     */
    public void enterSelectionMode() {
        adapter.setEditMode(1);
        ((MyFilesActivity) getActivity()).changeTopbarMode(1);
    }

    @Override
    public void rescan(ReadyCallback callback) {

    }

    @Override
    public void deleteSelected(boolean deleteFiles) {
        // Reloading from the DAO rather than patching the list gives the remaining rows fresh
        // positions.
        downloadManager.deleteDownloads(adapter.getItems(), adapter.getSelectedPositions(), deleteFiles);
        adapter.setItems(downloadManager.getDownloadTasks());

        exitSelectionMode();
        updateEmptyState();
    }

    @Override
    public void exitSelectionMode() {
        adapter.setEditMode(0);
    }

    @Override
    public void toggleSort() {

    }

    @Override
    public void reloadIfNeeded() {
        // A detached fragment has no Context and skips the reload, leaving the flag set for a
        // later call.
        if(getContext() != null && AppUtils.getBoolean(getContext(), "download_list_need_update", false)) {
            adapter.setItems(downloadManager.getDownloadTasks());
            updateEmptyState();

            // 压回标记
            AppUtils.putBoolean(getContext(), "download_list_need_update", false);
        }
    }

    @Override
    public int getSelectedCount() {
        // Requires the adapter, which exists only after onCreateView.
        return adapter.getSelectedCount();
    }

}
