package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * Ways a Z-Wave lock can be operated. The JSON string is the key of the flag that says whether a
 * lock trigger reacts to that way.
 */
public enum LockOperation implements Displayable
{
	MANUAL("manual", R.string.lock_operation_manual),
	KEYPAD("keypad", R.string.lock_operation_keypad),
	REMOTE("remote", R.string.lock_operation_remote);

	private final String mJsonString;
	private final int mStringResourceId;

	LockOperation(String jsonString, int stringResourceId)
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
