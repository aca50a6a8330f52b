package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Temperature scales of the Z-Wave thermostat setpoint and temperature reports. The byte code is
 * the scale number of the specification (0 Celsius, 1 Fahrenheit).
 */
public enum TemperatureScale implements Mapable
{
	CELSIUS(0x00, "celsius"),
	FAHRENHEIT(0x01, "fahrenheit");

	private final int mByteCode;
	private final String mJsonString;

	TemperatureScale(int byteCode, String jsonString)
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

	/**
	 * Takes the scale bits of a report's precision/scale/size byte where they stand, bits 3 and 4
	 * (mask 0x18), without shifting them: 0 gives CELSIUS and 0x08 gives FAHRENHEIT. Any other
	 * scale gives null.
	 */
	public static TemperatureScale getFromValue(byte value)
	{
		switch ((value & 0x18) >> 3)
		{
			case 0x00: return CELSIUS;
			case 0x01: return FAHRENHEIT;
		}

		return null;
	}

	/**
	 * Gets the scale with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static TemperatureScale getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		switch (value)
		{
			case "celsius": return CELSIUS;
			case "fahrenheit": return FAHRENHEIT;
		}

		return null;
	}
}
