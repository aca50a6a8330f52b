package com.telvilix.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which Z-Wave requests were already issued for a device, node or channel, so views
 * that are bound again do not send the same request twice. A request id names the target (for
 * example "deviceId_Node_5_Channel_1"), a key names the request ("switch", "battery").
 */
public class CommandMarshaller {

    private final ConcurrentHashMap<String, Set<String>> mIssued = new ConcurrentHashMap<>();

    /**
     * True the first time a key is asked for under a request id, false afterwards until
     * resetDeviceCommandStates clears that id.
     */
    public boolean isFirstIssue(String requestId, String key) {
        return mIssued.computeIfAbsent(String.valueOf(requestId), id -> ConcurrentHashMap.newKeySet())
                .add(key);
    }

    public void resetDeviceCommandStates(String requestId) {
        mIssued.remove(String.valueOf(requestId));
    }
}
