/*
 * Lists the security zones of smoke, CO and heat sensor types by giving ZonesListFragment a type
 * filter and an empty-list message.
 */
package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * Fragment to show fire, smoke and CO zones
 */
public class SmokeListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_security_zones);
        // Both CO and EI_CO are listed, so both CO kinds show here.
        mZoneFilter = new String[]{
                ZoneDeviceType.SMOKE.getJsonString(),
                ZoneDeviceType.CO.getJsonString(),
                ZoneDeviceType.EI_CO.getJsonString(),
                ZoneDeviceType.HEAT_SENSOR.getJsonString()
        };
    }
}
