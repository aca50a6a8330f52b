/*
 * Zone trigger step for a zone's low temperature input. The device id and zone index pass straight
 * to the base step, and ZONE_LOW_TEMP is its only push option.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Push choice for the low temperature input of a zone.
 */
public class ZoneLowTempTriggerPickerStep extends BaseZoneTriggerPickerStep {
    public ZoneLowTempTriggerPickerStep(final Context pContext, final String pDeviceId, final int pZoneIndex) {
        super(pContext, pDeviceId, pZoneIndex);
    }

    @Override
    void configurePushOptions() {
        this.mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZONE_LOW_TEMP};
    }
}
