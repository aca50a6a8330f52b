/*
 * Describes the states of a barrier operator, each with a one-byte code, a label string and a
 * display string resource, and turns a code or label back into a state. Both lookups fall back to
 * STOPPED, so an unrecognized input reads as a stopped barrier rather than failing.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum BarrierOperatorState implements Displayable,Mapable
{
	CLOSED((byte)0x00,"closed", R.string.closed),
	CLOSING((byte)0xFC,"closing", R.string.closing),
    OPEN((byte)0xFF,"open", R.string.open),
    OPENING((byte)0xFE,"opening", R.string.opening),
    STOPPED((byte)0xFD,"stopped", R.string.stopped);

	// Byte value for barrier operator state identification.
	private final int mByteCode;
	// JSON string for barrier operator state identification.
	private final String mJsonString;
	// Displayable string resource id
	private final int mStringResourceId;

    private BarrierOperatorState(byte byteCode, String jsonString, int stringResourceId)
    {
        // The byte parameter sign-extends into the int field, so getByteCode gives -1 for OPEN, -2
        // for OPENING, -3 for STOPPED, -4 for CLOSING and 0 for CLOSED.
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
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

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}

	/*
	 * Utility Methods
	 */
	
	public static BarrierOperatorState getFromValue(int value)
    {
        BarrierOperatorState state;
        
        // The cases match the unsigned values 252 to 255, so passing -1 lands in the default.
        switch (value)
        {
	        case 0: state = BarrierOperatorState.CLOSED; break;
        	case 0xFF: state = BarrierOperatorState.OPEN; break;
        	case 0xFE: state = BarrierOperatorState.OPENING; break;
        	case 0xFD: state = BarrierOperatorState.STOPPED; break;
        	case 0xFC: state = BarrierOperatorState.CLOSING; break;
            default: return BarrierOperatorState.STOPPED; //Default to stopped
        }
        
        return state;
    }

	public static BarrierOperatorState getFromValue(String value)
	{
		// Null or empty labels also give STOPPED.
		if (TextUtils.isEmpty(value)) return BarrierOperatorState.STOPPED;
		switch(value)
		{
			case "closed": return BarrierOperatorState.CLOSED;
			case "open": return BarrierOperatorState.OPEN;
			case "opening": return BarrierOperatorState.OPENING;
			case "closing": return BarrierOperatorState.CLOSING;
			case "stopped": return BarrierOperatorState.STOPPED;
		}

		return BarrierOperatorState.STOPPED; //Default to stopped
	}
}
