package com.telvilix.adapters.viewholders;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Holds the views for one system row: icon, name and online state.
 */
public class SystemViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mOnline;

    public SystemViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView, listener, null);
        mIcon = itemView.findViewById(R.id.icon);
        mName = itemView.findViewById(R.id.name);
        mOnline = itemView.findViewById(R.id.status);
    }

    /**
     * Fills the name and the online state from a devices row with "name" and "online" columns.
     */
    public void processCursor(Cursor cursor) {
        mName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        boolean online = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
        mOnline.setText(online ? R.string.online : R.string.offline);
    }
}
