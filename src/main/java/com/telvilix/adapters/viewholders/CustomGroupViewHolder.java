package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Row for one user-defined group (tag): its name and how many items it holds.
 */
public class CustomGroupViewHolder extends BaseViewHolder {
    public final TextView mGroupName;
    public final TextView mItemCount;

    public CustomGroupViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(itemView, listener, longListener);
        mGroupName = itemView.findViewById(R.id.group_name);
        mItemCount = itemView.findViewById(R.id.item_count);
    }
}
