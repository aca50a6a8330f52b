/*
 * Zone trigger step for panic pendant zones. The device id and zone index pass straight to the
 * base step, and ZONE_PANIC is its only push option.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Push choice for a panic pendant zone.
 */
public class ZonePanicTriggerPickerStep extends BaseZoneTriggerPickerStep {
    public ZonePanicTriggerPickerStep(final Context pContext, final String pDeviceId, final int pZoneIndex) {
        super(pContext, pDeviceId, pZoneIndex);
    }

    @Override
    void configurePushOptions() {
        this.mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZONE_PANIC};
    }
}
