package com.telvilix.listeners;

import android.view.View;

/**
 * Click on an item of a RecyclerView list.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position, long id);
}
