package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Sirens a scene sound action can use. NONE comes first and is never offered; INDOOR is the
 * default.
 */
public enum SirenType implements Displayable
{
	NONE("none", R.string.siren_type_none),
	INDOOR("indoor", R.string.siren_type_indoor),
	OUTDOOR("outdoor", R.string.siren_type_outdoor);

	private final String mJsonString;
	private final int mStringResourceId;

	SirenType(String jsonString, int stringResourceId)
	{
		mJsonString = jsonString;
		mStringResourceId = stringResourceId;
	}

	public String getJsonString()
	{
		return mJsonString;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}
}
