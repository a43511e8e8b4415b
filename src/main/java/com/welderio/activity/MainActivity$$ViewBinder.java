/*
 * Binds MainActivity's recycler_view and count_view to its mRecyclerView and mCountView fields
 * through ButterKnife's finder, which fails when either view is missing, and sets both fields back
 * to null on unbind.
 */
package com.welderio.activity;

import butterknife.ButterKnife;

import com.welderio.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'"), R.id.recycler_view, "field 'mRecyclerView'");
        target.mCountView = finder.castView(finder.findRequiredView(source, R.id.count_view, "field 'mCountView'"), R.id.count_view, "field 'mCountView'");

    }

    @Override
    public void unbind(T target) {
        target.mRecyclerView = null;
        target.mCountView = null;
    }
}
