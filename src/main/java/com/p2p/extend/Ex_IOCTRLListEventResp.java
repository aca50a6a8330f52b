/*
 * Parses a list-events response into EventInfo objects. The constructor creates a synchronized
 * list and hands the raw bytes to setData, which reads a 12-byte header (channel in bytes 0-3, end
 * flag at 9, count at 10, daylight-saving flag at 11) and then one 12-byte record per event. The
 * getters expose the clamped count, the end flag and the live list.
 */
package com.p2p.extend;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Ex_IOCTRLListEventResp {
	public static final int LEN_HEAD = 12;
	public static final int MAX_CELL = 1008; // 84 AV_EVENT_INFO (12 bytes)

	public static final int STATUS_BUSY = -1;
	public static final int STATUS_LESS_THEN_100 = 1;
	private static final String TAG = "Ex_IOCTRLListEventResp";
	
	private int m_eventEndFlag = 0;
	private int eventCount;
	private List<EventInfo> list;
	
	/**
	 * The list must exist before setData runs, because setData clears and fills it.
	 */
	public Ex_IOCTRLListEventResp(byte[] data) {
		list = Collections.synchronizedList(new LinkedList<EventInfo>());
		setData(data);
	}

	/**
	 * Only its LEN_HEAD is used here, as the 12-byte stride between event records.
	 */
	public static class Ex_AvEvent_t {
		public static final int LEN_HEAD = 12;
		
		byte[] stUTCTime = new byte[8];
		byte eventType;
		byte status;
		byte[] reserved = new byte[2];

		public Ex_AvEvent_t() {
		}
	}

	/**
	 * Null or short input leaves an empty list and a count of 0; the end flag keeps its previous
	 * value.
	 */
	private void setData(byte[] data) {
		list.clear();
		if (data == null || data.length < LEN_HEAD) {
			eventCount = 0;
			return;
		}
		int nChannel = Packet.byteArrayToInt_Little(data, 0);
		m_eventEndFlag = data[9];
		// The count is a signed byte, so a stored value above 127 reads negative and no records
		// are parsed.
		eventCount = data[10];
		// Clamps the count to the records actually present: with 48 bytes, (48 - 12) / 12 = 3, so
		// a header count of 5 becomes 3.
		int available = (data.length - LEN_HEAD) / Ex_AvEvent_t.LEN_HEAD;
		if (eventCount > available) {
			eventCount = available;
		}
                boolean dst = (data[11] & 0xFF) == 1? true : false;
		
		int offset = 0;
		if (eventCount > 0) {
			for (int i = 0; i < eventCount; i++) {
				byte[] buff = new byte[8];
                                // Record i starts after the header, e.g. i = 2 starts at 2 * 12 +
                                // 12 = 36; bytes 0-7 are the time, 8 the event type and 9 the
                                // status.
                                offset = i * Ex_AvEvent_t.LEN_HEAD + LEN_HEAD;
				System.arraycopy(data, offset, buff, 0, 8);
				Ex_DayTime_t time = new Ex_DayTime_t(buff);
				byte eventType = data[offset + 8];
				byte status = data[offset + 9];
                                EventInfo e = new EventInfo(nChannel, eventType, time.getTimeInMillis(dst), status);
				list.add(e);
			}
		}
	}
	
	public int getCount() {
		return eventCount;
	}
        
	
        public int getEventEndFlag() {
                return m_eventEndFlag;
	}
        
        /**
         * Returns the internal list itself, so later calls that parse data change what callers
         * hold.
         */
        public List<EventInfo> getEventInfoList() {
                return list;
	}
}
