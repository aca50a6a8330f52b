package com.telvilix.network.local.protocols;

import android.content.Context;

import com.telvilix.network.local.Connection;
import com.telvilix.network.local.Encryption;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.handlers.ConnectPlusResponse;
import com.telvilix.network.local.handlers.ZWaveResponse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Framing of the UDP link to a Helix panel on the LAN (port 8280).
 *
 * <p>Every frame starts with two bytes: its length (before encryption) and its kind. The app
 * sends an authentication frame (kind AUTHENTICATE, clear) and command frames (kind COMMAND,
 * whose bytes from index 2 on are 3DES-encrypted with the session key): [length, COMMAND,
 * message type, arguments...]. Range requests take [start, end] (inclusive), node requests
 * [node id]. The panel answers in clear: [length, message type, payload...]; Z-Wave answers start
 * the payload with a status byte (CommandStatus).
 */
public class HelixProtocol
{
    public static final byte AUTHENTICATE = 0x01;
    public static final byte COMMAND = 0x02;

    public static final byte PANEL_STATUS = 0x10;
    public static final byte HIGHEST_USED_INDICES = 0x11;
    public static final byte EXPANSION_SLOT_3_INFO = 0x12;
    public static final byte SET_ARMING_LEVEL = 0x13;

    public static final byte KEYFOB_IDS = 0x20;
    public static final byte KEYFOB_STATUSES = 0x21;
    public static final byte MOB_DEVICE_CONFIGS = 0x22;
    public static final byte MOB_DEVICE_STATUSES = 0x23;
    public static final byte MOB_DEVICE_NAMES = 0x24;
    public static final byte PINPAD_IDS = 0x25;
    public static final byte PINPAD_STATUSES = 0x26;
    public static final byte SIREN_IDS = 0x27;
    public static final byte SIREN_STATUSES = 0x28;
    public static final byte ZONE_CONFIGURATIONS = 0x29;
    public static final byte ZONE_STATUSES = 0x2A;
    public static final byte USERS = 0x2B;
    public static final byte LOCAL_SCENES = 0x2C;
    public static final byte LOCAL_SCENE_ACTIONS = 0x2D;
    public static final byte LOCAL_SCENE_TRIGGERS = 0x2E;

    public static final byte ZWAVE_ADD_DEVICE = 0x40;
    public static final byte ZWAVE_BASIC_GET_STATE = 0x41;
    public static final byte ZWAVE_BATTERY_LEVEL = 0x42;
    public static final byte ZWAVE_BOARD_RESET = 0x43;
    public static final byte ZWAVE_CHECK_ONLINE_STATUS = 0x44;
    public static final byte ZWAVE_COMMAND_CLASSES = 0x45;
    public static final byte ZWAVE_DOOR_LOCK_STATE = 0x46;
    public static final byte ZWAVE_DOOR_LOCK_USER_CODE = 0x47;
    public static final byte ZWAVE_DOOR_LOCK_USER_MAX_COUNT = 0x48;
    public static final byte ZWAVE_DSK = 0x49;
    public static final byte ZWAVE_GARAGE_DOOR_STATE = 0x4A;
    public static final byte ZWAVE_GENERAL_GET = 0x4B;
    public static final byte ZWAVE_LEARN_NETWORK = 0x4C;
    public static final byte ZWAVE_NODE_LIST = 0x4D;
    public static final byte ZWAVE_OPTIMIZE_NETWORK = 0x4E;
    public static final byte ZWAVE_PROTOCOL_INFO = 0x4F;
    public static final byte ZWAVE_REMOVE_DEVICE = 0x50;
    public static final byte ZWAVE_REMOVE_FAILED_NODE = 0x51;
    public static final byte ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES = 0x52;
    public static final byte ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SENSORS = 0x53;
    public static final byte ZWAVE_SWITCH_STATE = 0x54;
    public static final byte ZWAVE_TEMPERATURE = 0x55;
    public static final byte ZWAVE_THERMOSTAT_FAN_MODE = 0x56;
    public static final byte ZWAVE_THERMOSTAT_FAN_MODE_SUPPORTED = 0x57;
    public static final byte ZWAVE_THERMOSTAT_FAN_STATE = 0x58;
    public static final byte ZWAVE_THERMOSTAT_MODE = 0x59;
    public static final byte ZWAVE_THERMOSTAT_MODE_SUPPORTED = 0x5A;
    public static final byte ZWAVE_THERMOSTAT_OPERATING_STATE = 0x5B;
    public static final byte ZWAVE_THERMOSTAT_SETPOINT = 0x5C;
    public static final byte ZWAVE_THERMOSTAT_SETPOINT_SUPPORTED = 0x5D;
    public static final byte ZWAVE_NETWORK_INFO = 0x5E;
    public static final byte ZWAVE_DEVICE_NAMES = 0x5F;

    /**
     * Status byte of the panel's answer to the authentication frame that means accepted.
     */
    private static final byte AUTH_ACCEPTED = 0x00;

    private HelixProtocol()
    {
    }

    public static short ensurePositiveByte(byte b)
    {
        return (short) (b & 0xFF);
    }

    public static int ensurePositiveShort(short s)
    {
        return s & 0xFFFF;
    }

    /**
     * A command frame [length, COMMAND, message type, arguments...], still in clear.
     */
    public static ByteBuffer assembleCommand(byte messageType, int... arguments)
    {
        ByteBuffer frame = ByteBuffer.allocate(3 + arguments.length);
        frame.put((byte) frame.capacity());
        frame.put(COMMAND);
        frame.put(messageType);
        for (int argument : arguments)
        {
            frame.put((byte) argument);
        }
        frame.rewind();
        return frame;
    }

    /**
     * [length, AUTHENTICATE, sequence (2 bytes, big-endian), user name length, user name (UTF-8),
     * session key encrypted with the password key]. The password key is the first 24 bytes of
     * the SHA-256 of the password, which the panel derives from the user's stored password to
     * recover the session key.
     */
    public static byte[] assemblePrivateAuthenticationData(String userName, String password, int sequenceNumber,
                                                           byte[] sessionKey) throws Exception
    {
        byte[] user = userName.getBytes(StandardCharsets.UTF_8);
        byte[] passwordKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(password.getBytes(StandardCharsets.UTF_8)), 24);
        byte[] key = Encryption.encrypt3DES(sessionKey, passwordKey);

        ByteBuffer frame = ByteBuffer.allocate(5 + user.length + key.length);
        frame.put((byte) frame.capacity());
        frame.put(AUTHENTICATE);
        frame.putShort((short) sequenceNumber);
        frame.put((byte) user.length);
        frame.put(user);
        frame.put(key);
        return frame.array();
    }

    /**
     * Dispatches one answer of the panel by its message type. A frame whose length byte does not
     * match its size is rejected with an exception, so the connection tries the command again.
     */
    public static void processResponse(Context context, ByteBuffer buffer, Connection connection) throws Exception
    {
        int size = buffer.capacity();
        if ((size < 2) || (ensurePositiveByte(buffer.get(0)) != size))
        {
            throw new IllegalArgumentException("Malformed frame of " + size + " bytes");
        }

        String deviceId = connection.getDeviceId();
        byte type = buffer.get(1);

        if (type == AUTHENTICATE)
        {
            if ((size > 2) && (buffer.get(2) == AUTH_ACCEPTED))
            {
                connection.setConnected();
                HelixRequest.requestPanelStatus(connection);
            }
            else
            {
                connection.shutdown();
            }
            return;
        }

        connection.acknowledge(type);

        switch (type)
        {
            case PANEL_STATUS:
                ConnectPlusResponse.processPanelStatuses(deviceId, buffer, connection);
                break;
            case HIGHEST_USED_INDICES:
                ConnectPlusResponse.processPanelIndices(deviceId, buffer, connection);
                break;
            case EXPANSION_SLOT_3_INFO:
                ConnectPlusResponse.processExpansionSlot3Info(deviceId, buffer);
                break;
            case SET_ARMING_LEVEL:
                // [result]; the new level (or the unchanged one) comes with the next status
                HelixRequest.requestPanelStatus(connection);
                break;
            case ZWAVE_ADD_DEVICE:
                ZWaveResponse.processZwaveAddDevice(deviceId, buffer);
                break;
            case ZWAVE_BASIC_GET_STATE:
                ZWaveResponse.processZwaveBasicGetState(deviceId, buffer);
                break;
            case ZWAVE_BATTERY_LEVEL:
                ZWaveResponse.processZwaveBatteryLevelState(deviceId, buffer);
                break;
            case ZWAVE_BOARD_RESET:
                ZWaveResponse.processZwaveBoardReset(deviceId, buffer);
                break;
            case ZWAVE_CHECK_ONLINE_STATUS:
                ZWaveResponse.processZwaveCheckOnlineStatus(deviceId, buffer);
                break;
            case ZWAVE_COMMAND_CLASSES:
                ZWaveResponse.processZwaveCommandClasses(deviceId, buffer);
                break;
            case ZWAVE_DOOR_LOCK_STATE:
                ZWaveResponse.processZwaveDoorLockState(deviceId, buffer);
                break;
            case ZWAVE_DOOR_LOCK_USER_CODE:
                ZWaveResponse.processZwaveDoorLockUserCode(deviceId, buffer);
                break;
            case ZWAVE_DOOR_LOCK_USER_MAX_COUNT:
                ZWaveResponse.processZwaveDoorLockUserMaxCount(deviceId, buffer);
                break;
            case ZWAVE_DSK:
                ZWaveResponse.processZwaveDsk(deviceId, buffer);
                break;
            case ZWAVE_GARAGE_DOOR_STATE:
                ZWaveResponse.processZwaveGarageDoorState(deviceId, buffer);
                break;
            case ZWAVE_GENERAL_GET:
                ZWaveResponse.processZwaveGeneralGet(deviceId, buffer);
                break;
            case ZWAVE_LEARN_NETWORK:
                ZWaveResponse.processZwaveLearnNetwork(deviceId, buffer, connection);
                break;
            case ZWAVE_NODE_LIST:
                ZWaveResponse.processZwaveNodeList(deviceId, buffer, connection);
                break;
            case ZWAVE_OPTIMIZE_NETWORK:
                ZWaveResponse.processZwaveOptimizeNetwork(deviceId, buffer);
                break;
            case ZWAVE_PROTOCOL_INFO:
                ZWaveResponse.processZwaveProtocolInfo(deviceId, buffer);
                break;
            case ZWAVE_REMOVE_DEVICE:
                ZWaveResponse.processZwaveRemoveDevice(deviceId, buffer);
                break;
            case ZWAVE_REMOVE_FAILED_NODE:
                ZWaveResponse.processZwaveRemoveFailedNode(deviceId, buffer);
                break;
            case ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES:
                ZWaveResponse.processZwaveSensorMultilevelSupportedScalesGet(deviceId, buffer);
                break;
            case ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SENSORS:
                ZWaveResponse.processZwaveSensorMultilevelSupportedSensorGet(deviceId, buffer);
                break;
            case ZWAVE_SWITCH_STATE:
                ZWaveResponse.processZwaveSwitchState(deviceId, buffer);
                break;
            case ZWAVE_TEMPERATURE:
                ZWaveResponse.processZwaveTemperature(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_FAN_MODE:
                ZWaveResponse.processZwaveThermostatFanMode(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_FAN_MODE_SUPPORTED:
                ZWaveResponse.processZwaveThermostatFanModeSupported(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_FAN_STATE:
                ZWaveResponse.processZwaveThermostatFanState(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_MODE:
                ZWaveResponse.processZwaveThermostatMode(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_MODE_SUPPORTED:
                ZWaveResponse.processZwaveThermostatModeSupported(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_OPERATING_STATE:
                ZWaveResponse.processZwaveThermostatOperatingState(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_SETPOINT:
                ZWaveResponse.processZwaveThermostatSetpoint(deviceId, buffer);
                break;
            case ZWAVE_THERMOSTAT_SETPOINT_SUPPORTED:
                ZWaveResponse.processZwaveThermostatSetpointSupported(deviceId, buffer);
                break;
            default:
                // Answers the app keeps nothing of (entry lists, names, network info).
                break;
        }
    }
}
