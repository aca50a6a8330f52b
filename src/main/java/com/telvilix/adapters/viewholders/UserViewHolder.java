package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Holds the views for one user row. The access switch is only used by the per-device access list,
 * which makes it visible; the plain user list leaves it hidden.
 */
public class UserViewHolder extends BaseViewHolder {

    public final TextView mName;
    public final TextView mUsername;
    public final TextView mAccessType;
    public final CompoundButton mAccess;
    public String mUserId;
    public String mDeviceUserApiId;

    public UserViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(itemView, listener, longListener);
        mName = itemView.findViewById(R.id.name);
        mUsername = itemView.findViewById(R.id.username);
        mAccessType = itemView.findViewById(R.id.access_type);
        mAccess = itemView.findViewById(R.id.access);
        mAccess.setVisibility(View.GONE);
    }
}
