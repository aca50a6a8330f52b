package com.telvilix.network.common;

import com.telvilix.App;
import com.telvilix.network.local.lan.SharedLanSocket;
import com.telvilix.network.remote.SharedWebSocket;

/**
 * Picks the path a command for a panel should take.
 */
public class CommPathChooser {

    /**
     * The panel's direct LAN link when the phone is on a LAN and that link is up, otherwise the
     * cloud web socket.
     */
    public static CommPath<?> getBestPath(String deviceId) {
        if (App.isOnLAN() && (deviceId != null)) {
            SharedLanSocket lan = SharedLanSocket.getInstance(deviceId);
            if (lan.isConnected()) {
                return lan;
            }
        }

        return SharedWebSocket.getInstance();
    }

    private CommPathChooser() {
    }
}
