/*
 * Reads the motion detection sensitivity from an 8-byte reply by skipping the first four bytes and
 * decoding bytes 4..7 as a little-endian int; short or null input resets it to 0.
 */
package com.p2p.extend;

public class Ex_IOCTRLGetMotionDetectResp
{
	public static final int LEN_HEAD = 8;

	int sensitivity = 0;

	public Ex_IOCTRLGetMotionDetectResp()
	{

	}

	public int getSensitivity()
	{
		return sensitivity;
	}

	private void reset()
	{
		sensitivity = 0;
	}

	public void setData(byte[] data, int offset)
	{
		if(data != null && data.length >= LEN_HEAD)
		{
			offset += 4;

			sensitivity = (data[offset + 3] & 0xFF) << 24 |
						(data[offset + 2] & 0xFF) << 16 |
						(data[offset + 1] & 0xFF) << 8 |
						(data[offset] & 0xFF);

		}
		else
		{
            reset();
		}
	}
}
