/*
 * Lists the scene trigger kinds, each with its stored JSON type, label string, icon drawable and
 * the capability filter that decides whether a picker offers it. getFromValue maps a stored type
 * back to a constant by an exact scan in declaration order. The two "_fake" constants exist only
 * on the app side: the lookup returns them for their suffixed strings, and turning them back into
 * the timed level kinds is left to the picker.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Kinds of scene trigger (and condition). Z-Wave kinds start with "zw", which the device screens
 * rely on to find the triggers of a node. ZW_SWITCH_ON_TIMED and ZW_SWITCH_OFF_TIMED are not
 * kinds of their own on the panel: they are the timed level triggers with a level of 0 (above)
 * or 1 (below), listed separately for binary switches. Their JSON string is that of the level
 * trigger plus "_fake", which the picker strips before storing.
 */
public enum SceneTrigger implements SceneMember
{
	/**
	 * Sunrise and sunset need the POSITION capability, while the weekday, month-day and date kinds
	 * below use NONE and so are offered on every panel.
	 */
	TIME_SUNRISE("timeSunrise", R.string.scene_trigger_sunrise, R.drawable.enum_ic_sun, SceneMemberFilter.POSITION),
	TIME_SUNSET("timeSunset", R.string.scene_trigger_sunset, R.drawable.enum_ic_sun, SceneMemberFilter.POSITION),
	TIME_WEEKDAY("timeWeekday", R.string.scene_trigger_weekday, R.drawable.enum_ic_time, SceneMemberFilter.NONE),
	TIME_MONTH_DAY("timeMonthDay", R.string.scene_trigger_month_day, R.drawable.enum_ic_time, SceneMemberFilter.NONE),
	TIME_DATE("timeDate", R.string.scene_trigger_date, R.drawable.enum_ic_time, SceneMemberFilter.NONE),
	/**
	 * Shares "armingLevel" with SceneAction.ARMING_LEVEL; this enum's lookup resolves the string
	 * only to the trigger.
	 */
	ARMING_LEVEL("armingLevel", R.string.scene_trigger_arming_level, R.drawable.arm, SceneMemberFilter.SECURITY),
	ALARM("alarm", R.string.scene_trigger_alarm, R.drawable.alert, SceneMemberFilter.SECURITY),
	AUDIO("audio", R.string.scene_trigger_audio, R.drawable.volume_high, SceneMemberFilter.AUDIO),
	FOB_BUTTON("fobButton", R.string.scene_trigger_fob_button, R.drawable.radio_tower, SceneMemberFilter.FOB),
	HELIPAD_BUTTON("helipadButton", R.string.scene_trigger_helipad_button, R.drawable.radio_tower, SceneMemberFilter.HELIPAD),
	HELITOUCH_BUTTON("helitouchButton", R.string.scene_trigger_helitouch_button, R.drawable.radio_tower, SceneMemberFilter.HELITOUCH),
	PINPAD_CODE("pinpadCode", R.string.scene_trigger_pinpad_code, R.drawable.radio_tower, SceneMemberFilter.PINPAD),
	PINGER("pinger", R.string.scene_trigger_pinger, R.drawable.radio_tower, SceneMemberFilter.PINGER),
	ZONE_BYPASSED("zoneBypassed", R.string.scene_trigger_zone_bypassed, R.drawable.alarm_panel_outline, SceneMemberFilter.ZONE),
	/**
	 * Open and closed are two separate trigger kinds here, both gated by ZONE_DWS, unlike the push
	 * statuses where one name covers both.
	 */
	ZONE_OPEN("zoneOpen", R.string.scene_trigger_zone_open, R.drawable.door_open, SceneMemberFilter.ZONE_DWS),
	ZONE_CLOSED("zoneClosed", R.string.scene_trigger_zone_closed, R.drawable.door_closed, SceneMemberFilter.ZONE_DWS),
	ZONE_MOTION("zoneMotion", R.string.scene_trigger_zone_motion, R.drawable.motion, SceneMemberFilter.ZONE_MOTION),
	ZONE_HIGH_TEMP("zoneHighTemp", R.string.scene_trigger_zone_high_temp, R.drawable.thermometer_high, SceneMemberFilter.ZONE_TEMP),
	ZONE_LOW_TEMP("zoneLowTemp", R.string.scene_trigger_zone_low_temp, R.drawable.thermometer_low, SceneMemberFilter.ZONE_TEMP),
	/**
	 * Four SWITCH kinds give a binary switch its choices: plain on and off, and the two timed ones
	 * that map to the timed level triggers.
	 */
	ZW_SWITCH_ON("zwSwitchOn", R.string.scene_trigger_switch_on, R.drawable.light_on, SceneMemberFilter.SWITCH),
	ZW_SWITCH_OFF("zwSwitchOff", R.string.scene_trigger_switch_off, R.drawable.light_off, SceneMemberFilter.SWITCH),
	/**
	 * getFromValue("zwSwitchLevelAboveTimed_fake") gives this constant, while
	 * "zwSwitchLevelAboveTimed" gives ZW_SWITCH_LEVEL_ABOVE_TIMED; a stored type without the
	 * suffix never comes back as ZW_SWITCH_ON_TIMED.
	 */
	ZW_SWITCH_ON_TIMED("zwSwitchLevelAboveTimed_fake", R.string.scene_trigger_switch_on_timed, R.drawable.light_on, SceneMemberFilter.SWITCH),
	ZW_SWITCH_OFF_TIMED("zwSwitchLevelBelowTimed_fake", R.string.scene_trigger_switch_off_timed, R.drawable.light_off, SceneMemberFilter.SWITCH),
	/**
	 * The level kinds need DIMMER, so a device with SWITCH but not DIMMER reaches the timed level
	 * triggers only through the two "_fake" constants above.
	 */
	ZW_SWITCH_LEVEL_ABOVE("zwSwitchLevelAbove", R.string.scene_trigger_level_above, R.drawable.light_on, SceneMemberFilter.DIMMER),
	ZW_SWITCH_LEVEL_BELOW("zwSwitchLevelBelow", R.string.scene_trigger_level_below, R.drawable.light_off, SceneMemberFilter.DIMMER),
	ZW_SWITCH_LEVEL_ABOVE_TIMED("zwSwitchLevelAboveTimed", R.string.scene_trigger_level_above_timed, R.drawable.light_on, SceneMemberFilter.DIMMER),
	ZW_SWITCH_LEVEL_BELOW_TIMED("zwSwitchLevelBelowTimed", R.string.scene_trigger_level_below_timed, R.drawable.light_off, SceneMemberFilter.DIMMER),
	ZW_LOCK_LOCKED("zwLockLocked", R.string.scene_trigger_lock_locked, R.drawable.lock_locked, SceneMemberFilter.LOCK),
	ZW_LOCK_UNLOCKED("zwLockUnlocked", R.string.scene_trigger_lock_unlocked, R.drawable.lock_unlocked, SceneMemberFilter.LOCK),
	ZW_BARRIER_OPEN("zwBarrierOpen", R.string.scene_trigger_barrier_open, R.drawable.garage_open, SceneMemberFilter.BARRIER),
	ZW_BARRIER_CLOSED("zwBarrierClosed", R.string.scene_trigger_barrier_closed, R.drawable.garage_closed, SceneMemberFilter.BARRIER),
	ZW_THERMOSTAT_MODE("zwThermostatMode", R.string.scene_trigger_thermostat_mode, R.drawable.thermometer_high, SceneMemberFilter.TSTAT),
	/**
	 * Humidity kinds need the SENSOR capability and the battery kind needs BATTERY, so a picker
	 * without those capabilities offers neither.
	 */
	ZW_HUMIDITY_ABOVE("zwHumidityAbove", R.string.scene_trigger_humidity_above, R.drawable.leak, SceneMemberFilter.SENSOR),
	ZW_HUMIDITY_BELOW("zwHumidityBelow", R.string.scene_trigger_humidity_below, R.drawable.no_leak, SceneMemberFilter.SENSOR),
	ZW_BATTERY_BELOW("zwBatteryBelow", R.string.scene_trigger_battery_below, R.drawable.alert, SceneMemberFilter.BATTERY);

	/**
	 * Compared exactly in getFromValue, so strings must stay unique within this enum; the "_fake"
	 * suffix is what keeps the two timed switch kinds apart from the level kinds.
	 */
	private final String mJsonString;
	private final int mStringId;
	private final int mIconId;
	private final SceneMemberFilter mMemberFilter;

	SceneTrigger(String jsonString, int stringId, int iconId, SceneMemberFilter memberFilter)
	{
		mJsonString = jsonString;
		mStringId = stringId;
		mIconId = iconId;
		mMemberFilter = memberFilter;
	}

	@Override
	public String getJsonString()
	{
		return mJsonString;
	}

	@Override
	public int getStringId()
	{
		return mStringId;
	}

	@Override
	public int getIconId()
	{
		return mIconId;
	}

	@Override
	public SceneMemberFilter getMemberFilter()
	{
		return mMemberFilter;
	}

	/**
	 * Gets the trigger with the given JSON string (including the "_fake" ones), or null for a
	 * null, empty or unknown string.
	 */
	public static SceneTrigger getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		// values() returns a new copy of the constant array on each call, and the first exact
		// match is returned.
		for (SceneTrigger trigger : values())
		{
			// Case-sensitive comparison; "zoneopen" does not find ZONE_OPEN and the method returns
			// null.
			if (trigger.mJsonString.equals(value))
			{
				return trigger;
			}
		}

		return null;
	}
}
