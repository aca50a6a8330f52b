/*
 * Holds the object-detection settings as a 240-byte block: three control bytes, two 24-byte
 * firmware IDs (current and remote), and per-class enable, sensitivity and visible arrays of 16
 * entries each. setData parses the block received and logs the result, and getData writes the same
 * layout back out. Classes are indexed by the OD_CLS_ID constants, and the person, vehicle and pet
 * helpers route through setSetting and getSetting with those indexes. dataUpdated becomes true
 * after the first full parse.
 */
package com.p2p.extend;

import android.util.Log;

import java.util.Arrays;

public class Ex_IOCTRLObjectDetection {
    private static final String TAG = "Ex_IOCTRLObjectDetection";

    public static final int LEN_HEAD = 240;
    public static final int MAX_OD_CLS_NUM = 16;
    public static final int OD_CLS_ID_NULL = 0;
    public static final int OD_CLS_ID_PERSON = 1;
    public static final int OD_CLS_ID_CAR = 2;
    public static final int OD_CLS_ID_PET = 3;
    public static final int DATA_BLOCKS = 80;

    private byte motionTrigger; /* 1: active */
    private byte kneronEnable; /* 1: active */
    private byte score; /* Generic score value */
    private KL520FwId currentFwId;
    private KL520FwId remoteFwId;

    /**
     * Each array is indexed by class ID; entry 0 is the null class.
     */
    private final byte[] enable = new byte[MAX_OD_CLS_NUM]; /* 1: active */
    private final byte[] sensitivity = new byte[MAX_OD_CLS_NUM]; /* Score value */
    private final byte[] visible = new byte[MAX_OD_CLS_NUM]; /* 1: active */

    public boolean dataUpdated = false;

    public String getCurrentAiVersion() {
        if(currentFwId == null)
            return "";
        // Returns an empty string until setData has parsed a firmware ID.
        return currentFwId.gerVersion();
    }

    public String getRemoteAiVersion() {
        if (remoteFwId == null)
            return "";
        return remoteFwId.gerVersion();
    }

    public boolean isUpdateAvailable() {
        // Counts an update as available only when a remote ID has been parsed and its first
        // version field is positive.
        return remoteFwId != null && remoteFwId.sCpuVersion > 0;
    }

    /**
     * Fields are written from offset 0 in order: control bytes 0-2, reserved byte 3, current ID
     * 4-27, remote ID 28-51, reserved 52-79, then the class arrays; bytes 176-239 stay zero.
     */
    public byte[] getData() {
        byte[] bRet = new byte[LEN_HEAD];
        Arrays.fill(bRet, (byte) 0);
        int off = 0;

        bRet[off++] = motionTrigger;
        bRet[off++] = kneronEnable;
        bRet[off++] = score;

        /* Reserved 1 */
        off++;

        // An unset firmware ID leaves its 24 bytes zero, so the offsets 80, 96 and 160 always
        // hold.
        if(currentFwId != null) {
            byte[] data = currentFwId.getData();
            System.arraycopy(data, 0, bRet, off, data.length);
        }
        off += 24;

        if(remoteFwId != null) {
            byte[] data = remoteFwId.getData();
            System.arraycopy(data, 0, bRet, off, data.length);
        }
        off += 24;

        /* Reserved 2 */
        off += 28;

        System.arraycopy(enable, 0, bRet, off, enable.length);
        off += enable.length;

        // Sensitivity fills bytes 96-111, and the following 48 bytes stay zero.
        System.arraycopy(sensitivity, 0, bRet, off, sensitivity.length);

        off += 64; // visible starts 64 bytes after sensitivity

        System.arraycopy(visible, 0, bRet, off, visible.length);

        return bRet;
    }

    /**
     * Clears only the three per-class arrays; the control bytes, firmware IDs and dataUpdated keep
     * their values.
     */
    private void reset() {
        Arrays.fill(enable, (byte) 0);
        Arrays.fill(sensitivity, (byte) 0);
        Arrays.fill(visible, (byte) 0);
    }

    public void setData(byte[] data) {
        // Null or short input resets the class arrays, but print still runs and logs the cleared
        // values.
        if (data == null || data.length < LEN_HEAD) {
            reset();
        } else {
            int off = 0;

            motionTrigger = data[off++];
            kneronEnable = data[off++];
            score = data[off++];

            /* Reserved 1 */
            off++;

            // Each parse replaces both firmware IDs with new objects read at offsets 4 and 28.
            currentFwId = new KL520FwId(data, off);
            off += 24;

            remoteFwId = new KL520FwId(data, off);
            off += 24;

            /* Reserved 2 */
            off += 28;

            System.arraycopy(data, off, enable, 0, enable.length);
            off += enable.length;

            System.arraycopy(data, off, sensitivity, 0, sensitivity.length);

            /* visible starts 64 bytes after sensitivity */
            off += 64;

            System.arraycopy(data, off, visible, 0, visible.length);

            dataUpdated = true;
        }

        print();
    }
        
    /**
     * IDs outside 0-15 are ignored. The score is cast to a byte, so 200 is stored as -56 and the
     * score getters return -56 for it.
     */
    public void setSetting(int clsId, int score, boolean enable, boolean visible) {
        if (clsId >= 0 && clsId < MAX_OD_CLS_NUM) {
            this.sensitivity[clsId] = (byte) score;
            this.enable[clsId] = (byte)(enable? 1 : 0);
            this.visible[clsId] = (byte)(visible? 1 : 0);
        }
    }
    
    public void setPerson(int score, boolean enable, boolean visible) {
        setSetting(OD_CLS_ID_PERSON, score, enable, visible);
    }

    public void setVehicle(int score, boolean enable, boolean visible) {
        setSetting(OD_CLS_ID_CAR, score, enable, visible);
    }

    public void setPet(int score, boolean enable, boolean visible) {
        setSetting(OD_CLS_ID_PET, score, enable, visible);
    }
        
    /**
     * An ID of 16 or above yields an all-zero, disabled setting instead of throwing.
     */
    public ObjectDetectionSetting getSetting(int clsId) {
        if(clsId < MAX_OD_CLS_NUM)
            return new ObjectDetectionSetting(this.sensitivity[clsId], this.enable[clsId], this.visible[clsId]);
        return new ObjectDetectionSetting((byte) 0, (byte) 0, (byte) 0);
    }
    
    public ObjectDetectionSetting getPerson() {
        return getSetting(OD_CLS_ID_PERSON);
    }

    public ObjectDetectionSetting getVehicle() {
        return getSetting(OD_CLS_ID_CAR);
    }

    public ObjectDetectionSetting getPet() {
        return getSetting(OD_CLS_ID_PET);
    }
    
    public int getPersonScore() {
        return getPerson().score;
    }

    public int getVehicleScore() {
        return getVehicle().score;
    }

    public int getPetScore() {
        return getPet().score;
    }
    
    public boolean isPersonEnabled() {
        return getPerson().enabled();
    }

    public boolean isPetEnabled() {
        return getPet().enabled();
    }

    public boolean isPersonVisible() {
        return getPerson().visible();
    }
    
    public boolean isVehicleEnabled() {
        return getVehicle().enabled();
    }
    
    public boolean isVehicleVisible() {
        return getVehicle().visible();
    }

    public boolean isPetVisible() {
        return getPet().visible();
    }
        
    /**
     * The score is printed as a signed byte, and a flag shows true only when its byte equals 1.
     */
    public void print() {
        Log.d(TAG,"setData, \n"
                + "Person score=" + sensitivity[OD_CLS_ID_PERSON] + " enabled=" +  (enable[OD_CLS_ID_PERSON] == 1) + " visible=" +  (visible[OD_CLS_ID_PERSON] == 1) + "\n"
                + "Pet score=" + sensitivity[OD_CLS_ID_PET] + " enabled=" +  (enable[OD_CLS_ID_PET] == 1) + " visible=" +  (visible[OD_CLS_ID_PET] == 1) + " \n"
                + "Vehicle score=" + sensitivity[OD_CLS_ID_CAR] + " enabled=" +  (enable[OD_CLS_ID_CAR] == 1) + " visible=" +  (visible[OD_CLS_ID_CAR] == 1));
    }


    /**
     * Six little-endian ints in a fixed 24-byte order: the two sCpu fields, the two nCpu fields,
     * then the two model fields.
     */
    private static class KL520FwId {
        int sCpuVersion;
        int sCpuBuild;
        int nCpuVersion;
        int nCpuBuild;
        int modelVersion;
        int modelBuild;

        /**
         * Reads 24 bytes from off; the caller must supply at least off + 24 bytes.
         */
        public KL520FwId(byte[] data, int off) {
            int pos = off;
            sCpuVersion = Packet.byteArrayToInt_Little(data, pos); pos += 4;
            sCpuBuild = Packet.byteArrayToInt_Little(data, pos); pos += 4;
            nCpuVersion = Packet.byteArrayToInt_Little(data, pos); pos += 4;
            nCpuBuild = Packet.byteArrayToInt_Little(data, pos); pos += 4;
            modelVersion = Packet.byteArrayToInt_Little(data, pos); pos += 4;
            modelBuild = Packet.byteArrayToInt_Little(data, pos);
        }

        public byte[] getData() {
            byte[] out = new byte[24];
            byte[] c, m;
            c = Packet.intToByteArray_Little(sCpuVersion);
            m = Packet.intToByteArray_Little(sCpuBuild);
            System.arraycopy(c, 0, out, 0, c.length);
            System.arraycopy(m, 0, out, 4, m.length);
            c = Packet.intToByteArray_Little(nCpuVersion);
            m = Packet.intToByteArray_Little(nCpuBuild);
            System.arraycopy(c, 0, out, 8, c.length);
            System.arraycopy(m, 0, out, 12, m.length);
            c = Packet.intToByteArray_Little(modelVersion);
            m = Packet.intToByteArray_Little(modelBuild);
            System.arraycopy(c, 0, out, 16, c.length);
            System.arraycopy(m, 0, out, 20, m.length);
            return out;
        }

        public String gerVersion() {
            // The two version numbers are printed in uppercase hex and the builds in decimal, e.g.
            // sCpuVersion 0x1A, sCpuBuild 5, nCpuVersion 0x2 and nCpuBuild 7 give "1A.5-2.7"; the
            // model fields are not shown.
            return String.format("%s.%s-%s.%s", Integer.toString(sCpuVersion, 16).toUpperCase(), sCpuBuild, Integer.toString(nCpuVersion, 16).toUpperCase(), nCpuBuild);
        }
    }

    private static class ObjectDetectionSetting {
        byte score;
        boolean enable;
        boolean visible;
        
        /**
         * A flag counts as set only when its byte is exactly 1, so a byte of 2 reads as false.
         */
        public ObjectDetectionSetting(byte score, byte enable, byte visible) {
            this.score = score;
            this.enable = enable == 1;
            this.visible = visible == 1;
        }
        
        public boolean enabled() {
            return this.enable;
        }

        public boolean visible() {
            return this.visible;
        }
    }
}
