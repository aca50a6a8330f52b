/*
 * Maps each kind of alarm to a numeric code, a label string, a display string resource and, for
 * some kinds, a list of server event codes. Lookups go the other way: getFromValue turns a numeric
 * code or label back into a constant and falls back to NO_ALARM. getFromEventCode finds the kind
 * whose event-code list holds a given code. Only kinds flagged for cancel and confirm carry event
 * codes, and getFromEventCode relies on that pairing.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum AlarmType implements Displayable,Mapable
{
	AUXILIARY(6,"Auxiliary", null,R.string.aux_alarm,false),
	CARBON_MONO(2,"Carbon Monoxide", new int[] {162},R.string.co_alarm,true),
	FIRE(1,"Fire", new int[]{110,111,112,113,114,116,117,118},R.string.fire_alarm,true),
	HI_TEMP(8,"High Temperature", null, R.string.high_temp_alarm, false),
	INTRUSION(4,"Intrusion", new int[]{130,131,132,133,134,135,136},R.string.intrusion_alarm,true),
	LOW_TEMP(7,"Low Temperature", null, R.string.low_temp_alarm,false),
	NO_ALARM(0,"No Alarm",null, R.string.no_alarm,false),
	PANIC(3,"Panic", null, R.string.panic_alarm,false),
	SILENT(10,"Silent Panic", null, R.string.silent_panic,false),
	GENERIC(11,"Generic Alarm", new int[] {140},R.string.general_alarm,true),
	TAMPER(5,"Tamper", new int[] {137},R.string.panel_tamper_alarm,true),
	WATER_LEVEL(9,"Water Level", null, R.string.water_level_alarm, false),
	ANY_ALARM(255,"any", null, R.string.any_alarm,false);

	// Byte value for alarm identification.
	private final int mByteCode;
	// JSON string for alarm identification.
	private final String mJsonString;
	// Event code from server
	private final int mEventCodes[];
	// Displayable string resource id
	private final int mStringResourceId;
	// Does this alarm type support cancel and confirm actions.
	private final boolean mCancelConfirm;

	AlarmType(int byteCode, String jsonString, int[] eventCodes, int stringResourceId, boolean supportsCancelConfirm)
    {
    	mByteCode = byteCode;
    	mJsonString = jsonString;
    	mEventCodes = eventCodes;
    	mStringResourceId = stringResourceId;
    	mCancelConfirm = supportsCancelConfirm;
    }

	@Override
	public int getByteCode()
	{
		return mByteCode;
	}

	public int[] getEventCodes()
	{
		// Returns the constant's own array, not a copy, so writing into it changes what
		// getFromEventCode matches. It is null for every kind that does not support cancel and
		// confirm.
		return mEventCodes;
	}

	@Override
	public String getJsonString()
	{
		return mJsonString;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}

	public boolean supportsCancelConfirm()
	{
		return mCancelConfirm;
	}

	/**
	 * Get an AlarmType enum value based on a numerical event code.
	 * @param eventCode The number to match to an AlarmType enum value.
	 * @return The matching AlarmType enum value. If no match is found, this is null.
	 */
	public static AlarmType getFromEventCode(int eventCode)
	{
		AlarmType matchValue = null;

		for(AlarmType alarmType : AlarmType.values())
		{
			// Every constant flagged false has a null code array, so this check also keeps the
			// inner loop off null. A new constant flagged true needs a non-null array.
			if (alarmType.supportsCancelConfirm())
			{
				int eventCodes[] = alarmType.getEventCodes();

				for(int code : eventCodes)
				{
					if (code == eventCode)
					{
						matchValue = alarmType;
						// The break leaves only the inner loop and the outer loop keeps scanning,
						// but the listed codes hold no duplicates. So 137 yields TAMPER, and an
						// unlisted code such as 999 leaves null.
						break;
					}
				}
			}
		}
		return matchValue;
	}
	
	public static AlarmType getFromValue(int value)
    {
        switch (value)
        {
        	case 0: return NO_ALARM;
            case 1: return FIRE;
            case 2: return CARBON_MONO;
            case 3: return PANIC;
            case 4: return INTRUSION;
            case 5: return TAMPER;
            case 6: return AUXILIARY;
            case 7: return LOW_TEMP;
            case 8: return HI_TEMP;
            case 9: return WATER_LEVEL;
            case 10: return SILENT;
            case 11: return GENERIC;
            case 255: return ANY_ALARM;
        }
        
        // Unknown numbers such as 12 fall back to NO_ALARM, so a NO_ALARM result does not show
        // whether the input was 0 or unrecognized.
        return NO_ALARM;
    }
	
	public static AlarmType getFromValue(String value)
    {
		// Matching is exact and case-sensitive against the label strings; null, empty or unmatched
		// input such as "fire" gives NO_ALARM.
		if (TextUtils.isEmpty(value)) return NO_ALARM;
        switch (value)
        {
        	case "No Alarm": return NO_ALARM;
            case "Fire": return FIRE;
            case "Carbon Monoxide": return CARBON_MONO;
            case "Panic": return PANIC;
            case "Intrusion": return INTRUSION;
            case "Tamper": return TAMPER;
            case "Auxiliary": return AUXILIARY;
            case "Low Temperature": return LOW_TEMP;
            case "High Temperature": return HI_TEMP;
            case "Water Level": return WATER_LEVEL;
            case "Silent Panic": return SILENT;
            case "Generic Alarm": return GENERIC;
            case "any": return ANY_ALARM;
        }
        
        return NO_ALARM;
    }
}
