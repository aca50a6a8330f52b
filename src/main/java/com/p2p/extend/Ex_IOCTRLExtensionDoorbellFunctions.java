/*
 * Models three relays, each with a duration byte and a disabled byte, packed into an 8-byte buffer
 * as the three durations, then the three disabled flags, then two zero bytes. Each relay has a
 * list of allowed durations. Value setters accept a duration only if it appears in that list,
 * index setters pick a list entry by position, and anything else falls back to that relay's
 * default. Relay 3 also encodes the extension doorbell type through its disabled flag and
 * duration.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLExtensionDoorbellFunctions
{
	public static final int LEN_HEAD = 8;

	public static final int SET_RVDP_EXTERN_RELAY_REQ = 0xc2;
	public static final int SET_RVDP_EXTERN_RELAY_RESP = 0xc3;

	public static final int GET_RVDP_EXTERN_RELAY_REQ = 0xc4;
	public static final int GET_RVDP_EXTERN_RELAY_RESP = 0xc5;

	public static final int TPYE_OFF = 0x00;
	public static final int TPYE_TRADITION = 1;
	public static final int TPYE_ELECTROC = 2;

	public static final byte RELAY1_DEF = 5;
	public static final byte RELAY2_DEF = 1;
	public static final byte RELAY3_DEF = 10;

	/**
	 * The default positions point at the default durations in the initial lists: arrRelay1[2] = 5,
	 * arrRelay2[0] = 1 and arrRelay3[10] = 10.
	 */
	private int RELAY1_DEF_INDEX = 2;
	private int RELAY2_DEF_INDEX = 0;
	private int RELAY3_DEF_INDEX = 10;

	public byte relay_1_during = RELAY1_DEF;
	public byte relay_2_during = RELAY2_DEF;
	public byte relay_3_during = RELAY3_DEF;

	public byte relay_1_disabled = 0;
	public byte relay_2_disabled = 0;
	public byte relay_3_disabled = 0;

	byte[] arrRelay1 = { 1,3,5 };
	byte[] arrRelay2 = { 1,3,5 };
	byte[] arrRelay3 = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,0x0A, 0x0B, 0x0C, 0x0D, 0x0E };

	public Ex_IOCTRLExtensionDoorbellFunctions()
	{
		reset();
	}

	public void SetDoorChimeDuringList(byte[] list)
	{
		if (list == null)
		{
			return;
		}
		else
		{
			// The list is copied, so later changes to the caller's array do not reach this object;
			// a null list leaves the current one in place.
			arrRelay3 = updateDuringList(list);
		}
	}

	public void SetUnlock1DuringList(byte[] list)
	{
		if (list == null)
		{
			return;
		}
		else
		{
			arrRelay1 = updateDuringList(list);
		}
	}

	public void SetUnlock2DuringList(byte[] list)
	{
			if (list == null)
			{
				return;
			}
			else
			{
				arrRelay2 = updateDuringList(list);
			}
	}

	private byte[] updateDuringList(byte[] lst)
	{
		if (lst == null)
		{
			return null;
		}
		else
		{
			byte[] arr = new byte[lst.length];
			System.arraycopy(lst, 0, arr, 0, arr.length);
			return arr;
		}
	}

	public void reset()
	{
		relay_1_during = RELAY1_DEF;
		relay_2_during = RELAY2_DEF;
		relay_3_during = RELAY3_DEF;

		relay_1_disabled = 0;
		relay_2_disabled = 0;
		relay_3_disabled = 0;
	}

	public void setData(byte[] data)
	{
		relay_1_during = data[0];
		relay_2_during = data[1];
		relay_3_during = data[2];

		relay_1_disabled = data[3];
		relay_2_disabled = data[4];
		relay_3_disabled = data[5];
	}

	public byte[] getData()
	{
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);

		data[0] = relay_1_during;
		data[1] = relay_2_during;
		data[2] = relay_3_during;

		data[3] = relay_1_disabled;
		data[4] = relay_2_disabled;
		data[5] = relay_3_disabled;

		return data;
	}

	/**
	 * Each argument is matched by value against its relay's list, as setRelay does, and the first
	 * argument goes to relay 3. The returned buffer carries the new durations.
	 */
	public byte[] setData(int indexR3,int indexR1,int indexR2)
	{
		relay_1_during = setRelay(indexR1,arrRelay1,RELAY1_DEF);
		relay_2_during = setRelay(indexR2,arrRelay2,RELAY2_DEF);
		relay_3_during = setRelay(indexR3,arrRelay3,RELAY3_DEF);

		return getData();
	}

	public String[] getRelay11Arrays()
	{
		return getRelayArrays(arrRelay1);
	}

	public String[] getRelay12Arrays()
	{
		return getRelayArrays(arrRelay2);
	}

	public String[] getRelay13Arrays()
	{
		return getRelayArrays(arrRelay3);
	}

	public void setRelay1Index(int index)
	{
		relay_1_during = setRelayIndex(index,arrRelay1,RELAY1_DEF);
	}

	public void setRelay2Index(int index)
	{
		relay_2_during = setRelayIndex(index,arrRelay2,RELAY2_DEF);
	}

	public void setRelay3Index(int index)
	{
		relay_3_during = setRelayIndex(index, arrRelay3, RELAY3_DEF);
	}

	public void setRelay1(int during)
	{
		relay_1_during = setRelay(during,arrRelay1,RELAY1_DEF);
	}

	public void setRelay2(int during)
	{
		relay_2_during = setRelay(during,arrRelay2,RELAY2_DEF);
	}

	public void setRelay3(int during)
	{
		relay_3_during = setRelay(during, arrRelay3, RELAY3_DEF);
	}

	public int getRelay1During()
	{
		return relay_1_during;
	}

	public int getRelay2During()
	{
		return relay_2_during;
	}

	public int getRelay3During()
	{
		return relay_3_during;
	}

	public int getRelay1Index()
	{
		return getIndex(relay_1_during,arrRelay1,RELAY1_DEF_INDEX);
	}

	public int getRelay2Index()
	{
		return getIndex(relay_2_during,arrRelay2,RELAY2_DEF_INDEX);
	}

	public int getRelay3Index()
	{
		return getIndex(relay_3_during,arrRelay3,RELAY3_DEF_INDEX);
	}

	public int getRelay1Durning()
	{
		return getRelayDurning(relay_1_during,arrRelay1,RELAY1_DEF);
	}

	public int getRelay2Durning()
	{
		return getRelayDurning(relay_2_during,arrRelay2,RELAY2_DEF);
	}

	public int getRelay3Durning()
	{
		return getRelayDurning(relay_3_during, arrRelay3, RELAY3_DEF);
	}

	public int getExtensionDoorbellType()
	{
		int type = TPYE_OFF;

		// A nonzero disabled flag gives OFF. When the relay is enabled, duration 0 means TRADITION
		// and a positive duration means ELECTROC, while a negative byte (raw value above 127) also
		// yields OFF.
		if ((relay_3_disabled == 0) && (relay_3_during == 0))
		{
			type = TPYE_TRADITION;
		}
		else if ((relay_3_disabled == 0) && (relay_3_during > 0))
		{
			type = TPYE_ELECTROC;
		}

		return type;
	}

	public void setExtensionDoorbell(int value, int durning)
	{
		// Reverses getExtensionDoorbellType: OFF sets disabled to 1, and ELECTROC stores the
		// duration truncated to a byte. Any other value, including TRADITION, clears both fields,
		// so it reads back as TRADITION.
		this.relay_3_disabled = (value == TPYE_OFF) ? (byte) 1 : 0;
		this.relay_3_during = (value == TPYE_ELECTROC) ? (byte) durning : 0;
	}

	private void updateDuringList(byte[] lst,byte[] arr)
	{
		if (lst == null)
		{
			return;
		}
		else
		{
			arr = new byte[lst.length];
			System.arraycopy(lst, 0, arr, 0, arr.length);
		}
	}

	/**
	 * Lookup by position: with arrRelay1 = {1, 3, 5}, index 2 gives 5, while index 3 or -1 gives
	 * the default.
	 */
	private byte setRelayIndex(int index,byte[] arr,byte defVal)
	{
		if (index >= 0 && index < arr.length)
		{
			return  arr[index];
		}
		return defVal;
	}

	/**
	 * Lookup by value: the int is truncated to a byte and kept only if the list contains it, so
	 * setRelay1(3) stores 3 while setRelay1(4) stores the default 5.
	 */
	private byte setRelay(int during,byte[] arr,byte defVal)
	{
		byte val = (byte) during;
		for (byte b : arr)
		{
			if (b == val)
			{
				defVal = b;
				break;
			}
		}
		return defVal;
	}

	/**
	 * Returns the stored duration when the list holds it, otherwise the default. A value received
	 * through setData that the list lacks therefore reads back as the default.
	 */
	private int  getRelayDurning(byte during,byte[] arr,byte defVal)
	{
		byte val = during;
		for (byte b : arr)
		{
			if (b == val)
			{
				defVal = b;
				break;
			}
		}
		return defVal;
	}

	/**
	 * Returns the first position that holds the duration, or the given default position when it is
	 * absent.
	 */
	private int getIndex(int during,byte[] arr,int defVal)
	{
		int val = during;
		for (int i = 0; i < arr.length; i++)
		{
			if (val == arr[i])
			{
				return i;
			}
		}
		return defVal;
	}

	private String[] getRelayArrays(byte[] arr)
	{
		String[] listArrs = new String[arr.length];
		for (int i = 0; i < arr.length; i++)
		{
			listArrs[i] = String.valueOf(arr[i]);
		}
		return listArrs;
	}
}
