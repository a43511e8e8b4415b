/*
 * Reports a click on a list item, with its view and adapter position.
 */
package com.welderio.callback;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
