package com.welderio.callback;

import android.view.View;

/**
 * Receives the long-pressed item view and its adapter position.
 */
public interface OnItemLongClickListener {
    void onItemLongClick(View view, int position);
}
