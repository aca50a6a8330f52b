/*
 * Lists the security zones of four PIR motion-sensor types by giving ZonesListFragment a type
 * filter and an empty-list message.
 */
package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * Fragment to show motion zones
 */
public class MotionListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_security_zones);
        // The filter holds each type's JSON string, not the enum constant.
        mZoneFilter = new String[]{
                ZoneDeviceType.PIR.getJsonString(),
                ZoneDeviceType.INDOOR_PIR.getJsonString(),
                ZoneDeviceType.OUTDOOR_PIR.getJsonString(),
                ZoneDeviceType.OPTEX_360_PIR.getJsonString()
        };
    }
}
