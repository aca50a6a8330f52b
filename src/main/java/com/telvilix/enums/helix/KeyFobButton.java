package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Buttons of the key fobs that can trigger a scene. A button with a fob type exists only on that
 * fob; the others are on every fob.
 */
public enum KeyFobButton implements Displayable
{
	LOCK("lock", null, R.string.fob_button_lock),
	UNLOCK("unlock", null, R.string.fob_button_unlock),
	LIGHT("light", null, R.string.fob_button_light),
	STAR("star", null, R.string.fob_button_star),
	HOME("home", ZoneDeviceType.KEYFOB_5_BTN, R.string.fob_button_home);

	private final String mJsonString;
	private final ZoneDeviceType mFobType;
	private final int mStringResourceId;

	KeyFobButton(String jsonString, ZoneDeviceType fobType, int stringResourceId)
	{
		mJsonString = jsonString;
		mFobType = fobType;
		mStringResourceId = stringResourceId;
	}

	public String getJsonString()
	{
		return mJsonString;
	}

	/**
	 * The only fob type with this button, or null when every fob has it.
	 */
	public ZoneDeviceType getFobType()
	{
		return mFobType;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}
}
