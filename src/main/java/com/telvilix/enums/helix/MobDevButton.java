package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Buttons of the mobile devices (helipads and helitouches) that can trigger a scene. The function
 * keys have no label resource (-1) and are shown by their value.
 */
public enum MobDevButton implements Displayable
{
	DISARM("disarm", R.string.disarm),
	STAY("stay", R.string.arm_stay),
	AWAY("away", R.string.arm_away),
	F1("F1", -1),
	F2("F2", -1),
	F3("F3", -1),
	F4("F4", -1);

	private final String mValueString;
	private final int mStringResourceId;

	MobDevButton(String valueString, int stringResourceId)
	{
		mValueString = valueString;
		mStringResourceId = stringResourceId;
	}

	public String getValueString()
	{
		return mValueString;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}
}
