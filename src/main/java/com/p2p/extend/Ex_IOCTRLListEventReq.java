/*
 * Builds the 24-byte request that asks for the event list of one channel between two times. Bytes
 * 0-3 hold the channel in little-endian order, 4 the event type, 5 the status, 6 is set to 1, 7
 * stays zero, 8-15 the start time and 16-23 the end time, both encoded by Ex_DayTime_t.
 */
package com.p2p.extend;

import android.util.Log;

import java.util.Arrays;

public class Ex_IOCTRLListEventReq {
	private int channel = 0;
	private byte eventType = 0;
	private byte status = 0;
	private byte[] reversed = new byte[2];
	private byte[] startUTCTime = new byte[8];
	private byte[] endUTCTime = new byte[8];

	public static final int LEN_HEAD = 24;

	/**
	 * Returns a new buffer on each call; only the first 8 bytes of each encoded time are copied.
	 */
	public static byte[] parseContent(int channel, long startTime, long endTime, byte event_type, byte status) {
		Log.v("Ex_IOCTRLListEventReq", "Search channel=" + channel + " from " + Ex_DayTime_t.getGmtFormatTime(startTime) + " to " + Ex_DayTime_t.getGmtFormatTime(endTime));
		byte[] bRet = new byte[LEN_HEAD];
		Arrays.fill(bRet, (byte) 0);
		byte[] p = Packet.intToByteArray_Little(channel);
		System.arraycopy(p, 0, bRet, 0, 4);
		bRet[4] = event_type;
		bRet[5] = status;
                bRet[6] = 1;
		p = Ex_DayTime_t.parseContent(startTime);
		System.arraycopy(p, 0, bRet, 8, 8);
		p = Ex_DayTime_t.parseContent(endTime);
		System.arraycopy(p, 0, bRet, 16, 8);

		return bRet;
	}
}
