package com.p2p.extend;

import java.util.Arrays;

/**
 * Request to delete one event (type 108), 20 bytes: channel (int LE) at 0, the event time as an
 * Ex_DayTime_t at 4, event type at 12, 3 reserved bytes, and the number of events (int LE) at 16.
 */
public class Ex_IOCTRLRemoveEventReq {
    public static final int LEN_HEAD = 20;

    public static byte[] parseContent(int channel, long timestamp, byte eventType, int count) {
        byte[] bRet = new byte[LEN_HEAD];
        Arrays.fill(bRet, (byte) 0);
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, bRet, 0, 4);
        System.arraycopy(Ex_DayTime_t.parseContent(timestamp), 0, bRet, 4, 8);
        bRet[12] = eventType;
        System.arraycopy(Packet.intToByteArray_Little(count), 0, bRet, 16, 4);
        return bRet;
    }
}
