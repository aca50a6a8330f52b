package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike the other enums, most fields here can change. configureForPanel and setAvailableOptions
 * rewrite the shared constants, so every user sees the most recently configured panel.
 */
public enum ArmingLevel implements Mapable, Displayable
{
	LEVEL_1(1,"level1", R.string.disarmed, R.string.disarm, R.string.disarm, R.string.can_disarm, false),
	LEVEL_2(2,"level2", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, false),
	LEVEL_3(3,"level3", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	LEVEL_4(4,"level4", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	LEVEL_5(5,"level5", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	LEVEL_6(6,"level6", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	LEVEL_7(7,"level7", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	LEVEL_8(8,"level8", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),
	ANY(255,"any", R.string.any_change, R.string.any_change, R.string.any_change, 0, false);

	// Byte value for arming level identification.
	private final int mByteCode;
	// JSON string for arming level identification.
	private String mJsonString;
	// String resource id for arming level display.
	private int mStringResourceId;
	// String resource id for the action text for the level.
	private int mActionStringResourceId;
	// String resource id for the button text for the level.
	private int mButtonStringResourceId;
	// String resource id for a permission needed to perform the operation.
	private int mPermissionStringResourceId;
	// Drawable resource id for the level.
	private int mIconResourceId;
	// Whether this arming level allows arming silently.
	private boolean mArmSilent;
	// Whether this arming level is allowed to elicit no entry delay or not.
	private boolean mNoDelay;
	// Whether this arming level supports a silent protest.
	private boolean mSilentProtest;
	// Should this arming level be hidden in the app.
	private boolean mShouldHide;

    /**
     * The icon and the three option flags are not set here. They stay 0 and false until
     * configureForPanel or setAvailableOptions sets them.
     */
    private ArmingLevel(int byteCode, String jsonString, int stringResourceId,
    		int actionStringResourceId, int buttonStringResourceId,
    		int permissionStringResourceId, boolean shouldHide)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
        mActionStringResourceId = actionStringResourceId;
        mButtonStringResourceId = buttonStringResourceId;
        mPermissionStringResourceId = permissionStringResourceId;
        mShouldHide = shouldHide;
    }
	
    public int getByteCode() { return mByteCode; }
    public String getJsonString() { return mJsonString; }
    public int getStringResourceId() { return mStringResourceId; }
    public int getActionStringResourceId() { return mActionStringResourceId; }
    public int getButtonStringResourceId() { return mButtonStringResourceId; }
    public int getPermissionStringResourceId() { return mPermissionStringResourceId; }
    public int getIconResourceId() { return mIconResourceId; }
    public boolean shouldHide() { return mShouldHide; }

    public boolean allowsArmSilent() { return mArmSilent; }
	public boolean allowsNoDelay() { return mNoDelay; }
	public boolean allowsSilentProtest() { return mSilentProtest; }

	/*
	 * -------------- Static Utility Methods ----------------
	 */
    
    public static ArmingLevel getFromValue(int value)
    {
        // Maps the level number to its constant. Unknown numbers, including 0 and -1, fall back to
        // LEVEL_1.
        switch (value)
        {
            case 1: return LEVEL_1;
            case 2: return LEVEL_2;
            case 3: return LEVEL_3;
            case 4: return LEVEL_4;
            case 5: return LEVEL_5;
			case 6: return LEVEL_6;
			case 7: return LEVEL_7;
			case 8: return LEVEL_8;
			case 255: return ANY;
        }
        
        return LEVEL_1;
    }
    
    public static ArmingLevel getFromValue(String value)
    {
    	// Both mode names and generic level names are accepted. Several modes share a level: "arm"
    	// and "stay" both give LEVEL_2, and "night" and "motion" both give LEVEL_3. Null, empty or
    	// unknown input gives LEVEL_1.
    	if (TextUtils.isEmpty(value)) return LEVEL_1;
        switch (value)
        {
            case "disarm":
            case "level1": return LEVEL_1;
			case "arm":
            case "stay":
            case "level2": return LEVEL_2;
            case "night":
            case "motion":
            case "level3": return LEVEL_3;
            case "away":
            case "level4": return LEVEL_4;
            case "allOff":
			case "level5": return LEVEL_5;
			case "level6": return LEVEL_6;
			case "level7": return LEVEL_7;
			case "level8": return LEVEL_8;
			case "any": return ANY;
        }
        
        return LEVEL_1;
    }
    
    /**
     * Expects a JSON array of objects holding a "level" number and a "name" mode string. Every
     * level is hidden first, and only the listed levels are shown again.
     */
    public static void configureForPanel(String levelsJson)
    {
    	ArmingLevel[] allLevels = ArmingLevel.values();
    	
    	// Turn off all levels, and allow the panel description to re-enable those that are valid.
    	for(ArmingLevel level: allLevels)
    	{
    		// This must run before parsing. A parse failure then leaves every level not yet
    		// processed hidden.
    		level.mShouldHide = true;
    	}
    	
    	try
    	{
    		JSONArray levels = new JSONArray(levelsJson);
			// Get the returned levels and show them in the app.
			for(int i = 0;i < levels.length(); i++)
			{
				JSONObject level = levels.optJSONObject(i);
				
				// Entries without a usable "level" get -1 and are skipped. Other unknown numbers
				// pass through getFromValue and land on LEVEL_1.
				int levelValue = level.optInt("level", -1);
				
				if (levelValue != -1)
				{
					String jsonString = level.optString("name");
					
					// The panel's name decides the display text. For example, level 2 named "stay"
					// gets the stay strings and icon instead of the generic arm ones.
					getFromValue(levelValue).setJsonString(jsonString);
				}
			}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Sets a particular json string with the standard data to be used for that level in the app.
     * @param jsonString The json string to find the matching defaults for.
     */
    private void setJsonString(String jsonString)
    {
    	// An empty name returns early. The level then stays as it was, which is hidden after
    	// configureForPanel.
    	if (TextUtils.isEmpty(jsonString)) return;
    	
    	switch(jsonString)
		{
			case "disarm":
				mJsonString = jsonString;
				mStringResourceId = R.string.disarmed;
				mActionStringResourceId = R.string.disarm;
				mButtonStringResourceId = R.string.disarm;
				mPermissionStringResourceId = R.string.can_disarm;
				mIconResourceId = R.drawable.disarm;
				mShouldHide = false;
				break;
			case "arm":
				mJsonString = jsonString;
				mStringResourceId = R.string.armed;
				mActionStringResourceId = R.string.arm;
				mButtonStringResourceId = R.string.arm;
				mPermissionStringResourceId = R.string.can_arm;
				mIconResourceId = R.drawable.arm;
				mShouldHide = false;
				break;
            case "stay":
				mJsonString = jsonString;
				mStringResourceId = R.string.armed_stay;
				mActionStringResourceId = R.string.arm_stay_action;
				mButtonStringResourceId = R.string.arm_stay;
				mPermissionStringResourceId = R.string.can_arm_stay;
				mIconResourceId = R.drawable.stay;
				mShouldHide = false;
				break;
            case "night":
				mJsonString = jsonString;
				mStringResourceId = R.string.armed_night;
				mActionStringResourceId = R.string.arm_night_action;
				mButtonStringResourceId = R.string.arm_night;
				mPermissionStringResourceId = R.string.can_arm_night;
				mIconResourceId = R.drawable.night;
				mShouldHide = false;
				break;
            case "motion":
				mJsonString = jsonString;
				mStringResourceId = R.string.armed_motion;
				mActionStringResourceId = R.string.arm_motion_action;
				mButtonStringResourceId = R.string.arm_motion;
				mPermissionStringResourceId = R.string.can_arm_motion;
				mIconResourceId = R.drawable.motion_arm;
				mShouldHide = false;
				break;
            case "away":
				mJsonString = jsonString;
				mStringResourceId = R.string.armed_away;
				mActionStringResourceId = R.string.arm_away_action;
				mButtonStringResourceId = R.string.arm_away;
				mPermissionStringResourceId = R.string.can_arm_away;
				mIconResourceId = R.drawable.away;
				mShouldHide = false;
				break;
			case "allOff":
				mJsonString = jsonString;
				mStringResourceId = R.string.disarmed_all_off;
				mActionStringResourceId = R.string.all_off;
				mButtonStringResourceId = R.string.all_off;
				mPermissionStringResourceId = R.string.can_arm_alloff;
				mShouldHide = false;
				break;
			case "any":
				mJsonString = jsonString;
				mStringResourceId = R.string.any_change;
				mActionStringResourceId = R.string.any_change;
				mButtonStringResourceId = R.string.any_change;
				mShouldHide = false;
				break;
			// A name with no preset, such as "level6", hides the level and leaves the other fields
			// as they were.
			default:mShouldHide = true;
				break;
		}
    }

	/**
	 * Determines whether a mode string is one of the supported arming modes or level names.
	 * @param mode The mode string to check.
	 * @return True if the mode is supported, false if not.
	 */
	public static boolean isAllowed(String mode)
	{
		// "any" is not in this list, so ANY's JSON string is rejected. Null returns false.
		return Arrays.asList("disarm,arm,stay,away,night,motion,allOff,level1,level2,level3,level4,level5,level6,level7,level8"
				.split(",")).contains(mode);
	}

	/**
	 * Sets properties on arming levels for whether we allow specific types of arms.
	 * @param optionsJson The options to allow for this panel.
	 */
	public static void setAvailableOptions(String optionsJson)
	{
		// Always turn off everything and then turn us on when requested.
		for(ArmingLevel level : ArmingLevel.values())
		{
			// Options are cleared before parsing so that flags from a previously configured panel
			// do not carry over. Null or empty input leaves every option off.
			level.mArmSilent = false;
			level.mNoDelay = false;
			level.mSilentProtest = false;
		}

		if (TextUtils.isEmpty(optionsJson)) return;

		try
		{
			JSONArray jsonArray = new JSONArray(optionsJson);

			// Find our levels in the JSON options and allow the appropriate options.
			for(int i = 0;i < jsonArray.length(); i++)
			{
				JSONObject levelObject = jsonArray.optJSONObject(i);

				if (levelObject == null) continue;

				// A missing "level" reads as 0 and the entry is skipped.
				int levelNumber = levelObject.optInt("level");
				ArmingLevel level;

				switch(levelNumber)
				{
					case 1: level = ArmingLevel.LEVEL_1; break;
					case 2: level = ArmingLevel.LEVEL_2; break;
					case 3: level = ArmingLevel.LEVEL_3; break;
					case 4: level = ArmingLevel.LEVEL_4; break;
					case 5: level = ArmingLevel.LEVEL_5; break;
					case 6: level = ArmingLevel.LEVEL_6; break;
					case 7: level = ArmingLevel.LEVEL_7; break;
					case 8: level = ArmingLevel.LEVEL_8; break;
					// ANY (255) and out-of-range numbers never receive options.
					default: level = null; break;
				}

				if (level == null) continue;

				JSONObject optionsObject = levelObject.optJSONObject("options");

				// Missing boolean keys read as false, so only options the panel sets to true are
				// enabled.
				if (optionsObject == null) continue;

				level.mArmSilent = optionsObject.optBoolean("armSilent");
				level.mNoDelay = optionsObject.optBoolean("noEntryDelay");
				level.mSilentProtest = optionsObject.optBoolean("silentProtest");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
