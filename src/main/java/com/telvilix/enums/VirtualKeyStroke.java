package com.telvilix.enums;

import com.telvilix.enums.helix.Mapable;

/**
 * Keys of a panel's virtual keypad. The JSON string of a digit is the digit itself, so the PIN pads
 * also use it to build the typed PIN.
 */
public enum VirtualKeyStroke implements Mapable
{
	ZERO(0x00, "0"),
	ONE(0x01, "1"),
	TWO(0x02, "2"),
	THREE(0x03, "3"),
	FOUR(0x04, "4"),
	FIVE(0x05, "5"),
	SIX(0x06, "6"),
	SEVEN(0x07, "7"),
	EIGHT(0x08, "8"),
	NINE(0x09, "9"),
	STAR(0x0A, "*"),
	POUND(0x0B, "#"),
	STAY(0x0C, "stay"),
	BYPASS(0x0D, "bypass"),
	EXIT(0x0E, "exit"),
	DISARM(0x0F, "disarm"),
	CHIME(0x10, "chime"),
	UP(0x11, "up"),
	DOWN(0x12, "down"),
	TOGGLE(0x13, "toggle");

	private final int mByteCode;
	private final String mJsonString;

	VirtualKeyStroke(int byteCode, String jsonString)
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
}
