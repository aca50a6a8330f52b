/*
 * Callbacks reporting setup results: search lists, password and setup outcomes, connection
 * changes, scanned Wi-Fi access points, and requests to enable hardware or grant a permission.
 */
package com.norromex.provider;

import com.p2p.extend.Ex_SWifiAp;

import java.util.ArrayList;
import java.util.List;

public interface ISetupCallback {
    void searchComplete(List<?> list);

    void updatePasswordSuccess();

    void updatePasswordFail();

    void setupSuccess();

    void setupFail(int connectType, String deviceId, Object param);

    void connected();

    void disconnected();

    void getWifiList(ArrayList<Ex_SWifiAp> wifiList);

    void enableHardware();

    void requestPermission(String requestPermission);
}
