/*
 * Zone trigger step for glass-break zones. The device id and zone index pass straight to the base
 * step, and ZONE_GLASSBREAK is its only push option.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Push choice for a glass-break zone.
 */
public class ZoneGlassbreakTriggerPickerStep extends BaseZoneTriggerPickerStep {
    public ZoneGlassbreakTriggerPickerStep(final Context pContext, final String pDeviceId, final int pZoneIndex) {
        super(pContext, pDeviceId, pZoneIndex);
    }

    @Override
    void configurePushOptions() {
        this.mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZONE_GLASSBREAK};
    }
}
