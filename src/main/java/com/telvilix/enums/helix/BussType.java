/*
 * Names the combinations of three capabilities (full control, virtual keypad and key switch), with
 * a code and a label string for each. The code is a bit set: 1 for full control, 2 for virtual
 * keypad and 4 for key switch. getFromBooleans builds that code, and getFromValue turns it back
 * into a constant, defaulting to NONE.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

public enum BussType implements Mapable
{
	NONE(0,"none"),
	FULL_CONTROL_ONLY(1,"fullOnly"),
	VIRTUAL_KEYPAD_ONLY(2,"vkpOnly"),
	FULL_CONTROL_AND_VIRTUAL_KEYPAD(3,"fullAndVkp"),
	KEY_SWITCH_ONLY(4,"ksOnly"),
	FULL_CONTROL_AND_KEY_SWITCH(5,"fullAndKs"),
	VIRTUAL_KEYPAD_AND_KEY_SWITCH(6,"vkpAndKs"),
	ALL(7,"all");
	
	private final int mByteCode;
	private final String mJsonString;
	
	private BussType(int byteCode, String jsonString)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
    }
	
	@Override
	public int getByteCode()
	{
		return mByteCode;
	}

	@Override
	public String getJsonString()
	{
		return mJsonString;
	}
	
	public static BussType getFromValue(int value)
    {
        switch (value)
        {
            case 0: return NONE;
            case 1: return FULL_CONTROL_ONLY;
            case 2: return VIRTUAL_KEYPAD_ONLY;
            case 3: return FULL_CONTROL_AND_VIRTUAL_KEYPAD;
            case 4: return KEY_SWITCH_ONLY;
            case 5: return FULL_CONTROL_AND_KEY_SWITCH;
            case 6: return VIRTUAL_KEYPAD_AND_KEY_SWITCH;
            case 7: return ALL;
        }
        
        return NONE;
    }
	
	public static BussType getFromValue(String value)
    {
		if (TextUtils.isEmpty(value)) return NONE;
        switch (value)
        {
            case "none": return NONE;
            case "fullOnly": return FULL_CONTROL_ONLY;
            case "vkpOnly": return VIRTUAL_KEYPAD_ONLY;
            case "fullAndVkp": return FULL_CONTROL_AND_VIRTUAL_KEYPAD;
            case "ksOnly": return KEY_SWITCH_ONLY;
            case "fullAndKs": return FULL_CONTROL_AND_KEY_SWITCH;
            case "vkpAndKs": return VIRTUAL_KEYPAD_AND_KEY_SWITCH;
            case "all": return ALL;
        }
        
        return NONE;
    }
	
	public static BussType getFromBooleans(boolean fullControl, boolean vKeypad, boolean keySwitch)
	{
		// Full control and key switch give 1 + 4 = 5, FULL_CONTROL_AND_KEY_SWITCH; all three false
		// give 0, NONE. Every sum from 0 to 7 has a case, so the NONE fallback is never reached
		// from here.
		int val = 0;
		if (fullControl) val += 1;
		if (vKeypad) val += 2;
		if (keySwitch) val += 4;
		
		return getFromValue(val);
	}
}
