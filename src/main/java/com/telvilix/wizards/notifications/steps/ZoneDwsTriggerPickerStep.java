/*
 * Zone trigger step for door/window zones. The device id and zone index pass to the base step, and
 * it offers two push options, ZONE_OPEN then ZONE_CLOSED, in that array order.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Push choices for a door/window style zone: opened and closed.
 */
public class ZoneDwsTriggerPickerStep extends BaseZoneTriggerPickerStep {
    public ZoneDwsTriggerPickerStep(final Context pContext, final String pDeviceId, final int pZoneIndex) {
        super(pContext, pDeviceId, pZoneIndex);
    }

    @Override
    void configurePushOptions() {
        this.mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZONE_OPEN, PushNoticeOptions.ZONE_CLOSED};
    }
}
