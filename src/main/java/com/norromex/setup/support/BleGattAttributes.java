/*
 * Maps Bluetooth GATT UUID strings to readable names. lookup checks the Wi-Fi list prefix first,
 * then the static table filled when the class loads, and falls back to the caller's default name.
 */
package com.norromex.setup.support;

import android.text.TextUtils;

import java.util.HashMap;

public class BleGattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "0000fb01-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_ID = "0000fe01-0000-1000-8000-00805f9b34fb";
    public static final String SESSION_KEY = "0000fc01-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFO = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Prefix shared by the numbered Wi-Fi list characteristics; BluetoothLeService tests the same
     * literal when handling writes.
     */
    public static final String WIFI_LIST_PREFIX = "0000fd";
    private static final HashMap<String, String> attributes = new HashMap<>();

    public BleGattAttributes() {
    }

    /**
     * A prefixed UUID gets a name built from characters 6-7, so "0000fd03-..." yields "Wi-Fi List
     * 03", and the table's fd01 entry is never returned by this method. A null or unknown UUID, or
     * an empty name, gives defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name;
        if (uuid != null && uuid.startsWith("0000fd")) {
            name = "Wi-Fi List " + uuid.substring(6, 8);
        } else {
            name = attributes.get(uuid);
        }

        return !TextUtils.isEmpty(name) ? name : defaultName;
    }

    static {
        attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("0000ff01-0000-1000-8000-00805f9b34fb", "Device Parameter Service");
        attributes.put("0000fb01-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put("0000fe01-0000-1000-8000-00805f9b34fb", "Device ID");
        attributes.put("0000fd01-0000-1000-8000-00805f9b34fb", "Wi-Fi List");
        attributes.put("0000fc01-0000-1000-8000-00805f9b34fb", "Session key");
    }
}
