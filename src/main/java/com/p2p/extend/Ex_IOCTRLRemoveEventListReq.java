package com.p2p.extend;

import java.util.Arrays;

/**
 * Request to delete the events of a time range (type 106), laid out like Ex_IOCTRLListEventReq:
 * channel (int LE) at 0, event type at 4, status at 5, start time at 8 and end time at 16 (each an
 * Ex_DayTime_t).
 */
public class Ex_IOCTRLRemoveEventListReq {
    public static final int LEN_HEAD = 24;

    public static byte[] parseContent(int channel, long startTime, long endTime, byte eventType, byte status) {
        byte[] bRet = new byte[LEN_HEAD];
        Arrays.fill(bRet, (byte) 0);
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, bRet, 0, 4);
        bRet[4] = eventType;
        bRet[5] = status;
        System.arraycopy(Ex_DayTime_t.parseContent(startTime), 0, bRet, 8, 8);
        System.arraycopy(Ex_DayTime_t.parseContent(endTime), 0, bRet, 16, 8);
        return bRet;
    }
}
