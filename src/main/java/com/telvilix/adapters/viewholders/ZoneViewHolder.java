/*
 * Holds the views of one zone list item (icon, two state texts, name and options button) and
 * per-zone fields as public members for an adapter to fill. A tap on the options button is passed
 * on to the long-click listener.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

public final class ZoneViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mState;
    public final TextView mState2;
    public final TextView mZoneName;
    public ImageView mZoneOptions;
    public HandledRunnable mMomentaryRunnable;
    public String mDeviceId;
    public int mZoneIndex;

    public ZoneViewHolder(View itemView, final OnItemClickListener listener, final OnItemLongClickListener l) {
        super(itemView, null, null);
        mIcon = itemView.findViewById(R.id.zone_icon);
        mState = itemView.findViewById(R.id.zone_state);
        mState2 = itemView.findViewById(R.id.zone_state_2);
        mZoneName = itemView.findViewById(R.id.zone_name);
        mZoneOptions = itemView.findViewById(R.id.zone_options);
        // The tap is reported as a long click with getBindingAdapterPosition and getItemId; when l
        // is null, the tap does nothing.
        mZoneOptions.setOnClickListener((v) -> {
            if (l != null) {
                l.onItemLongClick(itemView, getBindingAdapterPosition(), getItemId());
            }
        });
    }

}
