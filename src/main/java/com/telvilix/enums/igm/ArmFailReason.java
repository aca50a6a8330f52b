/*
 * Turns a reason string into an ArmFailReason, returning NO_FAIL for a null, empty or unregistered
 * string. The static table is filled once when the enum loads and is only read afterwards.
 */
package com.telvilix.enums.igm;

import android.text.TextUtils;

import java.util.HashMap;

public enum ArmFailReason {
    NO_FAIL("noFailure", 0),
    ZONES("openOrTamperedZone", 0),
    ALREADY_ARMED("alreadyArmed", 0),
    ALARM("activeAlarm", 0),
    PERMISSION("invalidAuthLevel", 0),
    PROGRAM_MODE("inProgramMode", 0),
    GENERAL("generalArmingFailure", 0),
    PROTEST("protestOpenZones", 0);

    /**
     * NO_FAIL is left out, so "noFailure" reaches NO_FAIL through the fallback rather than through
     * this table.
     */
    private static final HashMap<String, ArmFailReason> sValueMap =
            new HashMap<>();

    static {
        sValueMap.put(ZONES.getValueString(), ZONES);
        sValueMap.put(ALREADY_ARMED.getValueString(), ALREADY_ARMED);
        sValueMap.put(ALARM.getValueString(), ALARM);
        sValueMap.put(PERMISSION.getValueString(), PERMISSION);
        sValueMap.put(PROGRAM_MODE.getValueString(), PROGRAM_MODE);
        sValueMap.put(GENERAL.getValueString(), GENERAL);
        sValueMap.put(PROTEST.getValueString(), PROTEST);
    }

    /**
     * "alreadyArmed" yields ALREADY_ARMED, while "" or any unlisted string yields NO_FAIL, so
     * callers never get null.
     */
    public static ArmFailReason getFromValueString(String valueString) {
        if (TextUtils.isEmpty(valueString))
            return NO_FAIL;
        ArmFailReason armFailReason = sValueMap.get(valueString);
        return armFailReason != null ? armFailReason : NO_FAIL;
    }

    private final String mValueString;
    /**
     * Every constant here is constructed with 0.
     */
    private final int mStringResourceId;

    private ArmFailReason(String valueString, int stringResourceId) {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    public int getStringResourceId() {
        return mStringResourceId;
    }

    public String getValueString() {
        return mValueString;
    }

}
