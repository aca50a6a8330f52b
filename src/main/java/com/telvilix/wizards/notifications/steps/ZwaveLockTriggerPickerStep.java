/*
 * Z-Wave trigger step for a lock node. The device id and node id pass to the base step, which is
 * offered three push options in array order: locked, unlocked, then jammed.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Push choices for a Z-Wave lock: locked, unlocked and jammed.
 */
public class ZwaveLockTriggerPickerStep extends BaseZwaveTriggerPickerStep {
    public ZwaveLockTriggerPickerStep(final Context pContext, final String pDeviceId, final int pNodeId) {
        super(pContext, pDeviceId, pNodeId);
    }

    @Override
    void configurePushOptions() {
        this.mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZWAVE_LOCK_LOCKED, PushNoticeOptions.ZWAVE_LOCK_UNLOCKED, PushNoticeOptions.ZWAVE_LOCK_JAMMED};
    }
}
