package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Z-Wave thermostat operating states, numbered as in the Z-Wave specification.
 */
public enum ThermostatState implements Mapable, Displayable
{
	IDLE(0x00, "idle", R.string.thermostat_state_idle),
	HEATING(0x01, "heating", R.string.thermostat_state_heating),
	COOLING(0x02, "cooling", R.string.thermostat_state_cooling),
	FAN_ONLY(0x03, "fanOnly", R.string.thermostat_state_fan_only),
	PENDING_HEAT(0x04, "pendingHeat", R.string.thermostat_state_pending_heat),
	PENDING_COOL(0x05, "pendingCool", R.string.thermostat_state_pending_cool),
	VENT_ECONOMIZER(0x06, "ventEconomizer", R.string.thermostat_state_vent_economizer),
	AUX_HEATING(0x07, "auxHeating", R.string.thermostat_state_aux_heating),
	SECOND_STAGE_HEATING(0x08, "secondStageHeating", R.string.thermostat_state_second_stage_heating),
	SECOND_STAGE_COOLING(0x09, "secondStageCooling", R.string.thermostat_state_second_stage_cooling),
	SECOND_STAGE_AUX_HEAT(0x0A, "secondStageAuxHeat", R.string.thermostat_state_second_stage_aux_heat),
	THIRD_STAGE_AUX_HEAT(0x0B, "thirdStageAuxHeat", R.string.thermostat_state_third_stage_aux_heat);

	private final int mByteCode;
	private final String mJsonString;
	private final int mStringResourceId;

	ThermostatState(int byteCode, String jsonString, int stringResourceId)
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
	 * Gets the state with the given number. An unknown number reads as IDLE, never null.
	 */
	public static ThermostatState getFromValue(byte value)
	{
		for (ThermostatState state : values())
		{
			if (state.mByteCode == value)
			{
				return state;
			}
		}

		return IDLE;
	}

	/**
	 * Gets the state with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static ThermostatState getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (ThermostatState state : values())
		{
			if (state.mJsonString.equals(value))
			{
				return state;
			}
		}

		return null;
	}
}
