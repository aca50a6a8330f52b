/*
 * Lists the color channels, each with a numeric code, a label string and a display string
 * resource, and turns a code or label back into its channel. Every constant carries the same
 * string resource, so the display text does not tell channels apart. Both lookups return null when
 * nothing matches.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

public enum ColorComponent implements Mapable, Displayable
{
	WARM_WHITE(0, "warmWhite", R.string.temperature_reading),
	COLD_WHITE(1, "coldWhite", R.string.temperature_reading),
	RED(2, "red", R.string.temperature_reading),
	GREEN(3, "green", R.string.temperature_reading),
	BLUE(4, "blue", R.string.temperature_reading),
	AMBER(5, "amber", R.string.temperature_reading),
	CYAN(6, "cyan", R.string.temperature_reading),
	PURPLE(7, "purple", R.string.temperature_reading),
	INDEXED(8, "indexed", R.string.temperature_reading);

	private final int mByteCode;
	private final String mJsonString;
	private final int mStringResourceId;

	ColorComponent(int byteCode, String jsonString, int stringResourceId)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
		mStringResourceId = stringResourceId;
	}

	@Override
	public int getByteCode() { return mByteCode; }

	@Override
	public String getJsonString() { return mJsonString; }

	@Override
	public int getStringResourceId() { return mStringResourceId; }

	public static ColorComponent getFromValue(int value)
	{
		ColorComponent color;

		switch (value)
		{
			case 0: color = ColorComponent.WARM_WHITE; break;
			case 1: color = ColorComponent.COLD_WHITE; break;
			case 2: color = ColorComponent.RED; break;
			case 3: color = ColorComponent.GREEN; break;
			case 4: color = ColorComponent.BLUE; break;
			case 5: color = ColorComponent.AMBER; break;
			case 6: color = ColorComponent.CYAN; break;
			case 7: color = ColorComponent.PURPLE; break;
			case 8: color = ColorComponent.INDEXED; break;
			// Codes outside 0 to 8 return null rather than a default channel.
			default: return null;
		}

		return color;
	}

	public static ColorComponent getFromValue(String value)
	{
		// There is no empty check here, so a null argument makes the string switch throw
		// NullPointerException. An unmatched or differently cased label returns null.
		switch (value)
		{
			case "warmWhite": return ColorComponent.WARM_WHITE;
			case "coldWhite": return ColorComponent.COLD_WHITE;
			case "red": return ColorComponent.RED;
			case "green": return ColorComponent.GREEN;
			case "blue": return ColorComponent.BLUE;
			case "amber": return ColorComponent.AMBER;
			case "cyan": return ColorComponent.CYAN;
			case "purple": return ColorComponent.PURPLE;
			case "indexed": return ColorComponent.INDEXED;
			default: return null;
		}
	}
}
