/*
 * Moves framed packets over a PPCS peer-to-peer session. The read methods fill a caller's buffer
 * with exactly dataLen bytes through repeated PPCS_Read calls into a fixed staging array. The send
 * methods build a 20-byte header plus payload, can encrypt it with ProtocolCoder.EncryptPacket,
 * and write it on the AV or IO-control channel. Each call allocates its own buffers.
 */
package com.norromex.ipcProtocol;

import android.util.Log;

import com.norromex.JSWSmartCameraSDK;
import com.norromex.globol.JSWException;
import com.p2p.extend.Packet;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;

public class BaseIO {
    public static final int MAX_SIZE_BUF = 1024 * 1024;
    /**
     * IO reads ask for at most 500 KiB per PPCS_Read call, so 1,200,000 bytes go as 512000 +
     * 512000 + 176000.
     */
    private static final int MAX_SIZE_IOCTRL_BUF = 500 * 1024;
    private static final byte CHANNEL_AVDATA_CtoD = (byte) 2;
    private static final byte CHANNEL_IOCTRL = (byte) 0;
    private static final String TAG = "BaseIO";

    /**
     * True only for the five listed codes. The read loops keep going on these codes instead of
     * failing at once, and count them toward a retry limit.
     */
    public static boolean checkSessionClosed(int result) {
        switch (result) {
            case -11:
            case -12:
            case -13:
            case -14:
            case -3:
                return true;
            default:
                return false;
        }
    }

    /**
     * partSize carries the requested count into PPCS_Read and the count actually read back out; a
     * value outside 0..request throws. A dataLen larger than buffer throws before any read.
     */
    public static void readAVData(int sessionRight, byte channel, byte[] buffer, int dataLen, int timeout) throws JSWException {
        int[] partSize = new int[1];
        int readCount = 0;
        int retVAl = -1;
        byte[] buf = new byte[MAX_SIZE_BUF];
        int breakCheck = 0;

        if (dataLen > buffer.length) {
            throw new JSWException("data size out of range");
        }
        while (readCount < dataLen) {
            int request = Math.min(dataLen - readCount, buf.length);
            partSize[0] = request;
            retVAl = PPCS_APIs.PPCS_Read(sessionRight, channel, buf, partSize, timeout);
            if (partSize[0] < 0 || partSize[0] > request) {
                throw new JSWException(2, "read error", retVAl);
            }
            // A negative code with no bytes fails unless it is a session-closed code. Bytes that
            // arrive together with a negative code are kept.
            if (retVAl < 0 && partSize[0] == 0 && !checkSessionClosed(retVAl)) {
                throw new JSWException(2, "read error", retVAl);
            }
            System.arraycopy(buf, 0, buffer, readCount, partSize[0]);
            readCount += partSize[0];

            // breakCheck is never reset within a call, so the 1002nd session-closed return throws;
            // the check sees 1001 only after 1001 increments.
            if (checkSessionClosed(retVAl)) {
                if (breakCheck > 1000) {
                    throw new JSWException(2, "session closed", retVAl);
                }
                breakCheck++;
            }
        }
        // A negative final code throws only in debug mode. Otherwise the bytes already read are
        // returned.
        if (retVAl < 0 && JSWSmartCameraSDK.isDebug()) {
            Log.i(TAG, "readAVData: retVAl < 0)");
            throw new JSWException(2, "read error", retVAl);
        }

    }

    /**
     * Same loop, checks and retry limit as readAVData, using the 500 KiB staging array.
     */
    public static void readIOData(int sessionRight, byte channel, byte[] buffer, int dataLen, int timeout) throws JSWException {
        int[] partSize = new int[1];
        int readCount = 0;
        int retVal = -1;
        int breakCheck = 0;
        byte[] buf = new byte[MAX_SIZE_IOCTRL_BUF];
        if (dataLen > buffer.length) {
            throw new JSWException("data size out of range");
        }
        while (readCount < dataLen) {
            int request = Math.min(dataLen - readCount, buf.length);
            partSize[0] = request;
            retVal = PPCS_APIs.PPCS_Read(sessionRight, channel, buf, partSize, timeout);
            if (partSize[0] < 0 || partSize[0] > request) {
                throw new JSWException(2, "read error", retVal);
            }
            if (retVal < 0 && partSize[0] == 0 && !checkSessionClosed(retVal)) {
                throw new JSWException(2, "read error", retVal);
            }
            System.arraycopy(buf, 0, buffer, readCount, partSize[0]);
            readCount += partSize[0];
            if (checkSessionClosed(retVal)) {
                if (breakCheck > 1000) {
                    throw new JSWException(2, "session closed", retVal);
                }
                breakCheck++;
            }
        }

        if (retVal < 0 && JSWSmartCameraSDK.isDebug()) {
            throw new JSWException(2, "read error", retVal);
        }
    }

    /**
     * The packet is 20 + size bytes. Bytes 0-3 hold size + 16, and byte 3 is then overwritten by
     * type 3. The command type goes in 4-5, s in 7, size in 12-15, and the payload from 20. With
     * null data nothing is written.
     */
    public static void sendAVData(int sessionRight, int commandType, byte[] data, int size, byte s, boolean encryption, byte[] key) throws JSWException {
        if (size < 0 || commandType < 0)
            throw new JSWException("data size || commandtype <0");
        byte[] recSts = new byte[20 + size];
        Arrays.fill(recSts, (byte) 0);
        System.arraycopy(Packet.intToByteArray_Little(size + 16), 0, recSts, 0, 4);
        recSts[3] = (byte) 3;
        if (data != null) {
            recSts[4] = (byte) (commandType & 255);
            recSts[5] = (byte) (commandType >>> 8);
            recSts[7] = s;
            System.arraycopy(Packet.intToByteArray_Little(size), 0, recSts, 12, 4);
            System.arraycopy(data, 0, recSts, 20, size);
            if (encryption && key != null) {
                ProtocolCoder.EncryptPacket(recSts, recSts.length, key);
            }
            PPCS_APIs.PPCS_Write(sessionRight, CHANNEL_AVDATA_CtoD, recSts, recSts.length);
        }
    }

    /**
     * Unlike sendAVData, the packet is written even when data is null. Example: size 10 and
     * commandType 0x1234 give 30 bytes with length value 26, byte 4 0x34, byte 5 0x12, byte 6 10
     * and byte 7 0.
     */
    public static void sendIOData(int sessionRight, int commandType, byte[] data, int size, int packetType, boolean encryption, byte[] key) throws JSWException {
        if (size < 0 || commandType < 0)
            throw new JSWException("data size || commandtype <0");
        byte[] recSts = new byte[size + 20];
        Arrays.fill(recSts, (byte) 0);
        System.arraycopy(Packet.intToByteArray_Little(size + 16), 0, recSts, 0, 4);
        recSts[3] = (byte) packetType;
        recSts[4] = (byte) commandType;
        recSts[5] = (byte) (commandType >>> 8);
        if (data != null) {
            recSts[6] = (byte) (size);
            recSts[7] = (byte) (size >>> 8);
            System.arraycopy(data, 0, recSts, 20, size);
        }
        // Packets of type 1 always go out unencrypted.
        if (encryption && packetType != 1 && key != null) {
            ProtocolCoder.EncryptPacket(recSts, recSts.length, key);
        }
        PPCS_APIs.PPCS_Write(sessionRight, CHANNEL_IOCTRL, recSts, recSts.length);
    }
}
