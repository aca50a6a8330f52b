/*
 * Lists the scene action kinds, each constant carrying its stored JSON type, a label string
 * resource, an icon drawable and the capability filter a picker checks before offering it.
 * getFromValue turns a stored type string back into a constant by scanning the constants in
 * declaration order. All fields are final, so the constants hold no changing state.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Kinds of scene action. Z-Wave kinds start with "zw", which the device screens rely on to find
 * the actions of a node.
 */
public enum SceneAction implements SceneMember
{
	/**
	 * Same JSON string as SceneTrigger.ARMING_LEVEL, so a stored type names one kind only once it
	 * is known whether it is an action or a trigger; zwSwitchOn, zwSwitchOff and zwBarrierOpen are
	 * likewise shared with SceneTrigger.
	 */
	ARMING_LEVEL("armingLevel", R.string.scene_action_arming_level, R.drawable.arm, SceneMemberFilter.SECURITY),
	OUTPUT("output", R.string.scene_action_output, R.drawable.alarm_panel_outline, SceneMemberFilter.SECURITY),
	SOUND("sound", R.string.scene_action_sound, R.drawable.volume_high, SceneMemberFilter.SOUND),
	VIDEO("video", R.string.scene_action_video, R.drawable.cctv, SceneMemberFilter.VIDEO),
	VOICE("voice", R.string.scene_action_voice, R.drawable.volume_high, SceneMemberFilter.VOICE),
	RUN_SCENE("runScene", R.string.scene_action_run_scene, R.drawable.chevron_right, SceneMemberFilter.SCENES),
	ZW_ALL_ON("zwAllOn", R.string.scene_action_all_on, R.drawable.light_on, SceneMemberFilter.ZWAVE),
	ZW_ALL_OFF("zwAllOff", R.string.scene_action_all_off, R.drawable.light_off, SceneMemberFilter.ZWAVE),
	ZW_SWITCH_ON("zwSwitchOn", R.string.scene_action_switch_on, R.drawable.light_on, SceneMemberFilter.SWITCH),
	ZW_SWITCH_OFF("zwSwitchOff", R.string.scene_action_switch_off, R.drawable.light_off, SceneMemberFilter.SWITCH),
	/**
	 * Filtered by DIMMER rather than SWITCH, so a binary switch is offered on and off but not a
	 * level.
	 */
	ZW_SWITCH_LEVEL("zwSwitchLevel", R.string.scene_action_switch_level, R.drawable.light_on, SceneMemberFilter.DIMMER),
	ZW_LOCK("zwLock", R.string.scene_action_lock, R.drawable.lock_locked, SceneMemberFilter.LOCK),
	ZW_UNLOCK("zwUnlock", R.string.scene_action_unlock, R.drawable.lock_unlocked, SceneMemberFilter.LOCK),
	ZW_BARRIER_OPEN("zwBarrierOpen", R.string.scene_action_barrier_open, R.drawable.garage_open, SceneMemberFilter.BARRIER),
	ZW_BARRIER_CLOSE("zwBarrierClose", R.string.scene_action_barrier_close, R.drawable.garage_closed, SceneMemberFilter.BARRIER),
	ZW_THERMOSTAT_SETPOINT_SETBACK("zwThermostatSetpointSetback", R.string.scene_action_setpoint_setback, R.drawable.thermometer_low, SceneMemberFilter.TSTAT),
	ZW_THERMOSTAT_SETPOINT_RESTORE("zwThermostatSetpointRestore", R.string.scene_action_setpoint_restore, R.drawable.thermometer_high, SceneMemberFilter.TSTAT);

	/**
	 * Compared exactly in getFromValue, so each constant's string must be unique within this enum
	 * or the first declared one wins.
	 */
	private final String mJsonString;
	private final int mStringId;
	private final int mIconId;
	private final SceneMemberFilter mMemberFilter;

	SceneAction(String jsonString, int stringId, int iconId, SceneMemberFilter memberFilter)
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
	 * Gets the action with the given JSON string, or null for a null, empty or unknown string.
	 */
	public static SceneAction getFromValue(String value)
	{
		// TextUtils.isEmpty is true for both null and "", so either returns null before the scan
		// starts.
		if (TextUtils.isEmpty(value)) return null;
		for (SceneAction action : values())
		{
			// Exact, case-sensitive match: "ZWLOCK" or "zwlock" finds nothing and the method falls
			// through to null.
			if (action.mJsonString.equals(value))
			{
				return action;
			}
		}

		return null;
	}
}
