/*
 * Callbacks for a P2P tunnel: login result with session and accept bytes, connect success and
 * failure kinds, exceptions, and JSON commands with data.
 */
package com.norromex.provider;

import org.json.JSONObject;

public interface IP2PTunnel {
    void onException(String deviceID, boolean cont);

    void loginSuccess(int session, byte[] accept_buf);

    void loginFail();

    void onConnectSuccess();

    void onConnectFail(int cont);

    void onConnectNotOnline();

    void onConnectTimeout();

    void onConnectWrongDid();

    void onCommand(int avIndex, JSONObject json, byte[] data);
}
