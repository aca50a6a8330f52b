// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the
// callbacks the SDK reports through.
package com.videogo.openapi;

public class EZOpenSDKListener {

    public interface EZStartConfigWifiCallback {
        void onStartConfigWifiCallback(String serial, EZConstants.EZWifiConfigStatus status);
    }
}
