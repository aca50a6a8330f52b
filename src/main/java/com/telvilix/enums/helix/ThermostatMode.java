package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Z-Wave thermostat modes, numbered as in the Z-Wave specification (14 is not assigned).
 */
public enum ThermostatMode implements Mapable, Displayable
{
	OFF(0x00, "off", R.string.thermostat_mode_off),
	HEAT(0x01, "heat", R.string.thermostat_mode_heat),
	COOL(0x02, "cool", R.string.thermostat_mode_cool),
	AUTO(0x03, "auto", R.string.thermostat_mode_auto),
	AUX_HEAT(0x04, "auxiliaryHeat", R.string.thermostat_mode_aux_heat),
	RESUME(0x05, "resume", R.string.thermostat_mode_resume),
	FAN_ONLY(0x06, "fanOnly", R.string.thermostat_mode_fan_only),
	FURNACE(0x07, "furnace", R.string.thermostat_mode_furnace),
	DRY_AIR(0x08, "dryAir", R.string.thermostat_mode_dry_air),
	MOIST_AIR(0x09, "moistAir", R.string.thermostat_mode_moist_air),
	AUTO_CHANGEOVER(0x0A, "autoChangeover", R.string.thermostat_mode_auto_changeover),
	ENERGY_SAVE_HEAT(0x0B, "energySaveHeat", R.string.thermostat_mode_energy_save_heat),
	ENERGY_SAVE_COOL(0x0C, "energySaveCool", R.string.thermostat_mode_energy_save_cool),
	AWAY(0x0D, "away", R.string.thermostat_mode_away),
	FULL_POWER(0x0F, "fullPower", R.string.thermostat_mode_full_power);

	private final int mByteCode;
	private final String mJsonString;
	private final int mStringResourceId;

	ThermostatMode(int byteCode, String jsonString, int stringResourceId)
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
	 * Gets the mode with the given number. An unknown number reads as OFF, never null.
	 */
	public static ThermostatMode getFromValue(byte value)
	{
		for (ThermostatMode mode : values())
		{
			if (mode.mByteCode == value)
			{
				return mode;
			}
		}

		return OFF;
	}

	/**
	 * Gets the mode with the given JSON name. Null, empty or unknown names read as OFF, never null.
	 */
	public static ThermostatMode getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return OFF;
		for (ThermostatMode mode : values())
		{
			if (mode.mJsonString.equals(value))
			{
				return mode;
			}
		}

		return OFF;
	}
}
