/*
 * Parses a sensor-list reply into SensorInfo objects, where each 28-byte record holds a 4-byte id,
 * six single bytes (enable, type, alarm, node id, misc, position) and an 18-byte name. The list
 * methods walk the buffer one record at a time through getSensorInfo(byte[], int), which first
 * loads the record into this object's fields with setSensorData and then snapshots them. The
 * fields, including the running index, are shared mutable state, so one instance parses one buffer
 * at a time. The static helpers build 8-byte request payloads.
 */
package com.p2p.extend;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ex_IOCTRLSensorSetup {
    public static final int LEN_SENSOR = 28;
    public static final int LEN_SENSOR_ADD = 32;

    public static final int LEN_LIST = 336;
    public static final int INDEX_MIN = 3;
    public static final int INDEX_MAX = 15;
    public static final int GET_RF_DEVICE_LIST_REQ = 0xB4;
    public static final int GET_RF_DEVICE_LIST_RESP = 0xB5;
    public static final int LEN_PAIRRING_RESP = 16;
    public static final int SET_RF_PAIRING_REQ = 0xB0;
    public static final int SET_RF_PAIRING_RESP = 0xB1;
    public static final int SET_RF_ADD_DEVICE_REQ = 0xB2;
    public static final int SET_RF_ADD_DEVICE_RESP = 0xB3;

    private int index = 0;
    private byte[] sensorId = new byte[4];
    private byte enable;
    private byte type;
    private byte alarm;
    private byte nodeId;
    private byte misc;
    private byte position;
    private byte[] bytSensorName = new byte[18];
    private String sensorName = "";


    public Ex_IOCTRLSensorSetup() {
        reset();
    }

    /**
     * Records get 1-based indexes in buffer order, and only enabled records with an index above 3
     * are kept, so the first three slots are never returned. For example, a 336-byte buffer holds
     * 12 records, and at most records 4 to 12 come back. A buffer shorter than 28 bytes gives an
     * empty list, and trailing bytes too short for a whole record are ignored.
     */
    public List<SensorInfo> getSensorList(byte[] param) {
        List<SensorInfo> sensorInfoList = new ArrayList<>();
        index = 0;
        if (param.length >= LEN_SENSOR) {
            int offset = 0;
            do {
                SensorInfo sensorInfo = getSensorInfo(param, offset);
                index++;
                if (sensorInfo.isEnable() && index > INDEX_MIN) {
                    sensorInfoList.add(sensorInfo);
                }
                offset += LEN_SENSOR;
            } while (offset + LEN_SENSOR <= param.length);
        }
        return sensorInfoList;
    }

    /**
     * Returns at most the first three records, whether enabled or not, and stops earlier if no
     * further whole record fits; these are the slots getSensorList skips.
     */
    public List<SensorInfo> getStoredPositionList(byte[] param) {
        List<SensorInfo> sensorInfoList = new ArrayList<>();
        index = 0;
        if (param.length >= LEN_SENSOR) {
            int offset = 0;
            do {
                SensorInfo sensorInfo = getSensorInfo(param, offset);
                index++;
                sensorInfoList.add(sensorInfo);
                offset += LEN_SENSOR;
            } while (offset + LEN_SENSOR <= param.length && index < INDEX_MIN);
        }
        return sensorInfoList;
    }

    public SensorInfo getSensorInfo(byte[] param, int offset) {
        setSensorData(param, offset);
        return getSensorInfo();
    }

    // Returns the offset just past the position byte (before the name field).
    public int setSensorData(byte[] param, int offset) {
        // A null buffer clears every field and returns offset unchanged. Otherwise 28 bytes must
        // exist from offset, or arraycopy throws.
        if (param == null) {
            reset();
            Log.e("Ex_IOCTRLSensorSetup", "setSensorData error, ");
        } else {
            int idx = offset;
            System.arraycopy(param, idx, sensorId, 0, 4);
            idx += 4;
            enable = (byte) (param[idx] & 0xFF);
            idx++;
            type = (byte) (param[idx] & 0xFF);
            idx++;
            alarm = (byte) (param[idx] & 0xFF);
            idx++;
            nodeId = (byte) (param[idx] & 0xFF);
            idx++;
            misc = (byte) (param[idx] & 0xFF);
            idx++;
            position = (byte) (param[idx] & 0xFF);
            idx++;
            System.arraycopy(param, idx, bytSensorName, 0, bytSensorName.length);

            try {
                // Decodes the same 18 bytes that were copied into bytSensorName and removes every
                // NUL character, so "Door" followed by 14 zero bytes becomes "Door". If decoding
                // throws, sensorName keeps its previous value.
                sensorName = new String(param, idx, 18, "UTF-8").replace("\0", "");
            } catch (UnsupportedEncodingException e) {
                Log.e("TAG", "Sensor Parse error:" + e.toString());
                e.printStackTrace();
            }
            Log.v("Ex_IOCTRLSensorSetup",
                    index + " " + ((enable == 1) ? true : false) + " pos:" + position + " type:" + type + " id:" + Packet.byteArrayToInt_Little(sensorId) + " arm:" + alarm + " node:" + nodeId + " misc:" + misc + " name:" + sensorName);

            return idx;
        }
        return offset;
    }

    public SensorInfo getSensorInfo() {
        // Builds a new SensorInfo from the fields as last set; index is the count of records read
        // so far in the current list call.
        return new SensorInfo(index, sensorId, enable, type, alarm, nodeId, misc, position, sensorName);
    }

    private void reset() {
        index = 0;
        enable = 0;
        type = 0;
        alarm = 0;
        nodeId = 0;
        misc = 0;
        position = 0;
        sensorName = "";
        Arrays.fill(sensorId, (byte) 0);
        Arrays.fill(bytSensorName, (byte) 0);
    }

    public static byte[] getBytsForSensorList() {
        byte[] bytes = new byte[8];
        return bytes;
    }

    /**
     * Pairing payload: 8 zero bytes with the channel at byte 5.
     */
    public static byte[] getBytsForSensorPairring(byte channel) {
        byte[] bytes = new byte[8];
        bytes[5] = channel;
        return bytes;
    }
}
