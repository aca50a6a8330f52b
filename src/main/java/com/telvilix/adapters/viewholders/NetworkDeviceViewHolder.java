/*
 * Caches the six text views of one network device row, which the adapter fills on each bind.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Holds the views for one device found on the local network.
 */
public class NetworkDeviceViewHolder extends BaseViewHolder {

    /**
     * All fields are final and set once in the constructor; a layout without one of these ids
     * leaves that field null.
     */
    public final TextView mName;
    public final TextView mDescription;
    public final TextView mIpAddress;
    public final TextView mMacAddress;
    public final TextView mManufacturer;
    public final TextView mLastSeen;

    public NetworkDeviceViewHolder(View itemView, OnItemClickListener listener) {
        // No long-click listener is passed, so BaseViewHolder receives only the given click
        // listener.
        super(itemView, listener, null);
        mName = itemView.findViewById(R.id.device_name);
        mDescription = itemView.findViewById(R.id.device_description);
        mIpAddress = itemView.findViewById(R.id.device_ip_address);
        mMacAddress = itemView.findViewById(R.id.device_mac_address);
        mManufacturer = itemView.findViewById(R.id.device_manufacturer);
        mLastSeen = itemView.findViewById(R.id.last_seen);
    }
}
