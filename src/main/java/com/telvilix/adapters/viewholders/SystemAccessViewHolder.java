package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Holds the views for one system row of a user's access list, with the switch that grants or
 * denies access. mDeviceId and mDeviceUserApiId are set by the adapter on each bind.
 */
public class SystemAccessViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mMac;
    public final CompoundButton mAccess;
    public String mDeviceId;
    public String mDeviceUserApiId;

    public SystemAccessViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView, listener, null);
        mIcon = itemView.findViewById(R.id.icon);
        mName = itemView.findViewById(R.id.name);
        mMac = itemView.findViewById(R.id.mac);
        mAccess = itemView.findViewById(R.id.access);
    }
}
