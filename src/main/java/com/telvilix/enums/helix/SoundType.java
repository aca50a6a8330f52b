package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Sounds a scene sound action can play. WARNING is played on the outdoor siren only.
 */
public enum SoundType implements Displayable
{
	CHIME("chime", R.string.sound_type_chime),
	DOORBELL("doorbell", R.string.sound_type_doorbell),
	BEEP("beep", R.string.sound_type_beep),
	WARNING("warning", R.string.sound_type_warning);

	private final String mJsonString;
	private final int mStringResourceId;

	SoundType(String jsonString, int stringResourceId)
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
