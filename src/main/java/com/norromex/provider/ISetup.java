/*
 * Device setup operations: search, connect and disconnect, password change, Wi-Fi setup, and
 * boolean preparation and permission checks.
 */
package com.norromex.provider;

public interface ISetup {
    void startSearch();

    void updatePassword(String oldPsw, String newPsw);

    void stopSearch();

    void connectDevice(String deviceId);

    void startSetup(String ssid, String pswSSID);

    void disconnectDevice();

    boolean prepare();

    boolean checkPermission();
}
