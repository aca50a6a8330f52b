/*
 * Keeps one shared WebSocket connection to the remote service, subscribes it to per-device
 * channels, routes incoming messages to per-channel handlers, and forwards outgoing device
 * commands to request builders. connect opens the socket in the background. Once the server's
 * ready message arrives, subscribeToChannels walks the stored non-suspended devices and requests
 * their subscriptions. Each server confirmation records a consumer tag per device and channel and
 * broadcasts ACTION_SOCKET_SUBSCRIBED. The four tag maps are the shared state: disconnectSocket
 * unsubscribes from every recorded tag and clears them, and a close started by the server triggers
 * a fresh connect. A Firebase Performance trace times each connect up to its first announced
 * subscription.
 */
package com.telvilix.network.remote;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.telvilix.App;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.network.remote.commands.KeypadRequest;
import com.telvilix.network.remote.handlers.AuthResponse;
import com.telvilix.network.remote.handlers.EventResponse;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.network.remote.handlers.KeypadResponse;
import com.telvilix.network.remote.handlers.StatusResponse;
import com.telvilix.util.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries String messages: receive and send(String) handle text frames, and the connection state
 * calls (setConnecting, setConnected, isConnected and so on) come from CommPath.
 */
public class SharedWebSocket extends CommPath<String> {
    private static final String TAG = SharedWebSocket.class.getSimpleName();

    /**
     * Created lazily by getInstance under the class lock. The constructor is private, so this
     * field holds the only instance.
     */
    private static SharedWebSocket sInstance;

    /**
     * Each tag map goes from device ID to the consumer tag the server returned for that channel.
     * An empty string is a placeholder that subscribeToChannels stores when the request goes out,
     * and processSubscription replaces it when the confirmation arrives. Entries of either kind
     * count as subscribed.
     */
    private final ConcurrentHashMap<String, String> mEventConsumerTags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mHelixConsumerTags = new ConcurrentHashMap<>();
    /**
     * Set while a subscribeToChannels pass runs, so a repeated ready message or call does not
     * start an overlapping pass. Cleared at the end of the pass and on disconnect.
     */
    private final AtomicBoolean mIsSubscribing = new AtomicBoolean();
    private final ConcurrentHashMap<String, String> mKeypadConsumerTags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mStatusConsumerTags = new ConcurrentHashMap<>();
    /**
     * True once the time_to_interactivity trace for the current connection has been stopped.
     * disconnectSocket resets it so the next connection's trace can also be stopped, once.
     */
    private final AtomicBoolean mStopped = new AtomicBoolean();

    /**
     * Started anew by each connect attempt that passes its checks, and stopped by the first
     * announceSubscription after that.
     */
    private Trace mTrace;
    /**
     * Replaced on each connect and nulled on disconnect. Readers on other threads copy it into a
     * local before use, because disconnectSocket can null it at any time.
     */
    private WebSocket mWebSocket;

    /**
     * Synchronizing on the class object means two threads calling this at first use still end up
     * sharing one instance.
     */
    public static SharedWebSocket getInstance() {
        synchronized (SharedWebSocket.class) {
            if (sInstance == null) {
                sInstance = new SharedWebSocket();
            }

            return sInstance;
        }
    }

    private SharedWebSocket() {
    }

    /**
     * Broadcasts ACTION_SOCKET_SUBSCRIBED with the device ID on every call, but stops the trace
     * only on the first call since the last disconnect. getAndSet returns the old flag, so the
     * second call sees true and returns before mTrace.stop().
     */
    private void announceSubscription(String deviceId) {
        Intent intent = new Intent("ACTION_SOCKET_SUBSCRIBED");
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

        // Time To Interactive got tracked, so bail out
        if (mStopped.getAndSet(true)) {
            return;
        }

        mTrace.stop();
    }

    /**
     * Empties all four tag maps, so isSubscribedToDevice reports false for every device. It also
     * releases the subscribing guard, so the next ready message can start a fresh pass.
     */
    private void clearTags() {
        mHelixConsumerTags.clear();
        mKeypadConsumerTags.clear();
        mStatusConsumerTags.clear();
        mEventConsumerTags.clear();

        mIsSubscribing.set(false);
    }

    /**
     * Opens a connection only when all of these hold: demo mode is off, the app is in the
     * foreground, the network is available, no connection is already open or opening, and the
     * token from SharedHttpClient is unexpired. Otherwise the call does nothing. It is
     * synchronized with disconnectSocket so state changes cannot interleave, and the outcome
     * arrives later through OurSocketAdapter.
     */
    public synchronized void connect() {
        Token t = SharedHttpClient.getInstance().getToken();

        if (!App.sDemoMode && App.sIsInForeground.get() && App.isConnected() && !(isConnecting() || isConnected()) && !t.isExpired()) {
            // Marking the state as connecting before building the socket makes a repeat call
            // return early. It also lets disconnectSocket pass its guard if the setup below
            // throws.
            setConnecting();

            // For tracking Time To Interactive
            mTrace = FirebasePerformance.startTrace("time_to_interactivity");

            try {
                // A connection attempt gives up after 5000 ms, and the library then reports the
                // failure through onConnectError.
                WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
                factory.setSocketFactory(new TLSSocketFactory());

                // Authenticates by appending the current access token to the /ws/v1 URL as the
                // access_token query parameter.
                mWebSocket = factory.createSocket(
                        AlulaRequest.getBaseUrl() + "/ws/v1?access_token=" + t.getAccessToken());
                // Lets the library treat a server close that lacks a closing frame as a normal
                // close instead of an error.
                mWebSocket.setMissingCloseFrameAllowed(true);
                mWebSocket.addHeader("User-Agent", App.sUserAgent);
                mWebSocket.addListener(new OurSocketAdapter());
                // Returns at once; onConnected, onConnectError and the other adapter callbacks
                // report what happened, on the library's thread.
                mWebSocket.connectAsynchronously();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the socket rolls the connecting state back through
                // disconnectSocket, leaving the path ready for another connect.
                disconnectSocket();
            }
        }
    }

    /**
     * Does nothing unless connected or connecting, so the several paths that end a connection
     * (onConnectError, onDisconnected, a failed connect, shutdown) tear it down only once. It
     * sends an unsubscribe for every recorded tag, placeholders included, then clears the maps,
     * marks the path disconnected and closes the socket.
     */
    private synchronized void disconnectSocket() {
        if (!(isConnected() || isConnecting())) {
            return;
        }

        // Unsubscribe from all tags
        for (String tag : mHelixConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.helix", tag);
        }

        for (String tag : mKeypadConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.keypad", tag);
        }

        for (String tag : mStatusConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.status", tag);
        }

        for (String tag : mEventConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("event", tag);
        }

        // A subscribeToChannels pass checks isConnected and the socket under this same lock before
        // each device. Once this method finishes, that pass stops at its next device.
        clearTags();
        setDisconnected();

        if (mWebSocket != null) {
            mWebSocket.disconnect();
            mWebSocket = null;
        }

        // Allow the next trace to be stopped
        mStopped.set(false);
        mIsSubscribing.set(false);
    }

    /**
     * The count includes placeholder entries, so devices whose status subscription was requested
     * but not yet confirmed are counted too.
     */
    public int getSubscribedCount() {
        // Every subscribed device has a status subscription
        return mStatusConsumerTags.size();
    }

    /**
     * The server signals a ready session with channel "*", a sessionId key of any value, and
     * message "ready" in any letter case. Example:
     * {"channel":"*","sessionId":"a","message":"READY"} passes, while the same object without
     * message falls back to "not ready" and fails.
     */
    private boolean isConnectSuccessResponse(JSONObject j) {
        String channel = j.optString("channel", "");

        if (!channel.equals("*")) {
            return false;
        }

        if (!j.has("sessionId")) {
            return false;
        }

        return (j.optString("message", "not ready").equalsIgnoreCase("ready"));
    }

    /**
     * Empty or null IDs are never subscribed, and in demo mode every other ID counts as
     * subscribed, so callers can proceed without a socket. Otherwise an entry in any of the four
     * maps counts, even an unconfirmed placeholder. That is how subscribeToChannels skips devices
     * it has already requested.
     */
    public boolean isSubscribedToDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return true;
        }

        return mStatusConsumerTags.containsKey(deviceId) || mHelixConsumerTags.containsKey(deviceId) ||
                mEventConsumerTags.containsKey(deviceId) || mKeypadConsumerTags.containsKey(deviceId);
    }

    /**
     * Dispatches an incoming event to the handler for its channel. Messages missing a channel or
     * an event object are dropped, and channels not listed here are ignored without logging.
     */
    private void processEvent(JSONObject o) {
        String channel = o.optString("channel");
        JSONObject e = o.optJSONObject("event");
        if (TextUtils.isEmpty(channel) || (e == null)) {
            return;
        }

        switch (channel) {
            case "internal.auth":
                AuthResponse.processEvent(e);
                break;

            case "device.helix":
                HelixResponse.processEvent(e);
                break;

            case "device.keypad":
                KeypadResponse.processEvent(e);
                break;

            case "device.status":
                StatusResponse.processEvent(e);
                break;

            case "event":
                EventResponse.processEvent(e);
                break;
        }
    }

    /**
     * Handles the server's confirmation of a subscription: it takes the consumer tag, finds the
     * device ID for the channel, and stores the tag in that channel's map, overwriting any
     * placeholder. The put comes before the isSubscribedToDevice check, so every confirmation with
     * a non-empty device ID announces. A Helix device whose helix, status and event subscriptions
     * are all confirmed is therefore announced three times.
     */
    private void processSubscription(JSONObject o) {
        String channel = o.optString("channel");
        JSONObject s = o.optJSONObject("subscribe");
        // A confirmation without consumerTag is dropped. Any placeholder for that device stays, so
        // the device still counts as subscribed.
        if (TextUtils.isEmpty(channel) || (s == null) || !s.has("consumerTag")) {
            return;
        }

        String deviceId = null;
        String consumerTag = s.optString("consumerTag");

        if (channel.equals("device.helix")) {
            // optString yields an empty string when deviceId is absent. The tag is still stored
            // under that empty key, but the empty check at the end skips the announcement.
            deviceId = s.optString("deviceId");

            // Pre-fetch Helix data
            getCurrentHelixData(deviceId);

            mHelixConsumerTags.put(deviceId, consumerTag);
        } else if (channel.equals("device.keypad")) {
            deviceId = s.optString("deviceId");
            mKeypadConsumerTags.put(deviceId, consumerTag);
        } else if (channel.equals("device.status")) {
            deviceId = s.optString("deviceId");
            mStatusConsumerTags.put(deviceId, consumerTag);
        } else if (channel.equals("event")) {
            try {
                // Event subscriptions carry the device ID nested as
                // subscribe.event.params.deviceId, the same shape subscribeToHelix sends. If any
                // level is missing, getJSONObject or getString throws, the tag is not stored, and
                // deviceId stays null, so nothing is announced.
                deviceId = s.getJSONObject("event").getJSONObject("params")
                        .getString("deviceId");
                mEventConsumerTags.put(deviceId, consumerTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(deviceId)) {
            if (isSubscribedToDevice(deviceId)) {
                announceSubscription(deviceId);
            }
        }
    }

    /**
     * Parses one text frame. A message with a channel goes to the first matching branch: event
     * first, then subscribe, then the ready check. So a message holding both event and subscribe
     * reaches only processEvent. Frames without a channel are dropped, and frames that are not
     * valid JSON objects are dropped after logging.
     */
    private void processTextMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            JSONObject j = new JSONObject(text);

            if (j.has("channel")) {
                if (j.has("event")) {
                    processEvent(j);
                } else if (j.has("subscribe")) {
                    processSubscription(j);
                } else if (isConnectSuccessResponse(j)) {
                    // The ready message is what starts subscribing; subscribeToChannels ignores
                    // repeats while a pass is running.
                    subscribeToChannels();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onTextMessage on the socket library's thread. The parsing, and any broadcasts it
     * leads to, run on App.sMainExecutor instead.
     */
    @Override
    public void receive(String text) {
        App.sMainExecutor.submit(() -> processTextMessage(text));
    }

    /**
     * The request overrides below forward their arguments unchanged to HelixRequest unless noted.
     * None of them read or change this object's fields.
     */
    @Override
    public void requestArmingLevelNames(String deviceId, int start, int count) {
        HelixRequest.requestArmingLevelNames(deviceId, start, count);
    }

    @Override
    public void requestArmingLevelOptions(String deviceId) {
        HelixRequest.requestArmingLevelOptions(deviceId);
    }

    @Override
    public void requestDisarmWithPin(String deviceId, boolean silent, boolean noEntryDelay, String pin) {
        HelixRequest.requestDisarmWithPin(deviceId, silent, noEntryDelay, pin);
    }

    @Override
    public void requestDuressPin(String deviceId) {
        HelixRequest.requestDuressPIN(deviceId);
    }

    @Override
    public void requestFirmwareVersion(String deviceId) {
        HelixRequest.requestFirmwareVersion(deviceId);
    }

    @Override
    public void requestForceArm(String deviceId, ArmingLevel level, int externalId) {
        HelixRequest.requestForceArm(deviceId, level, externalId);
    }

    @Override
    public void requestHighestUsedIndices(String deviceId) {
        HelixRequest.requestHighestUsedIndices(deviceId);
    }

    /**
     * Answers the support question by asking HelixRequest whether the Z-Wave board is installed,
     * through requestZwaveIsBoardInstalled.
     */
    @Override
    public void requestIsZwaveSupported(String deviceId) {
        HelixRequest.requestZwaveIsBoardInstalled(deviceId);
    }

    @Override
    public void requestLocalSceneAdd(String deviceId, String name) {
        HelixRequest.requestLocalSceneAdd(deviceId, name);
    }

    @Override
    public void requestLocalSceneAddAction(String deviceId, int index, JSONObject action) {
        HelixRequest.requestLocalSceneAddAction(deviceId, index, action);
    }

    @Override
    public void requestLocalSceneAddTrigger(String deviceId, int index, JSONObject trigger) {
        HelixRequest.requestLocalSceneAddTrigger(deviceId, index, trigger);
    }

    @Override
    public void requestLocalSceneDelete(String deviceId, int index) {
        HelixRequest.requestLocalSceneDelete(deviceId, index);
    }

    @Override
    public void requestLocalSceneDeleteActions(String deviceId, int index, JSONArray actions) {
        HelixRequest.requestLocalSceneDeleteActions(deviceId, index, actions);
    }

    @Override
    public void requestLocalSceneDeleteTriggers(String deviceId, int index, JSONArray triggers) {
        HelixRequest.requestLocalSceneDeleteTriggers(deviceId, index, triggers);
    }

    @Override
    public void requestLocalSceneExecuteNow(String deviceId, int index) {
        HelixRequest.requestLocalSceneExecuteNow(deviceId, index);
    }

    @Override
    public void requestLocalSceneModify(String deviceId, int index, boolean randomStart, String name,
                                        JSONArray actions, JSONArray triggers) {
        HelixRequest.requestLocalSceneModify(deviceId, index, randomStart, name, actions, triggers);
    }

    @Override
    public void requestLocalSceneRename(String deviceId, int index, String newName) {
        HelixRequest.requestLocalSceneRename(deviceId, index, newName);
    }

    @Override
    public void requestLocalScenes(String deviceId, int start, int count) {
        HelixRequest.requestLocalScenes(deviceId, start, count);
    }

    @Override
    public void requestLocation(String deviceId) {
        HelixRequest.requestLocation(deviceId);
    }

    @Override
    public void requestLocationUpdate(String deviceId, double latitude, double longitude) {
        HelixRequest.requestLocationUpdate(deviceId, latitude, longitude);
    }

    /**
     * Forwards to requestMobDeviceVersions with the same start and count window.
     */
    @Override
    public void requestMobileDeviceVersions(String deviceId, int start, int count) {
        HelixRequest.requestMobDeviceVersions(deviceId, start, count);
    }

    @Override
    public void requestModifySceneTriggerFlags(String deviceId, int sceneIndex, int triggerIndex,
                                               boolean externallyControlled) {
        HelixRequest.requestModifySceneTriggerFlags(deviceId, sceneIndex, triggerIndex,
                externallyControlled);
    }

    @Override
    public void requestPanelDefinition(String deviceId) {
        HelixRequest.requestPanelDefinition(deviceId);
    }

    @Override
    public void requestPanelStatus(String deviceId) {
        HelixRequest.requestPanelStatus(deviceId);
    }

    @Override
    public void requestPrimaryWifiCredentials(String deviceId) {
        HelixRequest.requestPrimaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSecondaryWifiCredentials(String deviceId) {
        HelixRequest.requestSecondaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSensorReset(String deviceId) {
        HelixRequest.requestSensorReset(deviceId);
    }

    /**
     * Inserts a fixed false as the fifth argument, between noEntryDelay and externalId, so callers
     * of this path cannot set that value.
     */
    @Override
    public void requestSetArmingLevel(String deviceId, ArmingLevel armingLevel, boolean silent,
                                      boolean noEntryDelay, int externalId) {
        HelixRequest.requestSetArmingLevel(deviceId, armingLevel, silent, noEntryDelay, false, externalId);
    }

    @Override
    public void requestSetGlobalChime(String deviceId, boolean chime) {
        HelixRequest.requestSetGlobalChime(deviceId, chime);
    }

    @Override
    public void requestSilenceEntryExitBeeps(String deviceId) {
        HelixRequest.requestSilenceEntryExitBeeps(deviceId);
    }

    @Override
    public void requestSilenceTroubleBeeps(String deviceId, int duration) {
        HelixRequest.requestSilenceTroubleBeeps(deviceId, duration);
    }

    @Override
    public void requestSoftReset(String deviceId) {
        HelixRequest.requestSoftReset(deviceId);
    }

    @Override
    public void requestStatusVersion(String deviceId) {
        HelixRequest.requestStatusVersion(deviceId);
    }

    @Override
    public void requestTimezoneOffset(String deviceId) {
        HelixRequest.requestTimezoneOffset(deviceId);
    }

    @Override
    public void requestTimezoneOffsetUpdate(String deviceId, int offset, boolean followDst) {
        HelixRequest.requestTimezoneOffsetUpdate(deviceId, offset, followDst);
    }

    /**
     * Legacy device types send key presses through KeypadRequest.requestSendKeyPress; every other
     * type goes through HelixRequest.requestVirtualKeypadInput.
     */
    @Override
    public void requestVirtualKeypadInput(DeviceType type, String deviceId,
                                          VirtualKeyStroke... keyStrokes) {
        if (DeviceType.isLegacyDevice(type)) {
            KeypadRequest.requestSendKeyPress(deviceId, keyStrokes);
        } else {
            HelixRequest.requestVirtualKeypadInput(deviceId, keyStrokes);
        }
    }

    @Override
    public void requestVirtualKeypadOutput(String deviceId) {
        HelixRequest.requestVirtualKeypadOutput(deviceId);
    }

    @Override
    public void requestVirtualKeypadOutputEnable(String deviceId, boolean enable) {
        HelixRequest.requestVirtualKeypadOutputEnable(deviceId, enable);
    }

    @Override
    public void requestZoneBypass(String deviceId, int start, boolean bypass, int count) {
        HelixRequest.requestZoneBypass(deviceId, start, bypass, count);
    }

    @Override
    public void requestZoneName(String deviceId, int zone) {
        HelixRequest.requestZoneName(deviceId, zone);
    }

    @Override
    public void requestZoneOptionsUpdate(String deviceId, int zone, JSONObject options) {
        HelixRequest.requestZoneOptionsUpdate(deviceId, zone, options);
    }

    @Override
    public void requestZoneRename(String deviceId, int zone, String newName) {
        HelixRequest.requestZoneRename(deviceId, zone, newName);
    }

    @Override
    public void requestZwaveAddDevice(String deviceId) {
        HelixRequest.requestZwaveAddDevice(deviceId);
    }

    @Override
    public void requestZwaveBasicGetState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveBasicGetState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBatteryLevelState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveBatteryLevelState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBoardReset(String deviceId, boolean factoryReset) {
        HelixRequest.requestZwaveBoardReset(deviceId, factoryReset);
    }

    @Override
    public void requestZwaveCancelOperation(String deviceId) {
        HelixRequest.requestZwaveCancelOperation(deviceId);
    }

    @Override
    public void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId) {
        HelixRequest.requestZwaveCheckLastOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCheckOnlineStatus(String deviceId, int nodeId) {
        HelixRequest.requestZwaveCheckOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCommandClassVersion(String deviceId, int nodeId, String commandClass) {
        HelixRequest.requestZwaveCommandClassVersion(deviceId, nodeId, commandClass);
    }

    @Override
    public void requestZwaveCommandClasses(String deviceId, int nodeId) {
        HelixRequest.requestZwaveCommandClasses(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDeviceNames(String deviceId, int start, int count) {
        HelixRequest.requestZwaveDeviceNames(deviceId, start, count);
    }

    @Override
    public void requestZwaveDoorLockLog(String deviceId, int nodeId, int recordNumber) {
        HelixRequest.requestZwaveDoorLockLog(deviceId, nodeId, recordNumber);
    }

    @Override
    public void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId) {
        HelixRequest.requestZwaveDoorLockLogMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockMode(String deviceId, int nodeId) {
        HelixRequest.requestZwaveDoorLockMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean lock) {
        HelixRequest.requestZwaveDoorLockModeChange(deviceId, nodeId, lock);
    }

    @Override
    public void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int code) {
        HelixRequest.requestZwaveDoorLockUserCode(deviceId, nodeId, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int code, String name) {
        HelixRequest.requestZwaveDoorLockUserCodeAdd(deviceId, nodeId, code, name);
    }

    @Override
    public void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int code) {
        HelixRequest.requestZwaveDoorLockUserCodeDelete(deviceId, nodeId, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int code, String name) {
        HelixRequest.requestZwaveDoorLockUserCodeEdit(deviceId, nodeId, code, name);
    }

    @Override
    public void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId) {
        HelixRequest.requestZwaveDoorLockUserMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDsk(String deviceId) {
        HelixRequest.requestZwaveDsk(deviceId);
    }

    @Override
    public void requestZwaveEventsSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveEventsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveGarageDoorState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open) {
        HelixRequest.requestZwaveGarageDoorStateChange(deviceId, nodeId, open);
    }

    @Override
    public void requestZwaveLearnNetworkClassic(String deviceId) {
        HelixRequest.requestZwaveLearnNetworkClassic(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkExclude(String deviceId) {
        HelixRequest.requestZwaveLearnNetworkExclude(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkInclude(String deviceId) {
        HelixRequest.requestZwaveLearnNetworkInclude(deviceId);
    }

    @Override
    public void requestZwaveMultiChannelCommand(String deviceId, int nodeId, int endpointTarget,
                                                String command, JSONObject params) {
        HelixRequest.requestZwaveMultiChannelCommand(deviceId, nodeId, endpointTarget, command, params);
    }

    @Override
    public void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId) {
        HelixRequest.requestZwaveMultiChannelEndpointsCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId) {
        HelixRequest.requestZwaveMultiChannelFindAllEndpoints(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endPoint) {
        HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, endPoint);
    }

    @Override
    public void requestZwaveNodes(String deviceId) {
        HelixRequest.requestZwaveNodes(deviceId);
    }

    @Override
    public void requestZwaveNotificationsSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveNotificationsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveOptimizeNetwork(String deviceId) {
        HelixRequest.requestZwaveOptimizeNetwork(deviceId);
    }

    @Override
    public void requestZwaveOptimizeNode(String deviceId, int nodeId) {
        HelixRequest.requestZwaveOptimizeNode(deviceId, nodeId);
    }

    @Override
    public void requestZwavePowerLevel(String deviceId, int nodeId) {
        HelixRequest.requestZwavePowerLevel(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRemoveDevice(String deviceId) {
        HelixRequest.requestZwaveRemoveDevice(deviceId);
    }

    @Override
    public void requestZwaveRemoveFailedDevice(String deviceId, int nodeId) {
        HelixRequest.requestZwaveRemoveFailedDevice(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRenameDevice(String deviceId, int nodeId, String name) {
        HelixRequest.requestZwaveRenameDevice(deviceId, nodeId, name);
    }

    @Override
    public void requestZwaveReplaceFailedNode(String deviceId, int nodeId) {
        HelixRequest.requestZwaveReplaceFailedNode(deviceId, nodeId);
    }

    /**
     * Delegates to the three-argument overload with a null sensor type.
     */
    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId) {
        requestZwaveSensorBinaryReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType) {
        HelixRequest.requestZwaveSensorBinaryReading(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId) {
        HelixRequest.requestZwaveSensorBinarySupportedSensors(deviceId, nodeId);
    }

    /**
     * Each shorter multilevel overload fills the next missing argument with null. Here that means
     * no type and, through the three-argument form, no scale either.
     */
    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId) {
        requestZwaveSensorMultilevelReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType) {
        requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType,
                                                    SensorScale sensorScale) {
        HelixRequest.requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, sensorScale);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId,
                                                            SensorType sensorType) {
        HelixRequest.requestZwaveSensorMultilevelSupportedScales(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId) {
        HelixRequest.requestZwaveSensorMultilevelSupportedSensors(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveSwitchBinaryState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on) {
        HelixRequest.requestZwaveSwitchBinaryStateChange(deviceId, nodeId, on);
    }

    @Override
    public void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorType) {
        HelixRequest.requestZwaveSwitchColor(deviceId, nodeId, colorType);
    }

    @Override
    public void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject color) {
        HelixRequest.requestZwaveSwitchColorChange(deviceId, nodeId, color);
    }

    @Override
    public void requestZwaveSwitchColorSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveSwitchColorSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveSwitchMultilevelState(deviceId, nodeId);
    }

    /**
     * Forwards to requestZwaveSwitchMultilevelChange, passing the level through unchanged.
     */
    @Override
    public void requestZwaveSwitchMultilevelStateChange(String deviceId, int nodeId, int level) {
        HelixRequest.requestZwaveSwitchMultilevelChange(deviceId, nodeId, level);
    }

    @Override
    public void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatCurrentAirTemp(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanMode(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatFanMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode mode) {
        HelixRequest.requestZwaveThermostatFanModeChange(deviceId, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatFanModeSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatFanState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatMode(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode mode) {
        HelixRequest.requestZwaveThermostatModeChange(deviceId, nodeId, mode);
    }

    /**
     * Forwards to requestZwaveThermostatSupportedModes.
     */
    @Override
    public void requestZwaveThermostatModeSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatSupportedModes(deviceId, nodeId);
    }

    /**
     * Forwards to requestZwaveThermostatOperatingMode, which goes by a different name from this
     * method.
     */
    @Override
    public void requestZwaveThermostatOperatingState(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatOperatingMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType setpointType) {
        HelixRequest.requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
    }

    @Override
    public void requestZwaveThermostatSetpointChange(String deviceId, int nodeId,
                                                     ThermostatSetpointType setpointType,
                                                     double value,
                                                     TemperatureScale temperatureScale) {
        HelixRequest.requestZwaveThermostatSetpointChange(deviceId, nodeId, setpointType, value, temperatureScale);
    }

    @Override
    public void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId) {
        HelixRequest.requestZwaveThermostatSetpointSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffset(String deviceId, int nodeId) {
        HelixRequest.requestZwaveTimeOffset(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffsetSync(String deviceId, int nodeId) {
        HelixRequest.requestZwaveTimeOffsetSync(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParameters(String deviceId, int nodeId) {
        HelixRequest.requestZwaveTimeParameters(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParametersSync(String deviceId, int nodeId) {
        HelixRequest.requestZwaveTimeParametersSync(deviceId, nodeId);
    }

    /**
     * Serializes the object and appends CRLF, so each JSON message goes out as one text frame
     * ending in \r\n. A null object or demo mode sends nothing.
     */
    public void send(JSONObject o) {
        if (o == null || App.sDemoMode) {
            return;
        }

        send(o + "\r\n");
    }

    /**
     * Drops the text unless the path reports connected and demo mode is off. Empty text, or a
     * socket already nulled, is also dropped.
     */
    @Override
    public void send(String text) {
        if (!isConnected() || App.sDemoMode) {
            return;
        }

        // Copying the field first keeps the null check and sendText on the same object, even if
        // disconnectSocket nulls mWebSocket between them.
        WebSocket webSocket = mWebSocket;
        if (!TextUtils.isEmpty(text) && (webSocket != null)) {
            webSocket.sendText(text);
        }
    }

    /**
     * Ends the connection through disconnectSocket. Nothing in this method starts a new
     * connection.
     */
    public void shutdown() {
        disconnectSocket();
        if (mWebSocket != null) {
            mWebSocket = null;
        }
    }

    /**
     * Cameras use only the status channel.
     */
    private void subscribeToCamera(String deviceId) {
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);
    }

    /**
     * Runs one subscription pass over the stored devices. It returns at once if not connected or
     * if a pass is already running; otherwise the pass runs on App.sMainExecutor and the call
     * returns without waiting.
     */
    public void subscribeToChannels() {
        if (!isConnected()) {
            return;
        }

        if (mIsSubscribing.getAndSet(true)) {
            return;
        }

        App.sMainExecutor.execute(() -> {
            // This is the socket in use when the pass starts. A reconnect replaces mWebSocket, and
            // the check under the lock then sees the mismatch and ends the pass.
            WebSocket socket = mWebSocket;
            // Subscribe to all non-suspended devices
            Cursor devices = App.getInstance().getContentResolver().query(DevicesTable.CONTENT_URI,
                    new String[]{ "device_id", "program_id", "auto_cfg" }, "suspended = 0", null,
                    "accessed DESC, name");
            // Rows come most recently accessed first, with ties ordered by name, so those devices
            // are subscribed earliest. A null cursor skips straight to the announcements.
            if (devices != null) {
                if (devices.moveToFirst()) {
                    // Each device that gets past the checks is followed by a 500 ms pause, taken
                    // outside the lock so a disconnect can proceed between devices. Ten devices
                    // that need requests make a pass of about five seconds.
                    do {
                        String deviceId = devices.getString(devices.
                                getColumnIndexOrThrow("device_id"));
                        // Skip rows without a device ID
                        if (TextUtils.isEmpty(deviceId)) {
                            // In a do-while, continue jumps to the moveToNext condition. A skipped
                            // row still advances the cursor, and it skips the pause.
                            continue;
                        }

                        // This takes the same lock as connect and disconnectSocket, so the state
                        // check, the placeholder puts and the requests for one device happen with
                        // no disconnect in between.
                        synchronized (SharedWebSocket.this) {
                            // Stop if the connection this pass started on has gone
                            if (!isConnected() || mWebSocket != socket) {
                                break;
                            }

                            // Check if already subscribed
                            if (isSubscribedToDevice(deviceId)) {
                                // Devices already requested or confirmed, possibly by an earlier
                                // pass on this connection, are not requested again and cost no
                                // pause.
                                continue;
                            }

                            // Setup consumer tags
                            mStatusConsumerTags.put(deviceId, "");
                            // The status placeholder was just stored for every device, before any
                            // request goes out, and that is what getSubscribedCount counts. The
                            // device type comes from the stored program_id and auto_cfg columns.
                            DeviceType dt = DeviceType.determineDeviceType(devices.getInt(devices.
                                    getColumnIndexOrThrow("program_id")),
                                    devices.getInt(devices.getColumnIndexOrThrow("auto_cfg")));
                            if (DeviceType.isHelixFamily(dt)) {
                                mHelixConsumerTags.put(deviceId, "");
                                mEventConsumerTags.put(deviceId, "");
                                subscribeToHelix(deviceId);
                            } else if (DeviceType.isLegacyDevice(dt)) {
                                mKeypadConsumerTags.put(deviceId, "");
                                subscribeToKeypad(deviceId);
                                // A BAT fire panel also reports on the Helix channel: its panel definition
                                // names its keypad (the sub-panel type its status screen reads).
                                if (dt == DeviceType.BAT_FIRE) {
                                    // No helix placeholder is stored for this request. The helix
                                    // tag appears only when processSubscription handles the
                                    // confirmation, and that path also calls getCurrentHelixData
                                    // for the device.
                                    AlulaRequest.requestSubscribeToChannel("device.helix", deviceId);
                                }
                            } else if (DeviceType.isCamera(dt)) {
                                subscribeToCamera(deviceId);
                            }
                        }

                        // Pause between device subscriptions
                        SystemClock.sleep(500);
                    } while (devices.moveToNext());
                }

                // Reached both when the rows run out and after a break, so the cursor is closed
                // either way.
                devices.close();
            }

            // Announce every device with a status subscription
            for (String key : mStatusConsumerTags.keySet()) {
                // This includes placeholder entries and devices from earlier passes. If no
                // confirmation has stopped the trace yet, the first call here stops it.
                announceSubscription(key);
            }

            // No more subscribing
            mIsSubscribing.set(false);
        });
    }

    /**
     * Requests the helix, status and event channels for one device, asking for device.signal.new
     * events for that device on the event channel. The nested event.params.deviceId is what
     * processSubscription reads back from the confirmation to file the event tag.
     */
    public void subscribeToHelix(String deviceId) {
        AlulaRequest.requestSubscribeToChannel("device.helix", deviceId);
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);

        // Subscribe to new signal events for this device
        try {
            JSONObject subObj = new JSONObject();
            subObj.put("name", "device.signal.new");

            JSONObject paramObj = new JSONObject();
            paramObj.put("deviceId", deviceId);
            subObj.put("params", paramObj);

            HashMap<String, JSONObject> requestParams = new HashMap<>();
            requestParams.put("event", subObj);

            // The device ID argument is null here; the device is named inside the event parameters
            // instead.
            AlulaRequest.requestSubscribeToChannel("event", null, requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy devices use the keypad channel in place of helix, plus status.
     */
    private void subscribeToKeypad(String deviceId) {
        AlulaRequest.requestSubscribeToChannel("device.keypad", deviceId);
        AlulaRequest.requestSubscribeToChannel("device.status", deviceId);
    }

    @Override
    public void requestConfigVersions(String deviceId) {

    }

    /**
     * Receives the socket library's callbacks and feeds them into the outer instance's state
     * changes and message handling.
     */
    private class OurSocketAdapter extends WebSocketAdapter {

        /**
         * A failed connect clears the connecting state without retrying; the next connect call
         * starts over.
         */
        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            exception.printStackTrace();
            disconnectSocket();
        }

        /**
         * Only marks the path connected. Subscribing waits for the server's ready message, which
         * subscribeToChannels needs this state for.
         */
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            setConnected();
        }

        /**
         * Listeners receive ACTION_SOCKET_DISCONNECTED first, and then all state is cleared. Only
         * a close started by the server leads to an immediate connect, and that call still has to
         * pass its own checks, such as the app being in the foreground and the token being
         * unexpired.
         */
        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) {
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(
                    "ACTION_SOCKET_DISCONNECTED"));

            disconnectSocket();
            if (closedByServer) {
                connect();
            }
        }

        /**
         * Every text frame goes through receive, which moves the parsing onto App.sMainExecutor.
         */
        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            receive(text);
        }
    }
}
