/*
 * Assigns a DownloadListFragment's list and empty-state fields from the recycler_view and
 * empty_view views found in the source, and clears them on unbind.
 */
package com.welderio.fragment;

import butterknife.ButterKnife;

import com.welderio.R;

public class DownloadListFragment$$ViewBinder<T extends DownloadListFragment>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the given field name when the id is absent.
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'"), R.id.recycler_view, "field 'mRecyclerView'");
        target.mEmptyView = finder.castView(finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'"), R.id.empty_view, "field 'mEmptyView'");
    }

    @Override
    public void unbind(T target) {
        target.mRecyclerView = null;
        target.mEmptyView = null;
    }
}
