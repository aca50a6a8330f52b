package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Z-Wave thermostat fan modes, numbered as in the Z-Wave specification.
 */
public enum ThermostatFanMode implements Mapable, Displayable
{
	AUTO_LOW(0x00, "autoLow", R.string.fan_mode_auto_low),
	LOW(0x01, "low", R.string.fan_mode_low),
	AUTO_HIGH(0x02, "autoHigh", R.string.fan_mode_auto_high),
	HIGH(0x03, "high", R.string.fan_mode_high),
	AUTO_MEDIUM(0x04, "autoMedium", R.string.fan_mode_auto_medium),
	MEDIUM(0x05, "medium", R.string.fan_mode_medium),
	CIRCULATION(0x06, "circulation", R.string.fan_mode_circulation),
	HUMIDITY(0x07, "humidity", R.string.fan_mode_humidity),
	LEFT_RIGHT(0x08, "leftRight", R.string.fan_mode_left_right),
	UP_DOWN(0x09, "upDown", R.string.fan_mode_up_down),
	QUIET(0x0A, "quiet", R.string.fan_mode_quiet);

	private final int mByteCode;
	private final String mJsonString;
	private final int mStringResourceId;

	ThermostatFanMode(int byteCode, String jsonString, int stringResourceId)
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
	 * Gets the fan mode with the given number. An unknown number reads as AUTO_LOW, never null.
	 */
	public static ThermostatFanMode getFromValue(byte value)
	{
		for (ThermostatFanMode mode : values())
		{
			if (mode.mByteCode == value)
			{
				return mode;
			}
		}

		return AUTO_LOW;
	}

	/**
	 * Gets the fan mode with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static ThermostatFanMode getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (ThermostatFanMode mode : values())
		{
			if (mode.mJsonString.equals(value))
			{
				return mode;
			}
		}

		return null;
	}
}
