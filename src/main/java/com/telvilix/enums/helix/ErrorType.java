package com.telvilix.enums.helix;

/**
 * Error type byte that follows an ERROR or FAILED status in a Z-Wave response. The JSON string is
 * stored in a node's error_data as {"errorType": ...}; the device screens look for
 * "nodeOutOfRange" there to show the node as not responding.
 */
public enum ErrorType implements Mapable
{
	UNKNOWN(0x00, "unknown"),
	NODE_NOT_FOUND(0x01, "nodeNotFound"),
	NODE_FAILED(0x02, "nodeFailed"),
	NODE_OUT_OF_RANGE(0x03, "nodeOutOfRange");

	private final int mByteCode;
	private final String mJsonString;

	ErrorType(int byteCode, String jsonString)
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
	 * Gets the error type for an error byte. An unknown byte gives UNKNOWN, never null.
	 */
	public static ErrorType getFromValue(short value)
	{
		switch (value)
		{
			case 0x01: return NODE_NOT_FOUND;
			case 0x02: return NODE_FAILED;
			case 0x03: return NODE_OUT_OF_RANGE;
		}

		return UNKNOWN;
	}
}
