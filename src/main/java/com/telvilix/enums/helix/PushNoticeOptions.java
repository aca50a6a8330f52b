package com.telvilix.enums.helix;

import com.telvilix.R;

import org.json.JSONObject;

/**
 * Statuses a push notification can watch. A status is stored as {"name": json string, "on":
 * value}: a Boolean for zones and scenes, the lock state for locks. A zone's open and closed
 * statuses share the name "open" and differ in the value, so one name finds both. toString gives
 * the JSON name.
 *
 * Each constant also holds the status object a notification wizard loaded for it, so the wizard
 * can update that status instead of adding a new one.
 */
public enum PushNoticeOptions implements Displayable
{
	ZONE_OPEN("open", Boolean.TRUE, R.string.push_option_zone_open),
	ZONE_CLOSED("open", Boolean.FALSE, R.string.push_option_zone_closed),
	ZONE_MOTION("motion", Boolean.TRUE, R.string.push_option_zone_motion),
	ZONE_SMOKE("smoke", Boolean.TRUE, R.string.push_option_zone_smoke),
	ZONE_CO("co", Boolean.TRUE, R.string.push_option_zone_co),
	ZONE_HEAT("heat", Boolean.TRUE, R.string.push_option_zone_heat),
	ZONE_GLASSBREAK("glassBreak", Boolean.TRUE, R.string.push_option_zone_glassbreak),
	ZONE_LEAK("leak", Boolean.TRUE, R.string.push_option_zone_leak),
	ZONE_LOW_TEMP("lowTemp", Boolean.TRUE, R.string.push_option_zone_low_temp),
	ZONE_HIGH_TEMP("highTemp", Boolean.TRUE, R.string.push_option_zone_high_temp),
	ZONE_PANIC("panic", Boolean.TRUE, R.string.push_option_zone_panic),
	ZWAVE_LOCK_LOCKED("lockLocked", "locked", R.string.push_option_lock_locked),
	ZWAVE_LOCK_UNLOCKED("lockUnlocked", "unlocked", R.string.push_option_lock_unlocked),
	ZWAVE_LOCK_JAMMED("lockJammed", "jammed", R.string.push_option_lock_jammed),
	SCENE_TRIGGERED("sceneTriggered", Boolean.TRUE, R.string.push_option_scene_triggered);

	private final String mJsonString;
	private final Object mValue;
	private final int mStringResourceId;
	private JSONObject mJSONObject;

	PushNoticeOptions(String jsonString, Object value, int stringResourceId)
	{
		mJsonString = jsonString;
		mValue = value;
		mStringResourceId = stringResourceId;
	}

	public String getJsonString()
	{
		return mJsonString;
	}

	/**
	 * The status's "on" value: a Boolean for zone and scene statuses, a String for lock statuses.
	 */
	public Object getValue()
	{
		return mValue;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}

	public JSONObject getJSONObject()
	{
		return mJSONObject;
	}

	public void setJSONObject(JSONObject jsonObject)
	{
		mJSONObject = jsonObject;
	}

	@Override
	public String toString()
	{
		return mJsonString;
	}

	/**
	 * The status a zone of the given type is watched for, or null for a type without zone
	 * notifications. Contact zones give ZONE_OPEN (its name also covers ZONE_CLOSED). The
	 * environment zones give the status of their default input: leak for flood and home disaster
	 * sensors, low temperature for temperature sensors.
	 */
	public static PushNoticeOptions determineFromZoneType(ZoneDeviceType type)
	{
		if (type == null) return null;
		switch (type)
		{
			case DWS:
			case LL_DWS:
			case OUTDOOR_DWS:
			case EIGHT_ZONE:
			case MICRO:
			case TILT:
			case MEMS_TILT:
				return ZONE_OPEN;
			case PIR:
			case INDOOR_PIR:
			case OUTDOOR_PIR:
			case OPTEX_360_PIR:
				return ZONE_MOTION;
			case SMOKE:
				return ZONE_SMOKE;
			case CO:
			case EI_CO:
				return ZONE_CO;
			case HEAT_SENSOR:
				return ZONE_HEAT;
			case GLASS_BREAK:
			case GLASS_BREAK_LP:
				return ZONE_GLASSBREAK;
			case HOME_DISASTER:
			case FLOOD_SENSOR:
				return ZONE_LEAK;
			case TEMPERATURE:
				return ZONE_LOW_TEMP;
			case PENDANT_PANIC:
				return ZONE_PANIC;
			default:
				return null;
		}
	}
}
