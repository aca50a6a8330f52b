/*
 * Holds the connection state of one path to a panel and every request the screens can send, each
 * declared abstract so each concrete path encodes it its own way. The state lives in an atomic
 * integer changed only through setConnecting, setConnected and setDisconnected, and
 * CommPathChooser reads isConnected to decide whether the LAN path may carry a command.
 * getCurrentHelixData is the one request built here from the others: it asks for panel status on
 * every call, and for the rest of the panel data only when the device's entry in a map shared by
 * every path is older than RESYNC_INTERVAL. clearLastSyncTimes empties that map, so the next call
 * fetches everything.
 */
package com.telvilix.network.common;

import android.os.SystemClock;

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

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A path over which the app talks to a panel: the cloud web socket or a direct LAN link. T is the
 * unit the path carries (text frames, byte buffers). Every panel command the screens can issue is
 * a request method here, so a screen never needs to know which path it got from CommPathChooser.
 */
public abstract class CommPath<T> {

    /**
     * Connection states held in mState; any setter may follow any other, since none checks the
     * current state.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * A device whose panel data was fetched this recently is not fetched again in full.
     */
    private static final long RESYNC_INTERVAL = 30 * 1000L;

    /**
     * Device ID to the elapsed-realtime of the last full panel data fetch. Shared by all paths,
     * so switching paths does not refetch everything at once.
     */
    private static final ConcurrentHashMap<String, Long> sLastSyncTimes = new ConcurrentHashMap<>();

    /**
     * One per path, starting disconnected; the atomic makes a state set on one thread visible to
     * checks on another.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_DISCONNECTED);

    /**
     * Forgets every device's last fetch time, so the next subscription fetches everything again.
     * Called when the credentials are cleared.
     */
    public static void clearLastSyncTimes() {
        // The map is static, so this resets the resync timing for every path and every device at
        // once.
        sLastSyncTimes.clear();
    }

    /**
     * Asks the panel for the data the Helix screens show: status, definition, arming level names
     * and options, versions, Z-Wave board, time zone, location and duress PIN. The highest used
     * indices follow from the status (see HelixResponse.processPanelStatus) and bring in zones,
     * users, fobs and scenes. Only the panel status is asked for again when the device was fetched
     * less than RESYNC_INTERVAL ago.
     */
    public void getCurrentHelixData(String deviceId) {
        // Nothing is sent and no time is stored for a null or empty ID.
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so a clock
        // change cannot stretch or skip the interval.
        long now = SystemClock.elapsedRealtime();
        Long last = sLastSyncTimes.get(deviceId);

        // Sent before the interval check, so every call asks for status even inside the interval.
        requestPanelStatus(deviceId);
        // Example: the last fetch was at 100000 ms. A call at 120000 is 20000 ms later, under
        // 30000, and stops here. A call at 131000 is 31000 ms later and fetches everything.
        if ((last != null) && (now - last < RESYNC_INTERVAL)) {
            return;
        }

        // Stored before the requests go out, so calls repeated within the interval while replies
        // are pending ask only for status.
        sLastSyncTimes.put(deviceId, now);

        requestPanelDefinition(deviceId);
        // Arming level names are asked from index 0 with count 7, the same start-and-count shape
        // as the other paged requests.
        requestArmingLevelNames(deviceId, 0, 7);
        requestArmingLevelOptions(deviceId);
        requestFirmwareVersion(deviceId);
        requestIsZwaveSupported(deviceId);
        requestTimezoneOffset(deviceId);
        requestLocation(deviceId);
        requestDuressPin(deviceId);
    }

    /**
     * True only in the connected state; a path still connecting reports false, so CommPathChooser
     * uses the web socket until the LAN link is fully connected.
     */
    public boolean isConnected() {
        return mState.get() == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mState.get() == STATE_CONNECTING;
    }

    /**
     * Each concrete path handles its own unit type T here and in send.
     */
    public abstract void receive(T data);

    public abstract void send(T data);

    public void setConnected() {
        mState.set(STATE_CONNECTED);
    }

    public void setConnecting() {
        mState.set(STATE_CONNECTING);
    }

    public void setDisconnected() {
        mState.set(STATE_DISCONNECTED);
    }

    /**
     * Config, status and firmware versions each have their own request; getCurrentHelixData sends
     * only the firmware one.
     */
    public abstract void requestConfigVersions(String deviceId);

    public abstract void requestArmingLevelNames(String deviceId, int start, int count);

    public abstract void requestArmingLevelOptions(String deviceId);

    /**
     * Disarm carries the PIN itself, while requestSetArmingLevel and requestForceArm carry none;
     * the silent and noEntryDelay flags appear in both disarm and set.
     */
    public abstract void requestDisarmWithPin(String deviceId, boolean silent, boolean noEntryDelay, String pin);

    public abstract void requestDuressPin(String deviceId);

    public abstract void requestFirmwareVersion(String deviceId);

    /**
     * Takes the level and externalId of requestSetArmingLevel, but neither the silent flag nor the
     * no-entry-delay flag.
     */
    public abstract void requestForceArm(String deviceId, ArmingLevel level, int externalId);

    public abstract void requestHighestUsedIndices(String deviceId);

    public abstract void requestIsZwaveSupported(String deviceId);

    /**
     * Adding a scene takes only a name; the later scene calls address the scene by index.
     */
    public abstract void requestLocalSceneAdd(String deviceId, String name);

    public abstract void requestLocalSceneAddAction(String deviceId, int index, JSONObject action);

    public abstract void requestLocalSceneAddTrigger(String deviceId, int index, JSONObject trigger);

    public abstract void requestLocalSceneDelete(String deviceId, int index);

    /**
     * Deletes take a JSONArray, so several actions or triggers go in one request, while adds send
     * one JSONObject at a time.
     */
    public abstract void requestLocalSceneDeleteActions(String deviceId, int index, JSONArray actions);

    public abstract void requestLocalSceneDeleteTriggers(String deviceId, int index, JSONArray triggers);

    public abstract void requestLocalSceneExecuteNow(String deviceId, int index);

    /**
     * Sends the name, random-start flag, actions and triggers together in one request.
     */
    public abstract void requestLocalSceneModify(String deviceId, int index, boolean randomStart, String name, JSONArray actions, JSONArray triggers);

    public abstract void requestLocalSceneRename(String deviceId, int index, String newName);

    /**
     * Scene listing is paged by start and count.
     */
    public abstract void requestLocalScenes(String deviceId, int start, int count);

    public abstract void requestLocation(String deviceId);

    public abstract void requestLocationUpdate(String deviceId, double latitude, double longitude);

    public abstract void requestMobileDeviceVersions(String deviceId, int start, int count);

    /**
     * Addresses one trigger inside one scene by both indices.
     */
    public abstract void requestModifySceneTriggerFlags(String deviceId, int sceneIndex, int triggerIndex, boolean externallyControlled);

    public abstract void requestPanelDefinition(String deviceId);

    public abstract void requestPanelStatus(String deviceId);

    public abstract void requestPrimaryWifiCredentials(String deviceId);

    public abstract void requestSecondaryWifiCredentials(String deviceId);

    public abstract void requestSensorReset(String deviceId);

    public abstract void requestSetArmingLevel(String deviceId, ArmingLevel armingLevel, boolean silent, boolean noEntryDelay, int externalId);

    public abstract void requestSetGlobalChime(String deviceId, boolean chime);

    public abstract void requestSilenceEntryExitBeeps(String deviceId);

    public abstract void requestSilenceTroubleBeeps(String deviceId, int duration);

    public abstract void requestSoftReset(String deviceId);

    public abstract void requestStatusVersion(String deviceId);

    public abstract void requestTimezoneOffset(String deviceId);

    /**
     * Unlike requestTimezoneOffset, this takes an offset and a followDst flag.
     */
    public abstract void requestTimezoneOffsetUpdate(String deviceId, int offset, boolean followDst);

    /**
     * The only request that takes a DeviceType alongside the device ID; the varargs let one call
     * carry several keystrokes, while the Honeywell pin pad sends one per press.
     */
    public abstract void requestVirtualKeypadInput(DeviceType type, String deviceId, VirtualKeyStroke... keyStrokes);

    public abstract void requestVirtualKeypadOutput(String deviceId);

    public abstract void requestVirtualKeypadOutputEnable(String deviceId, boolean enable);

    /**
     * The flag sets or clears the bypass, and the acting user's number goes with it.
     */
    public abstract void requestZoneBypass(String deviceId, int zone, boolean bypass, int userNumber);

    public abstract void requestZoneName(String deviceId, int zone);

    public abstract void requestZoneOptionsUpdate(String deviceId, int zone, JSONObject options);

    public abstract void requestZoneRename(String deviceId, int zone, String newName);

    /**
     * Most Z-Wave requests address one node by nodeId; network-wide ones such as add, remove,
     * learn, board reset and optimize-network take none.
     */
    public abstract void requestZwaveAddDevice(String deviceId);

    public abstract void requestZwaveBasicGetState(String deviceId, int nodeId);

    public abstract void requestZwaveBatteryLevelState(String deviceId, int nodeId);

    /**
     * One call serves both resets; the flag picks the factory reset.
     */
    public abstract void requestZwaveBoardReset(String deviceId, boolean factoryReset);

    public abstract void requestZwaveCancelOperation(String deviceId);

    public abstract void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId);

    public abstract void requestZwaveCheckOnlineStatus(String deviceId, int nodeId);

    public abstract void requestZwaveCommandClassVersion(String deviceId, int nodeId, String commandClass);

    public abstract void requestZwaveCommandClasses(String deviceId, int nodeId);

    public abstract void requestZwaveDeviceNames(String deviceId, int start, int count);

    /**
     * Log records are fetched one recordNumber per request, beside a separate max-count request.
     */
    public abstract void requestZwaveDoorLockLog(String deviceId, int nodeId, int recordNumber);

    public abstract void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId);

    public abstract void requestZwaveDoorLockMode(String deviceId, int nodeId);

    public abstract void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean lock);

    /**
     * User codes are addressed by the int code; add and edit also send a name.
     */
    public abstract void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int code);

    public abstract void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int code, String name);

    public abstract void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int code);

    public abstract void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int code, String name);

    public abstract void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId);

    public abstract void requestZwaveDsk(String deviceId);

    public abstract void requestZwaveEventsSupported(String deviceId, int nodeId);

    public abstract void requestZwaveGarageDoorState(String deviceId, int nodeId);

    public abstract void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open);

    public abstract void requestZwaveLearnNetworkClassic(String deviceId);

    public abstract void requestZwaveLearnNetworkExclude(String deviceId);

    public abstract void requestZwaveLearnNetworkInclude(String deviceId);

    /**
     * Targets one endpoint of a node with a command name and a JSONObject of parameters.
     */
    public abstract void requestZwaveMultiChannelCommand(String deviceId, int nodeId, int endpointTarget, String command, JSONObject params);

    public abstract void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId);

    public abstract void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId);

    public abstract void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endPoint);

    public abstract void requestZwaveNodes(String deviceId);

    public abstract void requestZwaveNotificationsSupported(String deviceId, int nodeId);

    public abstract void requestZwaveOptimizeNetwork(String deviceId);

    public abstract void requestZwaveOptimizeNode(String deviceId, int nodeId);

    public abstract void requestZwavePowerLevel(String deviceId, int nodeId);

    public abstract void requestZwaveRemoveDevice(String deviceId);

    public abstract void requestZwaveRemoveFailedDevice(String deviceId, int nodeId);

    public abstract void requestZwaveRenameDevice(String deviceId, int nodeId, String name);

    public abstract void requestZwaveReplaceFailedNode(String deviceId, int nodeId);

    public abstract void requestZwaveSensorBinaryReading(String deviceId, int nodeId);

    public abstract void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType);

    public abstract void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId);

    /**
     * Multilevel readings come in three forms, adding a SensorType and then a SensorScale; the
     * supported-scales request also takes a SensorType.
     */
    public abstract void requestZwaveSensorMultilevelReading(String deviceId, int nodeId);

    public abstract void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType);

    public abstract void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType, SensorScale sensorScale);

    public abstract void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId, SensorType sensorType);

    public abstract void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId);

    public abstract void requestZwaveSwitchBinaryState(String deviceId, int nodeId);

    public abstract void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on);

    /**
     * Color is read one ColorComponent at a time but changed with a single JSONObject.
     */
    public abstract void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorType);

    public abstract void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject color);

    public abstract void requestZwaveSwitchColorSupported(String deviceId, int nodeId);

    public abstract void requestZwaveSwitchMultilevelState(String deviceId, int nodeId);

    public abstract void requestZwaveSwitchMultilevelStateChange(String deviceId, int nodeId, int level);

    public abstract void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatFanMode(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode mode);

    public abstract void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatFanState(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatMode(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode mode);

    public abstract void requestZwaveThermostatModeSupported(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatOperatingState(String deviceId, int nodeId);

    public abstract void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType setpointType);

    /**
     * The value is a double sent with its TemperatureScale, so the caller states which scale it is
     * in.
     */
    public abstract void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, ThermostatSetpointType setpointType, double value, TemperatureScale temperatureScale);

    public abstract void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId);

    /**
     * Time offset and time parameters each have a read request and a sync request per node.
     */
    public abstract void requestZwaveTimeOffset(String deviceId, int nodeId);

    public abstract void requestZwaveTimeOffsetSync(String deviceId, int nodeId);

    public abstract void requestZwaveTimeParameters(String deviceId, int nodeId);

    public abstract void requestZwaveTimeParametersSync(String deviceId, int nodeId);
}
