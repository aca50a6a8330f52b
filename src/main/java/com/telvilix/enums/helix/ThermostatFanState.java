package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Z-Wave thermostat fan states, numbered as in the Z-Wave specification.
 */
public enum ThermostatFanState implements Mapable, Displayable
{
	IDLE(0x00, "idle", R.string.fan_state_idle),
	RUNNING(0x01, "running", R.string.fan_state_running),
	RUNNING_HIGH(0x02, "runningHigh", R.string.fan_state_running_high),
	RUNNING_MEDIUM(0x03, "runningMedium", R.string.fan_state_running_medium),
	CIRCULATION(0x04, "circulation", R.string.fan_state_circulation),
	HUMIDITY_CIRCULATION(0x05, "humidityCirculation", R.string.fan_state_humidity_circulation),
	RIGHT_LEFT_CIRCULATION(0x06, "rightLeftCirculation", R.string.fan_state_right_left_circulation),
	UP_DOWN_CIRCULATION(0x07, "upDownCirculation", R.string.fan_state_up_down_circulation),
	QUIET_CIRCULATION(0x08, "quietCirculation", R.string.fan_state_quiet_circulation);

	private final int mByteCode;
	private final String mJsonString;
	private final int mStringResourceId;

	ThermostatFanState(int byteCode, String jsonString, int stringResourceId)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
		mStringResourceId = stringResourceId;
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

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}

	/**
	 * Gets the fan state with the given number. An unknown number reads as IDLE, never null.
	 */
	public static ThermostatFanState getFromValue(byte value)
	{
		for (ThermostatFanState state : values())
		{
			if (state.mByteCode == value)
			{
				return state;
			}
		}

		return IDLE;
	}

	/**
	 * Gets the fan state with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static ThermostatFanState getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (ThermostatFanState state : values())
		{
			if (state.mJsonString.equals(value))
			{
				return state;
			}
		}

		return null;
	}

	/**
	 * The fan state that goes with an operating state: the fan runs while the thermostat heats,
	 * cools or moves air, and is idle otherwise (also for a null state). Never null.
	 */
	public static ThermostatFanState getFanStateForState(ThermostatState state)
	{
		if (state == null) return IDLE;
		switch (state)
		{
			case HEATING:
			case COOLING:
			case FAN_ONLY:
			case VENT_ECONOMIZER:
			case AUX_HEATING:
			case SECOND_STAGE_HEATING:
			case SECOND_STAGE_COOLING:
			case SECOND_STAGE_AUX_HEAT:
			case THIRD_STAGE_AUX_HEAT:
				return RUNNING;
			default:
				return IDLE;
		}
	}
}
