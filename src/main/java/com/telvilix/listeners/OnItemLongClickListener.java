package com.telvilix.listeners;

import android.view.View;

/**
 * Long click on an item of a RecyclerView list. Returns true when the click was consumed.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position, long id);
}
