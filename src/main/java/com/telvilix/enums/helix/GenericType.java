package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Z-Wave generic device classes, numbered as in the Z-Wave specification. The JSON string is the
 * camel case name stored as a node's generic_type (for example "entryControl").
 */
public enum GenericType implements Mapable
{
	GENERIC_CONTROLLER(0x01, "genericController"),
	STATIC_CONTROLLER(0x02, "staticController"),
	AV_CONTROL_POINT(0x03, "avControlPoint"),
	DISPLAY(0x04, "display"),
	NETWORK_EXTENDER(0x05, "networkExtender"),
	APPLIANCE(0x06, "appliance"),
	SENSOR_NOTIFICATION(0x07, "sensorNotification"),
	THERMOSTAT(0x08, "thermostat"),
	WINDOW_COVERING(0x09, "windowCovering"),
	REPEATER_SLAVE(0x0F, "repeaterSlave"),
	SWITCH_BINARY(0x10, "switchBinary"),
	SWITCH_MULTILEVEL(0x11, "switchMultilevel"),
	SWITCH_REMOTE(0x12, "switchRemote"),
	SWITCH_TOGGLE(0x13, "switchToggle"),
	ZIP_NODE(0x15, "zipNode"),
	VENTILATION(0x16, "ventilation"),
	SECURITY_PANEL(0x17, "securityPanel"),
	WALL_CONTROLLER(0x18, "wallController"),
	SENSOR_BINARY(0x20, "sensorBinary"),
	SENSOR_MULTILEVEL(0x21, "sensorMultilevel"),
	METER_PULSE(0x30, "meterPulse"),
	METER(0x31, "meter"),
	ENTRY_CONTROL(0x40, "entryControl"),
	SEMI_INTEROPERABLE(0x50, "semiInteroperable"),
	SENSOR_ALARM(0xA1, "sensorAlarm"),
	NON_INTEROPERABLE(0xFF, "nonInteroperable");

	private final int mByteCode;
	private final String mJsonString;

	GenericType(int byteCode, String jsonString)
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
	 * Gets the generic class with the given number, or null when the number is not a known class.
	 */
	public static GenericType getFromValue(short value)
	{
		for (GenericType type : values())
		{
			if (type.mByteCode == value)
			{
				return type;
			}
		}

		return null;
	}

	/**
	 * Gets the generic class with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static GenericType getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (GenericType type : values())
		{
			if (type.mJsonString.equals(value))
			{
				return type;
			}
		}

		return null;
	}
}
