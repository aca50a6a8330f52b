package com.telvilix.enums.helix;

/**
 * Z-Wave basic device classes, numbered as in the Z-Wave specification. The JSON string is the
 * camel case name stored as a node's basic_type (for example "routingSlave").
 */
public enum BasicType implements Mapable
{
	UNKNOWN(0x00, "unknown"),
	CONTROLLER(0x01, "controller"),
	STATIC_CONTROLLER(0x02, "staticController"),
	SLAVE(0x03, "slave"),
	ROUTING_SLAVE(0x04, "routingSlave");

	private final int mByteCode;
	private final String mJsonString;

	BasicType(int byteCode, String jsonString)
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
	 * Gets the basic class with the given number. A number outside the specification gives
	 * UNKNOWN, never null.
	 */
	public static BasicType getFromValue(short value)
	{
		switch (value)
		{
			case 0x01: return CONTROLLER;
			case 0x02: return STATIC_CONTROLLER;
			case 0x03: return SLAVE;
			case 0x04: return ROUTING_SLAVE;
		}

		return UNKNOWN;
	}
}
