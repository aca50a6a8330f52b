/*
 * Keeps a one-at-a-time command queue for a LAN link to a panel, and sends each CommPath request
 * either onto that queue through HelixRequest or to the shared cloud socket. enqueue adds a frame
 * at the tail and sends it only when the queue was empty. acknowledge removes the head when an
 * answer's type matches byte 2 of that frame, then sends the next. A timer started by
 * startTimeoutClock calls retryOrDeque to resend or drop the head. The queue, retry counter and
 * timeout future are shared by caller threads and App.sScheduledExecutor, so these three methods
 * change the queue under its monitor and send outside it.
 */
package com.telvilix.network.local;

import com.telvilix.App;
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
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.remote.SharedWebSocket;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A direct LAN link to one panel. Commands are queued and sent one at a time: the next goes out
 * when the panel has answered the current one. A wrong answer or none within RESPONSE_TIMEOUT
 * sends the current command again, up to MAX_RETRIES times, after which it is dropped. While idle
 * the link sends a panel status request every HEARTBEAT_INTERVAL to stay alive.
 *
 * <p>Requests with a LAN frame (panel status, arming, highest indices, scenes, Z-Wave nodes,
 * command classes and names) go over the link; the others take the cloud path.
 */
public abstract class Connection extends CommPath<ByteBuffer>
{
    /**
     * Delay in milliseconds before the single heartbeat that each startHeartbeat call schedules:
     * 30 * 1000 = 30000 ms.
     */
    private static final long HEARTBEAT_INTERVAL = 30 * 1000L;
    /**
     * Time in milliseconds the head command may wait for its answer before the timer runs
     * retryOrDeque: 5 * 1000 = 5000 ms.
     */
    private static final long RESPONSE_TIMEOUT = 5 * 1000L;
    /**
     * Resends allowed for one command. The counter is bumped before the check, so with 3 the head
     * goes out once and is resent at counts 1, 2 and 3. It is dropped when the count reaches 4,
     * which makes four transmissions in all.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Set through setDeviceId. The LAN-path request methods ignore their own deviceId argument;
     * the cloud-path ones pass theirs to the socket and never read this field.
     */
    protected String mDeviceId;
    /**
     * 3DES key of this session, made fresh for every connection object.
     */
    protected final byte[] mSessionKey = new byte[24];
    /**
     * Bumped once per enqueued frame, after it is queued and before any send. Resends do not
     * change it, and nothing in this class reads it.
     */
    protected final AtomicInteger mOutgoingSequenceNumber = new AtomicInteger();
    /**
     * Times the current head has been resent. retryOrDeque increments it; acknowledge, a drop and
     * shutdown set it back to 0, so each new head starts from zero.
     */
    protected final AtomicInteger mRetryCounter = new AtomicInteger();

    /**
     * The head is the command sent and awaiting an answer; the rest wait their turn. Frames are
     * queued once and sent as duplicates, so every resend reads the same bytes from the same
     * starting position.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> mPending = new ConcurrentLinkedQueue<>();
    /**
     * Future of the pending heartbeat, or null when none is scheduled.
     */
    private ScheduledFuture<?> mHeartbeat;
    /**
     * Future of the head command's response timer, or null once cancelled.
     */
    private ScheduledFuture<?> mTimeout;

    protected Connection()
    {
        // 24 random bytes, the key length Encryption.encrypt3DES expects for DESede.
        new SecureRandom().nextBytes(mSessionKey);
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }

    /**
     * Left to subclasses; nothing in this class calls it.
     */
    protected abstract void reconnect();

    /**
     * Queues a command frame; it is sent at once when no other command awaits an answer.
     */
    public void enqueue(ByteBuffer frame)
    {
        // Read together with the add inside the lock, so when two threads enqueue at once only the
        // one that found the queue empty sends. The other frame waits for acknowledge or
        // retryOrDeque to send it.
        boolean idle;
        synchronized (mPending)
        {
            idle = mPending.isEmpty();
            mPending.add(frame);
        }
        // Counted for every frame, whether it goes out now or waits.
        mOutgoingSequenceNumber.incrementAndGet();
        // This method starts no timeout clock; the head is retried only after startTimeoutClock
        // has been called for it.
        if (idle)
        {
            // Sent outside the lock so a slow send does not hold up acknowledge or other enqueues.
            // The duplicate leaves the queued buffer's position untouched for later resends.
            send(frame.duplicate());
        }
    }

    /**
     * An answer of the given message type arrived. When it answers the current command, that
     * command's clock stops and the next one is sent; answers the panel sends by itself change
     * nothing.
     */
    public void acknowledge(byte messageType)
    {
        ByteBuffer next;
        synchronized (mPending)
        {
            ByteBuffer current = mPending.peek();
            // get(2) is an absolute read and does not move the frame's position. An answer of any
            // other type, or one arriving on an empty queue, returns here with the clock and retry
            // count unchanged.
            if ((current == null) || (current.get(2) != messageType))
            {
                return;
            }
            // The clock is stopped and the count reset before the head is removed, still under the
            // lock. A timer already firing then blocks on the lock, finds a different head and
            // returns.
            cancelTimeoutClock();
            mRetryCounter.set(0);
            mPending.poll();
            next = mPending.peek();
        }
        if (next != null)
        {
            // The next command goes out without a clock of its own until startTimeoutClock is
            // called for it.
            send(next.duplicate());
        }
    }

    /**
     * Sends the current command again, or drops it after MAX_RETRIES tries and goes on with the
     * next one.
     */
    public void retryOrDeque()
    {
        // Passing null skips the head check, so this acts on whatever command is at the head now.
        retryOrDeque(null);
    }

    private void retryOrDeque(ByteBuffer awaited)
    {
        ByteBuffer frame;
        synchronized (mPending)
        {
            // A timer captures the head when it is started. If that command has since been
            // answered or dropped, the head is a different object and this late firing returns
            // without touching the counter. The comparison is by reference, not by content.
            if ((awaited != null) && (mPending.peek() != awaited))
            {
                return;
            }
            // Cancels any other pending timer, so one clock at most is outstanding for the head.
            cancelTimeoutClock();
            // With MAX_RETRIES 3 the counter reads 1, 2 and 3 on successive timeouts, and the head
            // is resent each time. On the fourth timeout it reads 4, so the head is dropped, the
            // counter returns to 0 and the next command, if any, is sent.
            if (mRetryCounter.incrementAndGet() > MAX_RETRIES)
            {
                mRetryCounter.set(0);
                mPending.poll();
            }
            // After a drop this is the next command; otherwise it is the same head again. An empty
            // queue sends nothing.
            frame = mPending.peek();
        }
        if (frame != null)
        {
            send(frame.duplicate());
        }
    }

    public void cancelHeartbeat()
    {
        // Read into a local so the null check and the cancel use the same future. cancel(false)
        // lets a heartbeat already running finish its request.
        ScheduledFuture<?> heartbeat = mHeartbeat;
        if (heartbeat != null)
        {
            heartbeat.cancel(false);
            mHeartbeat = null;
        }
    }

    public void startHeartbeat()
    {
        // Cancels any earlier heartbeat first, so at most one is pending from this method.
        // schedule runs the task a single time after HEARTBEAT_INTERVAL, so another heartbeat
        // needs another startHeartbeat call.
        cancelHeartbeat();
        mHeartbeat = App.sScheduledExecutor.schedule(() ->
        {
            // isConnected is checked when the timer fires, not when it is scheduled, so a link
            // lost in the meantime gets no request. The request is queued like any other and may
            // wait behind pending commands.
            if (isConnected())
            {
                HelixRequest.requestPanelStatus(this);
            }
        }, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void startTimeoutClock()
    {
        cancelTimeoutClock();
        // Captures the head at call time, so this is meant to run once that command has been sent.
        // On an empty queue awaited is null, and the timer's call then acts like the public
        // retryOrDeque.
        ByteBuffer awaited = mPending.peek();
        // The captured frame lets retryOrDeque tell whether the timeout still concerns that
        // command.
        mTimeout = App.sScheduledExecutor.schedule(() -> retryOrDeque(awaited), RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private void cancelTimeoutClock()
    {
        // Same local-read pattern as cancelHeartbeat. A timer already running is not interrupted;
        // its retryOrDeque relies on the head check instead.
        ScheduledFuture<?> timeout = mTimeout;
        if (timeout != null)
        {
            timeout.cancel(false);
            mTimeout = null;
        }
    }

    public void shutdown()
    {
        // Timers are cancelled before the queue is cleared. A timer already running then finds a
        // null head that differs from its captured frame and returns. Afterwards the queue is
        // empty, so the next enqueue sends at once.
        cancelHeartbeat();
        cancelTimeoutClock();
        mPending.clear();
        mRetryCounter.set(0);
        setDisconnected();
    }

    @Override
    public void requestArmingLevelNames(String deviceId, int start, int count)
    {
        // Requests with no LAN frame go to the shared cloud socket with the given deviceId,
        // bypassing this queue, its retries and its timers.
        SharedWebSocket.getInstance().requestArmingLevelNames(deviceId, start, count);
    }

    @Override
    public void requestArmingLevelOptions(String deviceId)
    {
        SharedWebSocket.getInstance().requestArmingLevelOptions(deviceId);
    }

    @Override
    public void requestDisarmWithPin(String deviceId, boolean silent, boolean noEntryDelay, String pin)
    {
        SharedWebSocket.getInstance().requestDisarmWithPin(deviceId, silent, noEntryDelay, pin);
    }

    @Override
    public void requestDuressPin(String deviceId)
    {
        SharedWebSocket.getInstance().requestDuressPin(deviceId);
    }

    @Override
    public void requestFirmwareVersion(String deviceId)
    {
        SharedWebSocket.getInstance().requestFirmwareVersion(deviceId);
    }

    @Override
    public void requestForceArm(String deviceId, ArmingLevel level, int externalId)
    {
        SharedWebSocket.getInstance().requestForceArm(deviceId, level, externalId);
    }

    @Override
    public void requestHighestUsedIndices(String deviceId)
    {
        // Goes onto this link's queue. The deviceId argument is unused because the connection
        // already stands for one panel.
        HelixRequest.requestHighestUsedIndices(this);
    }

    @Override
    public void requestIsZwaveSupported(String deviceId)
    {
        SharedWebSocket.getInstance().requestIsZwaveSupported(deviceId);
    }

    @Override
    public void requestLocalSceneAdd(String deviceId, String name)
    {
        SharedWebSocket.getInstance().requestLocalSceneAdd(deviceId, name);
    }

    @Override
    public void requestLocalSceneAddAction(String deviceId, int index, JSONObject action)
    {
        SharedWebSocket.getInstance().requestLocalSceneAddAction(deviceId, index, action);
    }

    @Override
    public void requestLocalSceneAddTrigger(String deviceId, int index, JSONObject trigger)
    {
        SharedWebSocket.getInstance().requestLocalSceneAddTrigger(deviceId, index, trigger);
    }

    @Override
    public void requestLocalSceneDelete(String deviceId, int index)
    {
        SharedWebSocket.getInstance().requestLocalSceneDelete(deviceId, index);
    }

    @Override
    public void requestLocalSceneDeleteActions(String deviceId, int index, JSONArray actions)
    {
        SharedWebSocket.getInstance().requestLocalSceneDeleteActions(deviceId, index, actions);
    }

    @Override
    public void requestLocalSceneDeleteTriggers(String deviceId, int index, JSONArray triggers)
    {
        SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(deviceId, index, triggers);
    }

    @Override
    public void requestLocalSceneExecuteNow(String deviceId, int index)
    {
        SharedWebSocket.getInstance().requestLocalSceneExecuteNow(deviceId, index);
    }

    @Override
    public void requestLocalSceneModify(String deviceId, int index, boolean randomStart, String name, JSONArray actions, JSONArray triggers)
    {
        SharedWebSocket.getInstance().requestLocalSceneModify(deviceId, index, randomStart, name, actions, triggers);
    }

    @Override
    public void requestLocalSceneRename(String deviceId, int index, String newName)
    {
        SharedWebSocket.getInstance().requestLocalSceneRename(deviceId, index, newName);
    }

    @Override
    public void requestLocalScenes(String deviceId, int start, int end)
    {
        // start and end go into the LAN frame as an inclusive range.
        HelixRequest.requestLocalScenes(this, start, end);
    }

    @Override
    public void requestLocation(String deviceId)
    {
        SharedWebSocket.getInstance().requestLocation(deviceId);
    }

    @Override
    public void requestLocationUpdate(String deviceId, double latitude, double longitude)
    {
        SharedWebSocket.getInstance().requestLocationUpdate(deviceId, latitude, longitude);
    }

    @Override
    public void requestMobileDeviceVersions(String deviceId, int start, int count)
    {
        SharedWebSocket.getInstance().requestMobileDeviceVersions(deviceId, start, count);
    }

    @Override
    public void requestModifySceneTriggerFlags(String deviceId, int sceneIndex, int triggerIndex, boolean externallyControlled)
    {
        SharedWebSocket.getInstance().requestModifySceneTriggerFlags(deviceId, sceneIndex, triggerIndex, externallyControlled);
    }

    @Override
    public void requestPanelDefinition(String deviceId)
    {
        SharedWebSocket.getInstance().requestPanelDefinition(deviceId);
    }

    @Override
    public void requestPanelStatus(String deviceId)
    {
        // The same frame the heartbeat sends, so a manual request and a heartbeat can both sit in
        // the queue at once.
        HelixRequest.requestPanelStatus(this);
    }

    @Override
    public void requestPrimaryWifiCredentials(String deviceId)
    {
        SharedWebSocket.getInstance().requestPrimaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSecondaryWifiCredentials(String deviceId)
    {
        SharedWebSocket.getInstance().requestSecondaryWifiCredentials(deviceId);
    }

    @Override
    public void requestSensorReset(String deviceId)
    {
        SharedWebSocket.getInstance().requestSensorReset(deviceId);
    }

    @Override
    public void requestSetArmingLevel(String deviceId, ArmingLevel armingLevel, boolean silent, boolean noEntryDelay, int externalId)
    {
        // The level is turned into its byte code before framing. silent and noEntryDelay become
        // flag bits in HelixRequest, and externalId is sent as the user number.
        HelixRequest.requestSetArmingLevel(this, armingLevel.getByteCode(), silent, noEntryDelay, externalId);
    }

    @Override
    public void requestSetGlobalChime(String deviceId, boolean chime)
    {
        SharedWebSocket.getInstance().requestSetGlobalChime(deviceId, chime);
    }

    @Override
    public void requestSilenceEntryExitBeeps(String deviceId)
    {
        SharedWebSocket.getInstance().requestSilenceEntryExitBeeps(deviceId);
    }

    @Override
    public void requestSilenceTroubleBeeps(String deviceId, int duration)
    {
        SharedWebSocket.getInstance().requestSilenceTroubleBeeps(deviceId, duration);
    }

    @Override
    public void requestSoftReset(String deviceId)
    {
        SharedWebSocket.getInstance().requestSoftReset(deviceId);
    }

    @Override
    public void requestStatusVersion(String deviceId)
    {
        SharedWebSocket.getInstance().requestStatusVersion(deviceId);
    }

    @Override
    public void requestTimezoneOffset(String deviceId)
    {
        SharedWebSocket.getInstance().requestTimezoneOffset(deviceId);
    }

    @Override
    public void requestTimezoneOffsetUpdate(String deviceId, int offset, boolean followDst)
    {
        SharedWebSocket.getInstance().requestTimezoneOffsetUpdate(deviceId, offset, followDst);
    }

    @Override
    public void requestVirtualKeypadInput(DeviceType type, String deviceId, VirtualKeyStroke... keyStrokes)
    {
        // The device type is passed along unchanged ahead of the id, and the keystrokes are
        // forwarded as one array.
        SharedWebSocket.getInstance().requestVirtualKeypadInput(type, deviceId, keyStrokes);
    }

    @Override
    public void requestVirtualKeypadOutput(String deviceId)
    {
        SharedWebSocket.getInstance().requestVirtualKeypadOutput(deviceId);
    }

    @Override
    public void requestVirtualKeypadOutputEnable(String deviceId, boolean enable)
    {
        SharedWebSocket.getInstance().requestVirtualKeypadOutputEnable(deviceId, enable);
    }

    @Override
    public void requestZoneBypass(String deviceId, int zone, boolean bypass, int userNumber)
    {
        SharedWebSocket.getInstance().requestZoneBypass(deviceId, zone, bypass, userNumber);
    }

    @Override
    public void requestZoneName(String deviceId, int zone)
    {
        SharedWebSocket.getInstance().requestZoneName(deviceId, zone);
    }

    @Override
    public void requestZoneOptionsUpdate(String deviceId, int zone, JSONObject options)
    {
        SharedWebSocket.getInstance().requestZoneOptionsUpdate(deviceId, zone, options);
    }

    @Override
    public void requestZoneRename(String deviceId, int zone, String newName)
    {
        SharedWebSocket.getInstance().requestZoneRename(deviceId, zone, newName);
    }

    @Override
    public void requestZwaveAddDevice(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveAddDevice(deviceId);
    }

    @Override
    public void requestZwaveBasicGetState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveBasicGetState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBatteryLevelState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveBatteryLevelState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveBoardReset(String deviceId, boolean factoryReset)
    {
        SharedWebSocket.getInstance().requestZwaveBoardReset(deviceId, factoryReset);
    }

    @Override
    public void requestZwaveCancelOperation(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveCancelOperation(deviceId);
    }

    @Override
    public void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveCheckLastOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCheckOnlineStatus(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveCheckOnlineStatus(deviceId, nodeId);
    }

    @Override
    public void requestZwaveCommandClassVersion(String deviceId, int nodeId, String commandClass)
    {
        SharedWebSocket.getInstance().requestZwaveCommandClassVersion(deviceId, nodeId, commandClass);
    }

    @Override
    public void requestZwaveCommandClasses(String deviceId, int nodeId)
    {
        // The node id travels as the frame's single argument.
        HelixRequest.requestZwaveCommandClasses(this, nodeId);
    }

    @Override
    public void requestZwaveDeviceNames(String deviceId, int start, int end)
    {
        // An inclusive range of Z-Wave names, queued on this link rather than sent to the cloud.
        HelixRequest.requestZwaveDeviceNames(this, start, end);
    }

    @Override
    public void requestZwaveDoorLockLog(String deviceId, int nodeId, int recordNumber)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockLog(deviceId, nodeId, recordNumber);
    }

    @Override
    public void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockLogMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockMode(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean lock)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockModeChange(deviceId, nodeId, lock);
    }

    @Override
    public void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int code)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockUserCode(deviceId, nodeId, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int code, String name)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeAdd(deviceId, nodeId, code, name);
    }

    @Override
    public void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int code)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeDelete(deviceId, nodeId, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int code, String name)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeEdit(deviceId, nodeId, code, name);
    }

    @Override
    public void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveDoorLockUserMaxCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveDsk(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveDsk(deviceId);
    }

    @Override
    public void requestZwaveEventsSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveEventsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveGarageDoorState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open)
    {
        SharedWebSocket.getInstance().requestZwaveGarageDoorStateChange(deviceId, nodeId, open);
    }

    @Override
    public void requestZwaveLearnNetworkClassic(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveLearnNetworkClassic(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkExclude(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveLearnNetworkExclude(deviceId);
    }

    @Override
    public void requestZwaveLearnNetworkInclude(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveLearnNetworkInclude(deviceId);
    }

    @Override
    public void requestZwaveMultiChannelCommand(String deviceId, int nodeId, int endpointTarget, String command, JSONObject params)
    {
        SharedWebSocket.getInstance().requestZwaveMultiChannelCommand(deviceId, nodeId, endpointTarget, command, params);
    }

    @Override
    public void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveMultiChannelEndpointsCount(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveMultiChannelFindAllEndpoints(deviceId, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endPoint)
    {
        SharedWebSocket.getInstance().requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, endPoint);
    }

    @Override
    public void requestZwaveNodes(String deviceId)
    {
        // Takes no arguments; the whole node list is asked for over the LAN.
        HelixRequest.requestZwaveNodes(this);
    }

    @Override
    public void requestZwaveNotificationsSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveNotificationsSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveOptimizeNetwork(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveOptimizeNetwork(deviceId);
    }

    @Override
    public void requestZwaveOptimizeNode(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveOptimizeNode(deviceId, nodeId);
    }

    @Override
    public void requestZwavePowerLevel(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwavePowerLevel(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRemoveDevice(String deviceId)
    {
        SharedWebSocket.getInstance().requestZwaveRemoveDevice(deviceId);
    }

    @Override
    public void requestZwaveRemoveFailedDevice(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveRemoveFailedDevice(deviceId, nodeId);
    }

    @Override
    public void requestZwaveRenameDevice(String deviceId, int nodeId, String name)
    {
        SharedWebSocket.getInstance().requestZwaveRenameDevice(deviceId, nodeId, name);
    }

    @Override
    public void requestZwaveReplaceFailedNode(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveReplaceFailedNode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSensorBinaryReading(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType)
    {
        // Each overload forwards its extra arguments to the socket overload with the same
        // parameters.
        SharedWebSocket.getInstance().requestZwaveSensorBinaryReading(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSensorBinarySupportedSensors(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSensorMultilevelReading(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType)
    {
        SharedWebSocket.getInstance().requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType, SensorScale sensorScale)
    {
        SharedWebSocket.getInstance().requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, sensorScale);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId, SensorType sensorType)
    {
        SharedWebSocket.getInstance().requestZwaveSensorMultilevelSupportedScales(deviceId, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSensorMultilevelSupportedSensors(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchBinaryState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchBinaryStateChange(deviceId, nodeId, on);
    }

    @Override
    public void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorType)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchColor(deviceId, nodeId, colorType);
    }

    @Override
    public void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject color)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchColorChange(deviceId, nodeId, color);
    }

    @Override
    public void requestZwaveSwitchColorSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchColorSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchMultilevelState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelStateChange(String deviceId, int nodeId, int level)
    {
        SharedWebSocket.getInstance().requestZwaveSwitchMultilevelStateChange(deviceId, nodeId, level);
    }

    @Override
    public void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatCurrentAirTemp(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanMode(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatFanMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode mode)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatFanModeChange(deviceId, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatFanModeSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatFanState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatMode(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatMode(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode mode)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatModeChange(deviceId, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatModeSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatModeSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatOperatingState(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatOperatingState(deviceId, nodeId);
    }

    @Override
    public void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType setpointType)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
    }

    @Override
    public void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, ThermostatSetpointType setpointType, double value, TemperatureScale temperatureScale)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatSetpointChange(deviceId, nodeId, setpointType, value, temperatureScale);
    }

    @Override
    public void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveThermostatSetpointSupported(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffset(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveTimeOffset(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeOffsetSync(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveTimeOffsetSync(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParameters(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveTimeParameters(deviceId, nodeId);
    }

    @Override
    public void requestZwaveTimeParametersSync(String deviceId, int nodeId)
    {
        SharedWebSocket.getInstance().requestZwaveTimeParametersSync(deviceId, nodeId);
    }

    @Override
    public void requestConfigVersions(String deviceId)
    {
        // Like every cloud-path method here, it ignores mDeviceId and uses only the deviceId it is
        // given.
        SharedWebSocket.getInstance().requestConfigVersions(deviceId);
    }
}
