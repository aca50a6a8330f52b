package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * Fragment to show the zones of no other category (repeaters, generic, unknown, panic)
 */
public class OtherListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_security_zones);
        mZoneFilter = new String[]{
                ZoneDeviceType.REPEATER.getJsonString(),
                ZoneDeviceType.GENERIC.getJsonString(),
                ZoneDeviceType.UNKNOWN.getJsonString(),
                ZoneDeviceType.PENDANT_PANIC.getJsonString()
        };
    }
}
