/*
 * Shows the device's music items in a RecyclerView with an empty-state fallback and carries out
 * the files screen's tab operations through MusicManager. Rescanning runs a media scan, then a DAO
 * sync, and only then reloads the list; sorting flips the stored direction and reloads. The
 * music_list_need_update preference marks the list stale: it is cleared when the view is built and
 * after reloadIfNeeded reloads.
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
import com.welderio.adapter.MusicListAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.callback.DoneCallback;
import com.welderio.callback.FileListTab;
import com.welderio.callback.OnItemLongClickListener;
import com.welderio.callback.ReadyCallback;
import com.welderio.controller.MusicManager;
import com.welderio.dao.MusicDao;
import com.welderio.download.MediaFileHelper;

/**
 * Music tab of the files screen.
 */
public class MusicListFragment extends Fragment implements FileListTab {

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.empty_view)
    LinearLayout mEmptyView;

    private MusicListAdapter adapter;

    private MusicManager musicManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so setupRecyclerView can read the list through it.
        musicManager = new MusicManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_list, null);
        ButterKnife.bind(this, v);
        initViews(v);

        // The list was just loaded, so a pending reload request is dropped.
        AppUtils.putBoolean(getContext(), "music_list_need_update", false);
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
        // The first order follows the stored music_sort direction.
        adapter = new MusicListAdapter(getActivity(), musicManager.getMusicList());
        adapter.setChangeListener(new DoneCallback() {
            @Override
            public void onDone() {
                updateEmptyState();
            }
        });
        adapter.setItemLongClickListener(new OnItemLongClickListener() {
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
        // Shows the empty view when the adapter holds no items; the adapter's change listener also
        // runs this.
        if(adapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void enterSelectionMode() {
        // Puts the adapter and the MyFilesActivity top bar in mode 1; exitSelectionMode resets
        // only the adapter, to 0.
        adapter.setMode(1);
        ((MyFilesActivity) getActivity()).changeTopbarMode(1);
    }

    @Override
    public void rescan(final ReadyCallback callback) {
        // 媒体资源扫描完成后，同步到音乐列表
        MediaFileHelper.scanMedia(getContext(), new ReadyCallback() {
            @Override
            public void onReady() {
                // The sync starts only after the media scan finishes, so the DAO sees the
                // scanner's results.
                MusicDao.scanAndSync(getContext(), new ReadyCallback() {
                    @Override
                    public void onReady() {
                        // With a null callback the sync still runs, but the list is not reloaded
                        // here.
                        if(callback != null) {
                            adapter.setItems(musicManager.getMusicList());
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
        // MusicManager.deleteMusic takes no file flag and removes each file along with its record.
        musicManager.deleteMusic(adapter.getItems(), adapter.getSelectedPositions());
        // Reloading from the DAO gives the remaining rows fresh positions for the next selection.
        adapter.setItems(musicManager.getMusicList());

        exitSelectionMode();
        updateEmptyState();
    }

    @Override
    public void exitSelectionMode() {
        adapter.setMode(0);
    }

    @Override
    public void toggleSort() {
        // The preference is flipped first so the reload below uses the new direction.
        musicManager.toggleMusicSort();
        adapter.setItems(musicManager.getMusicList());
    }

    @Override
    public void reloadIfNeeded() {
        // Skipped while detached, when there is no Context, leaving the flag set for a later call.
        if(getContext() != null && AppUtils.getBoolean(getContext(), "music_list_need_update", false)) {
            adapter.setItems(musicManager.getMusicList());
            updateEmptyState();

            // 压回标记
            AppUtils.putBoolean(getContext(), "music_list_need_update", false);
        }
    }

    @Override
    public int getSelectedCount() {
        // Requires onCreateView to have created the adapter.
        return adapter.getSelectedCount();
    }

}
