package com.welderio.callback;

import android.view.View;

/**
 * Like OnItemClickListener, but for a child view inside an item.
 */
public interface OnItemChildClickListener {
    void onItemChildClick(View view, int position);
}
