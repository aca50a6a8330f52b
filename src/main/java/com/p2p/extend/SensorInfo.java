/*
 * Holds one RF sensor or zone record and converts it to and from the device's byte layout.
 * getAddDevicesSetByte writes the fields into a 32-byte frame, and setData fills the id, node,
 * type and misc fields from a received 8-byte record. The is...Supported methods answer capability
 * questions from mType alone. mEnable is overwritten on every frame build, so an earlier value
 * read through isEnable or isSmartvestModeEnable is replaced by whatever the last build wrote.
 */
package com.p2p.extend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SensorInfo {
    /*define for protocol command*/
    public static final byte PT = 0;//RC4x
    public static final byte RF_MCU = 1;//门铃
    public static final byte RF_MAGNETIC = 0x10;//门磁
    public static final byte RF_PIR = 0x11;//PIR
    public static final byte RF_DIGITAL_KEY = 0x13;
    /**
     * Same value as RF_DIGITAL_KEY, so getTypeString reports a 0x13 sensor as "digital_key"
     * whichever constant set it.
     */
    public static final byte RF_DIGITAL_KEY_NEW = 0x13;
    public static final byte RF_BUTTON = 0x15;
    public static final byte RF_REMOTER = 0x16;
    public static final byte RF_NEW_REMOTER = 23;
    public static final byte RF_PANIC_BUTTON = 0x1A;
    public static final byte RF_SMART_PANEL = 0x1B;
    public static final byte RF_TAG = 0x19;
    public static final byte RF_SMOKE_DETECTOR = 0x37;
    public static final byte RF_WATERLEAK_DETECT = 0x38;

    public static final byte RF_OUTDOOR_SIREN = 0x24;
    public static final byte RF_INDOOR_SIREN = 0x25;
    public static final byte RF_POWER_SWITCH = 0x26;
    public static final byte RF_DOOR_CHIME = 0x28;

    public String mSensorName;
    /**
     * Written to bytes 0-3 of the frame; setData does not set it and returns the received index
     * instead.
     */
    public int mIndex;

    /**
     * Also used as the door chime melody index through getDoorChimeMelodyIndex and
     * setDoorChimeMelodyIndex.
     */
    public byte mPosition; //报警用户自定义的防区所处的位置
    /**
     * Besides 0 and 1, the value 0x11 on an RF_TAG marks smartvest mode.
     */
    public byte mEnable;//0：不使能 非0：使能
    public byte[] mSensorId;//0,1生成  2,3为 00 00
    public byte mType;
    public byte mAlarm;//无用
    public byte mNodeId;//门铃无用
    public byte mMisc;

    public SensorInfo() {
        mSensorId = new byte[4];
        // Leaves mSensorName as "" rather than null, so getAddDevicesSetByte can encode it
        // straight away.
        reset(false);
    }

    public SensorInfo(boolean isEnable) {
        mSensorId = new byte[4];
        // The flag sets mPosition to 1 or 0; mEnable still starts at 0.
        reset(isEnable);
    }

    public byte[] getSensorId() {
        return mSensorId;
    }

    public byte getNodeId() {
        return mNodeId;
    }

    public byte getSensorType() {
        return mType;
    }

    /**
     * @param index         设备防区编号
     * @param SensorId      0,1生成  2,3为 00 00
     * @param Enable        门铃：主机 摄像机 副机保持一致
     * @param type          门铃:
     *                      0x10门磁
     *                      0x11 pir
     *                      0x13 数字键或者门铃副机是00
     *                      0x15 button
     *                      0x1A 报警按钮
     * @param alarm         无用
     * @param nodeid        节点Id
     * @param misc          param 门铃：主机 摄像机无用
     *                      可视门磁：摄像机 0x00门磁等正常值 0xff门磁强制报警
     *                      可视门磁：门磁初始的离家布防 0：不使能 1：使能
     * @param position      门铃：报警用户自定义的防区所处的位置
     * @param sensor_name   门铃:设备名称
     *                      可视门磁: 门磁 不提供摄像机查看名称功能
     */
    public SensorInfo(int index, byte[] SensorId, byte Enable, byte type, byte alarm, byte nodeid,
                      byte misc, byte position, String sensor_name) {
        mSensorId = new byte[4];
        // SensorId must hold at least 4 bytes or arraycopy throws IndexOutOfBoundsException; bytes
        // past index 3 are ignored, and the copy keeps later changes to the caller's array out of
        // this object.
        System.arraycopy(SensorId, //原数组
                0, //原始位置偏移
                mSensorId, //目标数组
                0, //目标位置偏移
                mSensorId.length); //要复制的个数
        mIndex = index;
        mEnable = Enable;//门铃：主机 摄像机 副机保持一致
        mType = type;
        mAlarm = alarm;
        mNodeId = nodeid;
        mMisc = misc;
        mPosition = position;
        // A null sensor_name makes either getAddDevicesSetByte throw NullPointerException at
        // getBytes.
        mSensorName = sensor_name;
    }

    private void reset(boolean isEnable) {
        Arrays.fill(mSensorId, (byte) 0);
        mEnable = 0;
        mType = PT;
        mAlarm = 0;
        mNodeId = 0;
        mMisc = 0;
        mPosition = (byte) (isEnable ? 1 : 0);
        mSensorName = "";
    }

    public boolean isEnable() {
        return mEnable == 0 ? false : true;
    }

    public boolean isSmartvestModeEnable() {
        return mType == RF_TAG && mEnable == 0x11;
    }

    public int getindex() {
        return mIndex;
    }

    public void enablePosition(boolean enable) {
        mEnable = (byte) (enable ? 1 : 0);
    }

    /**
     * Builds the 32-byte frame: bytes 0-3 index, 4-7 sensor id, 8-13 enable, type, alarm, node,
     * misc, position, and 14-31 the UTF-8 name. Unused name bytes stay zero. As a side effect,
     * mEnable is set from b.
     */
    public byte[] getAddDevicesSetByte(boolean b) {
        byte[] buf = new byte[32];
        Arrays.fill(buf, (byte) 0);
        mEnable = b ? (byte) 0x01 : (byte) 0x00;
        //设备防区编号 byte0-3  小端对齐
        System.arraycopy(Packet.intToByteArray_Little(mIndex), 0, buf, 0, 4);
        //设备防区id  byte4-7  小端对齐
        System.arraycopy(mSensorId, 0, buf, 4, mSensorId.length);
        buf[8] = mEnable;
        buf[9] = mType;
        buf[10] = mAlarm;
        buf[11] = mNodeId;
        buf[12] = mMisc;
        buf[13] = mPosition;
        //设备名称  byte14-31
        byte[] nameBytes = mSensorName.getBytes(StandardCharsets.UTF_8);
        // Names longer than 18 UTF-8 bytes are cut, which can split a multi-byte character; for
        // example seven 3-byte CJK characters make 21 bytes, so only the first six characters fit.
        System.arraycopy(nameBytes, 0, buf, 14, Math.min(nameBytes.length, 18));
        return buf;
    }

    /**
     * Same layout as the one-argument version. The only difference is that for an RF_TAG with b
     * true, useMulModeTagSmartvest picks 0x11 instead of 0x01, which isSmartvestModeEnable later
     * detects.
     */
    public byte[] getAddDevicesSetByte(boolean b, boolean useMulModeTagSmartvest) {
        byte[] buf = new byte[32];
        Arrays.fill(buf, (byte) 0);
        if (mType == RF_TAG) {
            if (b) {
                mEnable = useMulModeTagSmartvest ? (byte) 0x11 : (byte) 0x01;
            } else {
                mEnable = (byte) 0x00;
            }
        } else {
            mEnable = b ? (byte) 0x01 : (byte) 0x00;
        }

        //设备防区编号 byte0-3  小端对齐
        System.arraycopy(Packet.intToByteArray_Little(mIndex), 0, buf, 0, 4);
        //设备防区id  byte4-7  小端对齐
        System.arraycopy(mSensorId, 0, buf, 4, mSensorId.length);
        buf[8] = mEnable;
        buf[9] = mType;
        buf[10] = mAlarm;
        buf[11] = mNodeId;
        buf[12] = mMisc;
        buf[13] = mPosition;
        byte[] nameUtf8 = mSensorName.getBytes(StandardCharsets.UTF_8);
        int len = nameUtf8.length;
        // A name of exactly 18 bytes takes the else branch and copies the same 18 bytes.
        if (len < 18) {
            System.arraycopy(nameUtf8, 0, buf, 14, len);
        } else {
            System.arraycopy(nameUtf8, 0, buf, 14, 18);
        }
        return buf;
    }

    /**
     * Reads an 8-byte record: bytes 0-3 become the sensor id, 4 the node id, 5 the type, 6 misc.
     * Byte 7 is returned as the zone index and not stored. Any array shorter than 8 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte setData(byte[] sensordata) {
        byte index;
        System.arraycopy(sensordata,//原数组
                0,//原始位置偏移
                mSensorId,//目标数组
                0,//目标位置偏移
                4);//要复制的个数
        mNodeId = (byte) (sensordata[4] & 0xff);
        mType = (byte) (sensordata[5] & 0xff);
        mMisc = (byte) (sensordata[6] & 0xff);
        index = (byte) (sensordata[7] & 0xff);
        return index;
    }

    /**
     * Maps mType to a lowercase label. Any code without a case, such as 0x14, yields "unknown";
     * RF_NEW_REMOTER is decimal 23, which is 0x17.
     */
    public String getTypeString() {
        String typeString = "unknown";
        switch (mType) {
            case PT:
                typeString = "pt";
                break;
            case RF_MCU:
                typeString = "mcu";
                break;
            case RF_MAGNETIC:
                typeString = "magnetic";
                break;
            case RF_PIR:
                typeString = "pir";
                break;
            case RF_DIGITAL_KEY_NEW:
                typeString = "digital_key";
                break;
            case RF_BUTTON:
                typeString = "rf_button";
                break;
            case RF_REMOTER:
                typeString = "remoter";
                break;
            case RF_NEW_REMOTER:
                typeString = "new_remoter";
                break;
            case RF_TAG:
                typeString = "tag";
                break;
            case RF_PANIC_BUTTON:
                typeString = "panic_button";
                break;
            case RF_SMART_PANEL:
                typeString = "smart_panel";
                break;
            case RF_SMOKE_DETECTOR:
                typeString = "smoke_detector";
                break;
            case RF_WATERLEAK_DETECT:
                typeString = "waterleak_detect";
                break;
            case RF_INDOOR_SIREN:
                typeString = "indoor_siren";
                break;
            case RF_OUTDOOR_SIREN:
                typeString = "outdoor_siren";
                break;
            case RF_POWER_SWITCH:
                typeString = "power_switch";
                break;
            case RF_DOOR_CHIME:
                typeString = "door_chime";
                break;
            default:
                break;
        }

        return typeString;
    }

    /**
     * Fixed false for every sensor type, as are isSirenTriggerSupported, isAdjustVolumeSupported,
     * isMuteSoundSupported and isSensorPowerControllerSupported.
     */
    public boolean isPowerSwitchTriggerSupported() {
        return false;
    }

    public boolean isSirenTriggerSupported() {
        return false;
    }

    //findout support adjust sound
    public boolean isAdjustVolumeSupported() {
        return false;
    }

    /**
     * True only for RF_POWER_SWITCH.
     */
    public boolean isPowerSwitchLinkSupported() {
        boolean isSupported = false;
        switch (mType) {
            case RF_POWER_SWITCH:
                isSupported = true;
                break;
        }
        return isSupported;
    }

    //findout support mute sound
    public boolean isMuteSoundSupported() {
        return false;
    }

    //findout support sensor pir and magnetic
    public boolean isSensorType() {
        // True for PIR, magnetic, smoke detector and remoter types.
        boolean isSupport = false;
        switch (mType) {
            case RF_PIR:
                isSupport = true;
                break;
            case RF_MAGNETIC:
                isSupport = true;
                break;
            case RF_SMOKE_DETECTOR:
                isSupport = true;
                break;
            case RF_REMOTER:
                isSupport = true;
                break;
            default:
                break;
        }
        return isSupport;
    }


    //findout support ptlocate
    public boolean isPTLocateSupported() {
        // Same set as isSensorType except RF_REMOTER, which returns false here.
        boolean isSupport = false;
        switch (mType) {
            case RF_PIR:
                isSupport = true;
                break;
            case RF_MAGNETIC:
                isSupport = true;
                break;

            case RF_SMOKE_DETECTOR:
                isSupport = true;
                break;

            default:
                break;
        }
        return isSupport;
    }

    public boolean isSensorPowerControllerSupported() {
        return false;
    }

    /**
     * True only for RF_TAG, the one type for which getAddDevicesSetByte can write the 0x11
     * smartvest enable value.
     */
    public boolean isSmartvestModeSupported() {
        boolean isSupport = false;
        if (mType == RF_TAG) {
            return true;
        }
        return isSupport;
    }

    public boolean isDoorChimeMelodySupported() {
        boolean isSupport = false;
        if (mType == RF_DOOR_CHIME) {
            return true;
        }
        return isSupport;
    }

    public int getDoorChimeMelodyIndex() {
        // The signed byte widens to int, so a stored 0x80 comes back as -128.
        return mPosition;
    }

    public void setDoorChimeMelodyIndex(byte index) {
        mPosition = index;
    }
}
