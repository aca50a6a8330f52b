/*
 * Turns each LAN request into a message type and a list of int arguments, has
 * HelixProtocol.assembleCommand build the frame, and queues it on the given Connection. The
 * connection sends it at once, or after the commands ahead of it are answered or dropped. The
 * helpers keep no state, so calls on different connections do not interact. Connection.acknowledge
 * advances its queue when an answer's type equals byte 2 of the queued frame, so these requests
 * depend on assembleCommand putting the message type there.
 */
package com.telvilix.network.local.commands;

import com.telvilix.network.local.Connection;
import com.telvilix.network.local.protocols.HelixProtocol;

/**
 * Builds the LAN command frames for a Helix panel (see HelixProtocol for the framing) and queues
 * them on the connection. Ranges are inclusive.
 */
public class HelixRequest
{
    /**
     * Holds static helpers only; no instances are made.
     */
    private HelixRequest()
    {
    }

    /**
     * Every helper goes through here, so each frame is subject to enqueue's one-at-a-time rule.
     * With no arguments the vararg array is empty, as for panel status, highest indices, the
     * Z-Wave node list and network info.
     */
    private static void request(Connection connection, byte messageType, int... arguments)
    {
        connection.enqueue(HelixProtocol.assembleCommand(messageType, arguments));
    }

    public static void requestPanelStatus(Connection connection)
    {
        request(connection, HelixProtocol.PANEL_STATUS);
    }

    /**
     * [level (1-8), flags (bit 0 skip entry delay, bit 1 arm silently), user number]
     */
    public static void requestSetArmingLevel(Connection connection, int level, boolean silent, boolean noEntryDelay,
                                             int userNumber)
    {
        // With silent true and noEntryDelay false the flags are 0 | 2 = 2; both true give 3, both
        // false give 0.
        request(connection, HelixProtocol.SET_ARMING_LEVEL, level, (noEntryDelay ? 1 : 0) | (silent ? 2 : 0), userNumber);
    }

    public static void requestHighestUsedIndices(Connection connection)
    {
        request(connection, HelixProtocol.HIGHEST_USED_INDICES);
    }

    public static void requestKeyfobIds(Connection connection, int start, int end)
    {
        // A range is sent as two ints, start then end, with no check here that start does not
        // exceed end.
        request(connection, HelixProtocol.KEYFOB_IDS, start, end);
    }

    public static void requestKeyfobStatuses(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.KEYFOB_STATUSES, start, end);
    }

    public static void requestMobDeviceConfigs(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.MOB_DEVICE_CONFIGS, start, end);
    }

    public static void requestMobDeviceStatuses(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.MOB_DEVICE_STATUSES, start, end);
    }

    public static void requestMobDeviceNames(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.MOB_DEVICE_NAMES, start, end);
    }

    public static void requestPinpadIds(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.PINPAD_IDS, start, end);
    }

    public static void requestPinpadStatuses(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.PINPAD_STATUSES, start, end);
    }

    public static void requestSirenIds(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.SIREN_IDS, start, end);
    }

    public static void requestSirenStatuses(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.SIREN_STATUSES, start, end);
    }

    public static void requestZoneConfigurations(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.ZONE_CONFIGURATIONS, start, end);
    }

    public static void requestZoneStatuses(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.ZONE_STATUSES, start, end);
    }

    public static void requestUsers(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.USERS, start, end);
    }

    public static void requestLocalScenes(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.LOCAL_SCENES, start, end);
    }

    public static void requestLocalSceneActions(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.LOCAL_SCENE_ACTIONS, start, end);
    }

    public static void requestLocalSceneTriggers(Connection connection, int start, int end)
    {
        request(connection, HelixProtocol.LOCAL_SCENE_TRIGGERS, start, end);
    }

    public static void requestZwaveNodes(Connection connection)
    {
        request(connection, HelixProtocol.ZWAVE_NODE_LIST);
    }

    public static void requestZwaveNetworkInfo(Connection connection)
    {
        request(connection, HelixProtocol.ZWAVE_NETWORK_INFO);
    }

    public static void requestZwaveProtocolInfo(Connection connection, int nodeId)
    {
        // Sends a single argument, the node id.
        request(connection, HelixProtocol.ZWAVE_PROTOCOL_INFO, nodeId);
    }

    public static void requestZwaveCommandClasses(Connection connection, int nodeId)
    {
        request(connection, HelixProtocol.ZWAVE_COMMAND_CLASSES, nodeId);
    }

    public static void requestZwaveDeviceNames(Connection connection, int start, int end)
    {
        // Uses the same start-then-end form as the other range requests.
        request(connection, HelixProtocol.ZWAVE_DEVICE_NAMES, start, end);
    }
}
