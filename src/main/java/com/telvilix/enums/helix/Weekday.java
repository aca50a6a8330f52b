package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Days of the week. The byte code is the day's position in R.array.weekdays, Sunday first.
 */
public enum Weekday implements Mapable
{
	SUNDAY(0, "sunday"),
	MONDAY(1, "monday"),
	TUESDAY(2, "tuesday"),
	WEDNESDAY(3, "wednesday"),
	THURSDAY(4, "thursday"),
	FRIDAY(5, "friday"),
	SATURDAY(6, "saturday");

	private final int mByteCode;
	private final String mJsonString;

	Weekday(int byteCode, String jsonString)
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
	 * Gets the day at the given position, or null for a position outside 0 to 6.
	 */
	public static Weekday getFromValue(int value)
	{
		for (Weekday day : values())
		{
			if (day.mByteCode == value)
			{
				return day;
			}
		}

		return null;
	}

	/**
	 * Gets the day with the given JSON name, ignoring case, or null for a null, empty or unknown
	 * name.
	 */
	public static Weekday getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (Weekday day : values())
		{
			if (day.mJsonString.equalsIgnoreCase(value))
			{
				return day;
			}
		}

		return null;
	}
}
