/*
 * Maps notification event categories to their JSON keys, display string resources and a hide flag.
 * getFromValue turns an incoming key back into a constant, and the getters expose each stored
 * field. TEST_MISC and UNKNOWN are the only constants created with the hide flag set.
 */
package com.telvilix.enums;

import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.enums.helix.Displayable;

/**
 * This enum represents the possible types of notification events
 */
public enum NotificationEvent implements Displayable {
	ALARMS("alarms", R.string.alarms, false),
	ARM_DISARM("openClose", R.string.arm_state_changes, false),
	BYPASSES("bypassesDisables", R.string.bypasses_disables, false),
	SUPERVISORY("supervisory", R.string.supervision_changes, false),
	TEST_MISC("testMisc", R.string.test_misc, true),
	TROUBLES("troubles", R.string.troubles, false),
    MOTION("motion", R.string.motion, false),
    DOORBELL("doorbell", R.string.doorbell, false),
	UNKNOWN("unknown", R.string.unknown_type, true);
	
	/**
     * Gets the event type based on the associated string value
     *
     * @param value
     *            the value to get the event type from
     * @return the {@link NotificationEvent} associated with <code>value</code>,
     *         returns {@link NotificationEvent#UNKNOWN} if <code>value</code> is not valid
     */
    public static NotificationEvent getFromValue(final String value) {
        NotificationEvent returnEvent = null;

        // Null or empty input becomes UNKNOWN before the switch, because switching on a null
        // String would throw a NullPointerException.
        if (TextUtils.isEmpty(value)) {
            returnEvent = UNKNOWN;
        } else {
            // Matching is exact and case-sensitive against the same literals passed to the
            // constructors, so "Alarms" falls through to UNKNOWN, and a constant added without its
            // own case here would also map back to UNKNOWN.
            switch (value) {
                case "alarms":
                    returnEvent = ALARMS;
                    break;
                case "openClose":
                    returnEvent = ARM_DISARM;
                    break;
                case "bypassesDisables":
                    returnEvent = BYPASSES;
                    break;
                case "supervisory":
                    returnEvent = SUPERVISORY;
                    break;
                case "testMisc":
                    returnEvent = TEST_MISC;
                    break;
                case "troubles":
                    returnEvent = TROUBLES;
                    break;
                case "motion":
                    returnEvent = MOTION;
                    break;
                case "doorbell":
                    returnEvent = DOORBELL;
                    break;
                default:
                    returnEvent = UNKNOWN;
            }
        }

        return returnEvent;
    }
	
	/**
	 * Key used for this category in JSON, and the value getFromValue matches on.
	 */
	private final String mJsonString;
    private final int mStringResourceId;
	/**
	 * True only for TEST_MISC and UNKNOWN, and read back through shouldHide.
	 */
	private final boolean mHide;

	NotificationEvent(String jsonString, int stringResourceId, boolean hide) {
		mJsonString = jsonString;
        mStringResourceId = stringResourceId;
		mHide = hide;
	}
	
	public String getJsonString() {
		return mJsonString;
	}

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
	
	public boolean shouldHide() {
		return mHide;
	}
}
