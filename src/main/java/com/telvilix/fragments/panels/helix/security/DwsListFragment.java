/*
 * Narrows the shared zones list to door, window, glass-break, tilt and related zones by filling
 * the parent's zone filter with the JSON strings of the nine device types that belong in this
 * list.
 */
package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * Fragment to show DWS zones
 */
public class DwsListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        // The empty text covers the case where the device has none of the nine types.
        setEmptyText(R.string.no_dws);
        mZoneFilter = new String[]{
                ZoneDeviceType.DWS.getJsonString(),
                ZoneDeviceType.OUTDOOR_DWS.getJsonString(),
                ZoneDeviceType.EIGHT_ZONE.getJsonString(),
                ZoneDeviceType.GLASS_BREAK.getJsonString(),
                ZoneDeviceType.GLASS_BREAK_LP.getJsonString(),
                ZoneDeviceType.MICRO.getJsonString(),
                ZoneDeviceType.LL_DWS.getJsonString(),
                ZoneDeviceType.TILT.getJsonString(),
                ZoneDeviceType.MEMS_TILT.getJsonString()
        };
    }
}
