/*
 * Lists the three arming options, each with a numeric code, a label string and a display string
 * resource, and turns a code or label back into its option. Both lookups here return null for
 * anything unmatched instead of falling back to a default constant.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum ArmingOptions implements Mapable, Displayable
{
	ARM_SILENT(0,"armSilent",R.string.arm_silent),
	NO_ENTRY_DELAY(1,"noEntryDelay", R.string.arm_no_entry_delay),
	SILENT_PROTEST(2,"silentProtest",R.string.silent_protest);

	// Byte value for arming option identification.
	private final int mByteCode;
	// JSON string for arming option identification.
	private final String mJsonString;
	// String resource id for arming option display.
	private final int mStringResourceId;

    private ArmingOptions(int byteCode, String jsonString, int stringResourceId)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }
	
    public int getByteCode() { return mByteCode; }
    public String getJsonString() { return mJsonString; }
    public int getStringResourceId() { return mStringResourceId; }

	/*
	 * -------------- Static Utility Methods ----------------
	 */
    
    public static ArmingOptions getFromValue(int value)
    {
        switch (value)
        {
            case 0: return ARM_SILENT;
            case 1: return NO_ENTRY_DELAY;
            case 2: return SILENT_PROTEST;
        }
        
        // Any code outside 0 to 2 returns null, so callers must check the result before use.
        return null;
    }
    
    public static ArmingOptions getFromValue(String value)
    {
    	// Null, empty or unmatched labels, including differently cased ones, return null.
    	if (TextUtils.isEmpty(value)) return null;
    	switch(value)
		{
			case "armSilent":return ARM_SILENT;
			case "noEntryDelay":return NO_ENTRY_DELAY;
			case "silentProtest":return SILENT_PROTEST;
		}

        return null;
    }
}
