package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Z-Wave thermostat setpoint types, numbered as in the Z-Wave specification (3 to 6 are not
 * assigned). The JSON string keys a setpoint in the setpoint reports.
 */
public enum ThermostatSetpointType implements Mapable
{
	N_A(0x00, "n/a"),
	HEATING(0x01, "heating1"),
	COOLING(0x02, "cooling1"),
	FURNACE(0x07, "furnace"),
	DRY_AIR(0x08, "dryAir"),
	MOIST_AIR(0x09, "moistAir"),
	AUTO_CHANGEOVER(0x0A, "autoChangeover"),
	ENERGY_SAVE_HEATING(0x0B, "energySaveHeating"),
	ENERGY_SAVE_COOLING(0x0C, "energySaveCooling"),
	AWAY_HEATNG(0x0D, "awayHeating"),
	AWAY_COOLING(0x0E, "awayCooling"),
	FULL_POWER(0x0F, "fullPower");

	private final int mByteCode;
	private final String mJsonString;

	ThermostatSetpointType(int byteCode, String jsonString)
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
	 * Gets the setpoint type from the type byte of a report; only the low nibble is the type. An
	 * unassigned type gives null.
	 */
	public static ThermostatSetpointType getFromValue(byte value)
	{
		for (ThermostatSetpointType type : values())
		{
			if (type.mByteCode == (value & 0x0F))
			{
				return type;
			}
		}

		return null;
	}

	/**
	 * Gets the setpoint type with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static ThermostatSetpointType getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (ThermostatSetpointType type : values())
		{
			if (type.mJsonString.equals(value))
			{
				return type;
			}
		}

		return null;
	}

	/**
	 * The setpoint a thermostat mode works to. AUTO and AWAY use a heating and a cooling setpoint;
	 * for them this gives the heating one. OFF, RESUME and FAN_ONLY have no setpoint and give null.
	 */
	public static ThermostatSetpointType getSetpointTypeForMode(ThermostatMode mode)
	{
		if (mode == null) return null;
		switch (mode)
		{
			case HEAT:
			case AUX_HEAT:
			case AUTO:
				return HEATING;
			case COOL:
				return COOLING;
			case FURNACE:
				return FURNACE;
			case DRY_AIR:
				return DRY_AIR;
			case MOIST_AIR:
				return MOIST_AIR;
			case AUTO_CHANGEOVER:
				return AUTO_CHANGEOVER;
			case ENERGY_SAVE_HEAT:
				return ENERGY_SAVE_HEATING;
			case ENERGY_SAVE_COOL:
				return ENERGY_SAVE_COOLING;
			case AWAY:
				return AWAY_HEATNG;
			case FULL_POWER:
				return FULL_POWER;
			default:
				return null;
		}
	}
}
