/*
 * Part of the cloud stand-in (see CloudServer): the Z-Wave devices behind a Helix panel and the panel's
 * Z-Wave controller (node 1), which stand in for the real devices and the panel's Z-Wave board. They
 * live in the panel model of HelixPanel ("helixPanels"), under the panel's key "zwaveNodes", a list of
 * nodes:
 *   "nodeId":          the node's id (2 and up; 1 is the controller)
 *   "name":            its name (the panel's zwaveDeviceNames item)
 *   "basicType", "genericType", "specificType": its Z-Wave device classes, as JSON names
 *                      (e.g. "routingSlave", "switchMultilevel", "powerSwitchMultilevel")
 *   "commandClasses":  the command classes it supports, as JSON names
 *   "versions":        the version of a command class where it isn't 1 (e.g. {"sensorMultilevel": 5})
 *   "online":          whether it answers (default true); "failed": the controller marked it failed
 *   multi-channel:     "channels" [{"endPoint" 1.., "genericType", "specificType", "commandClasses", "level",
 *                      "on"}]: its endpoints (the node lists "multiChannel"); the node's own switch is endpoint 1
 *   "health":          its last network health score 0-10 (told with its online status; an optimize
 *                      renews its routes: 10)
 *   "battery":         battery level 0-100 (battery devices only)
 *   switches:          "level" 0-99 (a binary switch 0 or 99) and "on" (level > 0)
 *   colour lights:     "color" {"red", "green", "blue", "warmWhite", "coldWhite"}: 0-255 each
 *   door locks:        "lockMode" "secured"/"unsecured"; "userCodes" [{"userIdentifier", "userCode"}];
 *                      "maxUsers"; "log" [{"eventType", "userIdentifier", "date" (ISO, UTC)}], oldest first;
 *                      "maxRecordsStored": how many records its log holds (a newer one takes the oldest's place)
 *   garage doors:      "barrierState" "open"/"closed"
 *   thermostats:       "mode", "supportedModes" [...], "fanMode", "supportedFanModes" [...], "fanState",
 *                      "operatingState", "setpoints" {"heating1"|"cooling1": {"value", "scale"}},
 *                      "temperature" {"value", "scale"}, "humidity" (percent)
 *   sensors:           "temperature" and "humidity" as for thermostats
 * A device that waits to be included (its button pressed while the panel adds) is a node without its id
 * in the panel's "zwaveInclusions" list; a node whose button is pressed while the panel removes has its
 * id in "zwaveExclusions". "zwaveOperation" holds the add/remove/replace/learn running on the panel.
 *
 * The sendLocalZwave commands of the device.helix channel (network.remote.commands.HelixRequest) read and
 * change the nodes, and the panel answers with the sendLocalZwave events ZWaveResponse reads (items
 * {cmd, status, nodeId, channelNumber, data}); the node names are the panel's zwaveDeviceNames item
 * (getMfd/sendMfd), answered as sendMfd.
 */
package standin.cloud;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZWaveNodes {

    private static final String[] COLOR_COMPONENTS = {"warmWhite", "coldWhite", "red", "green", "blue"};

    private final CloudServer mServer;

    /** While a socket command runs: the items it is answered with, sent as one event in their order. */
    private JSONArray mAnswer;

    private ZWaveNodes(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        ZWaveNodes nodes = new ZWaveNodes(server);
        server.onCommand("device.helix", nodes::command);
    }

    //region Model
    private JSONObject panel(String deviceId) {
        JSONArray panels = mServer.state().optJSONArray("helixPanels");
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject panel = panels.optJSONObject(i);
            if (panel != null && panel.optString("deviceId").equals(deviceId)) {
                return panel;
            }
        }
        return null;
    }

    private static JSONArray nodes(JSONObject panel) throws JSONException {
        if (!panel.has("zwaveNodes")) {
            panel.put("zwaveNodes", new JSONArray());
        }
        return panel.getJSONArray("zwaveNodes");
    }

    private static JSONObject node(JSONObject panel, int nodeId) throws JSONException {
        JSONArray nodes = nodes(panel);
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).optInt("nodeId", -1) == nodeId) {
                return nodes.getJSONObject(i);
            }
        }
        return null;
    }

    private static void removeNode(JSONObject panel, int nodeId) throws JSONException {
        JSONArray nodes = nodes(panel);
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).optInt("nodeId", -1) == nodeId) {
                nodes.remove(i);
                return;
            }
        }
    }

    private static JSONObject map(JSONArray names) throws JSONException {
        JSONObject map = new JSONObject();
        for (int i = 0; names != null && i < names.length(); i++) {
            map.put(names.getString(i), true);
        }
        return map;
    }

    private static int level(JSONObject node) {
        return node.optInt("level", node.optBoolean("on") ? 99 : 0);
    }
    //endregion

    //region Pushes
    private void reply(JSONObject panel, String cmd, int nodeId, int channel, String status, JSONObject data)
            throws JSONException {
        JSONObject item = new JSONObject().put("cmd", cmd).put("status", status).put("nodeId", nodeId)
                .put("channelNumber", channel);
        if (data != null) {
            item.put("data", data);
        }
        if (mAnswer != null) {
            mAnswer.put(item);
        } else {
            push(mServer, panel, new JSONArray().put(item));
        }
    }

    /** The panel's sendLocalZwave event with the items, as ZWaveResponse reads them. */
    static void push(CloudServer server, JSONObject panel, JSONArray items) throws JSONException {
        String deviceId = panel.getString("deviceId");
        JSONObject event = new JSONObject().put("cmdrsp", "sendLocalZwave").put("payload", items);
        server.push(deviceId, "device.helix", new JSONObject().put("deviceId", deviceId).put("data", event));
    }

    /** A report of a command class, as generalGetValue answers. */
    private void report(JSONObject panel, int nodeId, String commandClass, String command, JSONObject data)
            throws JSONException {
        reply(panel, "generalGetValue", nodeId, 0, "data", new JSONObject().put("commandClass", commandClass)
                .put("command", command).put("data", data));
    }

    private void names(JSONObject panel, int start, int end) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = start; i <= end; i++) {
            JSONObject node = node(panel, i);
            if (node != null) {
                items.put(new JSONObject().put("index", i).put("value", node.optString("name")));
            }
        }
        if (items.length() == 0) {
            return;
        }
        String deviceId = panel.getString("deviceId");
        JSONArray payload = new JSONArray().put(new JSONObject().put("name", "zwaveDeviceNames").put("items", items));
        JSONObject event = new JSONObject().put("cmdrsp", "sendMfd").put("payload", payload);
        mServer.push(deviceId, "device.helix", new JSONObject().put("deviceId", deviceId).put("data", event));
    }
    //endregion

    //region Socket commands
    private void command(CloudServer.Command command) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panel(command.mDeviceId);
            if (panel == null || !(command.mPayload instanceof JSONArray)) {
                return;
            }
            JSONArray list = (JSONArray) command.mPayload;
            mAnswer = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject request = list.optJSONObject(i);
                if (request == null) {
                    continue;
                }
                switch (command.mCmd) {
                    case "sendLocalZwave":
                        zwave(panel, request.optString("cmd"), request.optInt("nodeId", 1),
                                request.optInt("channelNumber", 0), request.optJSONObject("data"));
                        break;
                    case "getMfd":
                        if (request.optString("name").equals("zwaveDeviceNames")) {
                            int start = request.optInt("start", 0);
                            names(panel, start, request.optInt("end", start));
                        }
                        break;
                    case "sendMfd":
                        if (request.optString("name").equals("zwaveDeviceNames")) {
                            rename(panel, request.optJSONArray("items"));
                        }
                        break;
                    default:
                        break;
                }
            }
            JSONArray answer = mAnswer;
            mAnswer = null;
            if (answer.length() > 0) {
                push(mServer, panel, answer);
            }
        }
    }

    private void rename(JSONObject panel, JSONArray items) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject node = node(panel, item.optInt("index", -1));
            if (node != null) {
                // the panel keeps 16 characters of a name
                String name = item.optString("value").trim();
                node.put("name", name.length() > 16 ? name.substring(0, 16) : name);
                names(panel, node.getInt("nodeId"), node.getInt("nodeId"));
            }
        }
    }

    private void zwave(JSONObject panel, String cmd, int nodeId, int channel, JSONObject data) throws Exception {
        if (data == null) {
            data = new JSONObject();
        }
        switch (cmd) {
            case "nodeList": {
                JSONArray ids = new JSONArray().put(1);
                JSONArray nodes = nodes(panel);
                for (int i = 0; i < nodes.length(); i++) {
                    ids.put(nodes.getJSONObject(i).getInt("nodeId"));
                }
                reply(panel, cmd, 1, 0, "data", new JSONObject().put("nodeIds", ids));
                return;
            }
            case "getNetworkInfo":
                reply(panel, cmd, 1, 0, "data", new JSONObject().put("controllerNodeId", 1).put("sucNodeId", 1)
                        .put("isSecondary", false).put("otherNetwork", false).put("sucPresent", true)
                        .put("isPrimary", true).put("isSuc", true).put("noNodes", nodes(panel).length() == 0));
                return;
            case "addDevice":
            case "removeDevice":
            case "controllerLearnModeNwi":
            case "controllerLearnModeNwe":
            case "controllerLearnModeClassic":
                panel.put("zwaveOperation", new JSONObject().put("cmd", cmd).put("nodeId", 1));
                reply(panel, cmd, 1, 0, "waiting", null);
                proceed(panel);
                return;
            case "replaceFailedNode": {
                JSONObject node = node(panel, nodeId);
                if (node == null || !node.optBoolean("failed")) {
                    reply(panel, cmd, nodeId, 0, "failed", null);
                    return;
                }
                panel.put("zwaveOperation", new JSONObject().put("cmd", cmd).put("nodeId", nodeId));
                reply(panel, cmd, nodeId, 0, "waiting", null);
                proceed(panel);
                return;
            }
            case "cancelOperation": {
                JSONObject operation = panel.optJSONObject("zwaveOperation");
                if (operation != null) {
                    panel.remove("zwaveOperation");
                    reply(panel, operation.getString("cmd"), operation.getInt("nodeId"), 0, "canceled", null);
                }
                return;
            }
            case "optimizeNetwork":
            case "optimizeSingle":
                optimize(panel, cmd.equals("optimizeSingle") ? nodeId : -1);
                reply(panel, cmd, nodeId, 0, "inProgress", null);
                reply(panel, cmd, nodeId, 0, "complete", null);
                return;
            case "hardReset":
                // the controller leaves its network: every node is gone
                panel.put("zwaveNodes", new JSONArray());
                reply(panel, cmd, 1, 0, "complete", null);
                return;
            case "softReset":
                reply(panel, cmd, 1, 0, "complete", null);
                return;
            default:
                break;
        }

        JSONObject node = node(panel, nodeId);
        if (node == null) {
            reply(panel, cmd, nodeId, channel, "error", new JSONObject().put("errorType", "nodeNotFound"));
            return;
        }
        if (cmd.equals("removeFailedNode")) {
            if (node.optBoolean("failed")) {
                removeNode(panel, nodeId);
                reply(panel, cmd, nodeId, 0, "complete", null);
            } else {
                reply(panel, cmd, nodeId, 0, "failed", new JSONObject().put("errorType", "nodeNotFailed"));
            }
            return;
        }
        if (cmd.equals("checkOnlineStatus") || cmd.equals("getLastKnownOnlineStatus")) {
            JSONObject status = new JSONObject().put("online", node.optBoolean("online", true)).put("sleeping", false);
            if (node.has("health")) {
                status.put("lastNetworkHealthScore", node.getInt("health"));
            }
            reply(panel, cmd, nodeId, 0, "data", status);
            return;
        }
        if (!node.optBoolean("online", true) || node.optBoolean("failed")) {
            // a device that doesn't answer
            reply(panel, cmd, nodeId, channel, "data", new JSONObject().put("errorType", "nodeOutOfRange"));
            return;
        }
        if (node.has("channels") && channelCommand(panel, node, cmd, channel, data)) {
            return;
        }
        nodeCommand(panel, node, cmd, data);
    }

    /**
     * The commands of a node with channels (a multi-channel device): its endpoints and their switches. A
     * switch command sent to the node itself (channel 0) goes to its root device, which is endpoint 1.
     * Returns false for the commands the node answers as any node does.
     */
    private boolean channelCommand(JSONObject panel, JSONObject node, String cmd, int channel, JSONObject data)
            throws Exception {
        int nodeId = node.getInt("nodeId");
        JSONArray channels = node.getJSONArray("channels");
        switch (cmd) {
            case "multichannelNumEndpointsGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("individualEndPoints", channels.length())
                        .put("aggregatedEndPoints", 0).put("identical", false).put("dynamic", false));
                return true;
            case "multichannelCapsGet": {
                JSONObject endPoint = endPoint(node, data.optInt("endPoint"));
                if (endPoint == null) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    return true;
                }
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("endPoint", endPoint.getInt("endPoint"))
                        .put("genericDeviceClass", endPoint.optString("genericType"))
                        .put("specificDeviceClass", endPoint.optString("specificType"))
                        .put("commandClass", endPoint.optJSONArray("commandClasses")));
                return true;
            }
            case "basicGet":
            case "switchBinaryGet":
            case "switchBinaryGetState":
            case "switchMultilevelGet":
            case "switchMultilevelGetState":
            case "basicSet":
            case "switchBinarySet":
            case "switchMultilevelSet": {
                JSONObject endPoint = endPoint(node, Math.max(channel, 1));
                if (endPoint == null) {
                    return false;
                }
                if (cmd.endsWith("Set")) {
                    String value = data.optString("value", "off");
                    int level = value.equals("on") || value.equals("255") ? 99 : value.equals("off") ? 0
                            : Math.min(Math.max(Integer.parseInt(value), 0), 99);
                    if (!String.valueOf(endPoint.optJSONArray("commandClasses")).contains("switchMultilevel")) {
                        level = level > 0 ? 99 : 0;
                    }
                    endPoint.put("level", level).put("on", level > 0);
                }
                reply(panel, cmd, nodeId, channel, channel > 0 ? "dataMultichannel" : "data", switchValue(cmd, endPoint));
                return true;
            }
            default:
                return false;
        }
    }

    private static JSONObject endPoint(JSONObject node, int endPoint) throws JSONException {
        JSONArray channels = node.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).optInt("endPoint") == endPoint) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /** An optimize renews the routes of a node (nodeId) or of every node (-1): their health is full again. */
    private static void optimize(JSONObject panel, int nodeId) throws JSONException {
        JSONArray nodes = nodes(panel);
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.has("health") && (nodeId == -1 || node.getInt("nodeId") == nodeId)) {
                node.put("health", 10);
            }
        }
    }

    /**
     * Moves the running add, remove or replace on once the device's button has been pressed (the device
     * is in zwaveInclusions / its id in zwaveExclusions). Learning waits for another controller, which
     * never comes here: it ends by a cancel.
     */
    private void proceed(JSONObject panel) throws JSONException {
        JSONObject operation = panel.optJSONObject("zwaveOperation");
        if (operation == null) {
            return;
        }
        String cmd = operation.getString("cmd");
        JSONArray inclusions = panel.optJSONArray("zwaveInclusions");
        JSONArray exclusions = panel.optJSONArray("zwaveExclusions");
        if ((cmd.equals("addDevice") || cmd.equals("replaceFailedNode")) && inclusions != null
                && inclusions.length() > 0) {
            JSONObject device = (JSONObject) inclusions.remove(0);
            int nodeId = operation.getInt("nodeId");
            if (cmd.equals("addDevice")) {
                nodeId = 2;
                JSONArray nodes = nodes(panel);
                for (int i = 0; i < nodes.length(); i++) {
                    nodeId = Math.max(nodeId, nodes.getJSONObject(i).getInt("nodeId") + 1);
                }
            } else {
                removeNode(panel, nodeId);
            }
            device.put("nodeId", nodeId);
            nodes(panel).put(device);
            panel.remove("zwaveOperation");
            reply(panel, cmd, 1, 0, "inProgress", null);
            reply(panel, cmd, nodeId, 0, "complete", new JSONObject()
                    .put("basicDeviceType", device.optString("basicType"))
                    .put("genericDeviceType", device.optString("genericType"))
                    .put("specificDeviceType", device.optString("specificType"))
                    .put("supportedCommandClasses", device.optJSONArray("commandClasses")));
        } else if (cmd.equals("removeDevice") && exclusions != null && exclusions.length() > 0) {
            int nodeId = exclusions.getInt(0);
            exclusions.remove(0);
            removeNode(panel, nodeId);
            panel.remove("zwaveOperation");
            reply(panel, cmd, 1, 0, "inProgress", null);
            reply(panel, cmd, nodeId, 0, "complete", null);
        }
    }

    private void nodeCommand(JSONObject panel, JSONObject node, String cmd, JSONObject data) throws Exception {
        int nodeId = node.getInt("nodeId");
        switch (cmd) {
            case "getProtocolInfo":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("basicDeviceType", node.optString("basicType"))
                        .put("genericDeviceType", node.optString("genericType"))
                        .put("specificDeviceType", node.optString("specificType")));
                break;
            case "getNodeCmdClasses":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("supportedCommandClasses",
                        node.optJSONArray("commandClasses") == null ? new JSONArray() : node.getJSONArray("commandClasses")));
                break;
            case "batteryGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("batteryLevel", node.optInt("battery", 100)));
                break;
            case "basicGet":
            case "switchBinaryGet":
            case "switchMultilevelGet":
                reply(panel, cmd, nodeId, 0, "data", switchValue(cmd, node));
                break;
            case "basicSet":
            case "switchBinarySet":
            case "switchMultilevelSet": {
                String value = data.optString("value", "off");
                int level;
                if (value.equals("on")) {
                    level = 99;
                } else if (value.equals("off")) {
                    level = 0;
                } else {
                    level = Integer.parseInt(value);
                    // 255 turns a dimmer on at its last level
                    level = level == 255 ? Math.max(node.optInt("lastLevel", 99), 1) : Math.min(Math.max(level, 0), 99);
                }
                if (!String.valueOf(node.optJSONArray("commandClasses")).contains("switchMultilevel")) {
                    level = level > 0 ? 99 : 0;
                }
                if (level > 0) {
                    node.put("lastLevel", level);
                }
                node.put("level", level).put("on", level > 0);
                reply(panel, cmd, nodeId, 0, "data", switchValue(cmd, node));
                break;
            }
            case "doorLockGet":
                reply(panel, cmd, nodeId, 0, "data", lockReport(node));
                break;
            case "doorLockSet": {
                String mode = data.optString("doorLockMode");
                if (!mode.equals("secured") && !mode.equals("unsecured")) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                node.put("lockMode", mode);
                log(node, mode.equals("secured") ? "rfLockOperation" : "rfUnlockOperation", 0);
                reply(panel, cmd, nodeId, 0, "data", lockReport(node));
                break;
            }
            case "doorLockUserCodeGet":
                reply(panel, cmd, nodeId, 0, "data", userCode(node, data.optInt("userIdentifier")));
                break;
            case "doorLockUserCodeSet":
                setUserCode(panel, node, cmd, data);
                break;
            case "garageDoorGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("state", node.optString("barrierState", "closed")));
                break;
            case "garageDoorSet": {
                String state = data.optString("state");
                if (!state.equals("open") && !state.equals("closed")) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                node.put("barrierState", state);
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("state", state));
                break;
            }
            case "thermostatModeGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("mode", node.optString("mode", "off")));
                break;
            case "thermostatModeSet": {
                String mode = data.optString("mode");
                if (!map(node.optJSONArray("supportedModes")).has(mode)) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                node.put("mode", mode);
                operate(node);
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("mode", mode));
                reply(panel, "thermostatStateGet", nodeId, 0, "data",
                        new JSONObject().put("operatingState", node.optString("operatingState", "idle")));
                break;
            }
            case "thermostatModeSupportedGet":
                reply(panel, cmd, nodeId, 0, "data", map(node.optJSONArray("supportedModes")));
                break;
            case "thermostatFanModeGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("fanMode", node.optString("fanMode", "autoLow"))
                        .put("off", false));
                break;
            case "thermostatFanModeSet": {
                String fanMode = data.optString("fanMode");
                if (!map(node.optJSONArray("supportedFanModes")).has(fanMode)) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                node.put("fanMode", fanMode);
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("fanMode", fanMode).put("off", false));
                break;
            }
            case "thermostatFanSupportedGet":
                reply(panel, cmd, nodeId, 0, "data", map(node.optJSONArray("supportedFanModes")));
                break;
            case "thermostatFanStateGet":
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("fanState", node.optString("fanState", "idle")));
                break;
            case "thermostatStateGet":
                reply(panel, cmd, nodeId, 0, "data",
                        new JSONObject().put("operatingState", node.optString("operatingState", "idle")));
                break;
            case "thermostatSetpointSupportedGet": {
                JSONObject setpoints = node.optJSONObject("setpoints");
                JSONObject supported = new JSONObject();
                for (Iterator<String> keys = setpoints == null ? null : setpoints.keys(); keys != null && keys.hasNext(); ) {
                    supported.put(keys.next(), true);
                }
                reply(panel, cmd, nodeId, 0, "data", supported);
                break;
            }
            case "thermostatSetpointGet":
                reply(panel, cmd, nodeId, 0, "data", setpoint(node, data.optString("setpointType")));
                break;
            case "thermostatSetpointSet": {
                String type = data.optString("setpointType");
                JSONObject setpoints = node.optJSONObject("setpoints");
                if (setpoints == null || !setpoints.has(type) || !data.has("value")) {
                    reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                setpoints.put(type, new JSONObject().put("value", data.getDouble("value"))
                        .put("scale", data.optString("scale", "celsius")));
                operate(node);
                reply(panel, cmd, nodeId, 0, "data", setpoint(node, type));
                break;
            }
            case "temperatureGet":
                reply(panel, cmd, nodeId, 0, "data", sensor(node, "temperature"));
                break;
            case "sensorMultilevelSupportedGet": {
                JSONObject supported = new JSONObject();
                supported.put("temperature", node.has("temperature"));
                supported.put("humidity", node.has("humidity"));
                reply(panel, cmd, nodeId, 0, "data", supported);
                break;
            }
            case "sensorMultilevelSupportedScaleGet": {
                String type = data.optString("sensorType");
                JSONObject scales = new JSONObject().put("sensorType", type);
                if (type.equals("temperature")) {
                    scales.put("celsius", true).put("fahrenheit", true);
                } else {
                    scales.put("percentage", true);
                }
                reply(panel, cmd, nodeId, 0, "data", scales);
                break;
            }
            case "generalGetValue":
                generalGet(panel, node, data.optString("command"), data.optJSONObject("data"));
                break;
            case "generalSetValue":
                generalSet(panel, node, data.optString("command"), data.optJSONObject("data"));
                break;
            default:
                // a command the device doesn't know
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "commandNotSupported"));
                break;
        }
    }

    private static JSONObject switchValue(String cmd, JSONObject node) throws JSONException {
        int level = level(node);
        if (cmd.startsWith("switchBinary")) {
            return new JSONObject().put("currentValue", level > 0 ? "on" : "off");
        }
        return new JSONObject().put("currentValue", String.valueOf(level));
    }

    private static JSONObject lockReport(JSONObject node) throws JSONException {
        return new JSONObject().put("currentDoorLockMode", node.optString("lockMode", "secured"));
    }

    private static JSONObject setpoint(JSONObject node, String type) throws JSONException {
        JSONObject setpoints = node.optJSONObject("setpoints");
        JSONObject setpoint = setpoints == null ? null : setpoints.optJSONObject(type);
        if (setpoint == null) {
            return new JSONObject().put("errorType", "invalidParameter");
        }
        return new JSONObject().put("setpointType", type).put("value", setpoint.getDouble("value"))
                .put("scale", setpoint.optString("scale", "celsius"));
    }

    private static JSONObject sensor(JSONObject node, String type) throws JSONException {
        if (type.equals("humidity")) {
            return new JSONObject().put("sensorType", "humidity").put("sensorValue", node.optDouble("humidity", 0))
                    .put("scale", "percentage");
        }
        JSONObject temperature = node.optJSONObject("temperature");
        if (temperature == null) {
            return new JSONObject().put("errorType", "invalidParameter");
        }
        return new JSONObject().put("sensorType", "temperature").put("sensorValue", temperature.getDouble("value"))
                .put("scale", temperature.optString("scale", "celsius"));
    }

    /** A thermostat heats or cools while the room is on the other side of the mode's setpoint. */
    private static void operate(JSONObject node) throws JSONException {
        String mode = node.optString("mode", "off");
        JSONObject setpoints = node.optJSONObject("setpoints");
        JSONObject temperature = node.optJSONObject("temperature");
        String state = "idle";
        if (setpoints != null && temperature != null) {
            double room = celsius(temperature);
            JSONObject heating = setpoints.optJSONObject("heating1");
            JSONObject cooling = setpoints.optJSONObject("cooling1");
            boolean heat = (mode.equals("heat") || mode.equals("auto")) && heating != null && room < celsius(heating);
            boolean cool = (mode.equals("cool") || mode.equals("auto")) && cooling != null && room > celsius(cooling);
            state = heat ? "heating" : cool ? "cooling" : "idle";
        }
        node.put("operatingState", state).put("fanState", state.equals("idle") ? "idle" : "running");
    }

    private static double celsius(JSONObject temperature) throws JSONException {
        double value = temperature.getDouble("value");
        return temperature.optString("scale", "celsius").equals("fahrenheit") ? (value - 32) / 1.8 : value;
    }

    private static JSONObject userCode(JSONObject node, int userIdentifier) throws JSONException {
        JSONArray codes = node.optJSONArray("userCodes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            if (code.optInt("userIdentifier") == userIdentifier) {
                return new JSONObject().put("userIdentifier", userIdentifier).put("userIdStatus", "occupied")
                        .put("userCode", code.optString("userCode"));
            }
        }
        return new JSONObject().put("userIdentifier", userIdentifier).put("userIdStatus", "availableNotSet");
    }

    private void setUserCode(JSONObject panel, JSONObject node, String cmd, JSONObject data) throws JSONException {
        int nodeId = node.getInt("nodeId");
        int userIdentifier = data.optInt("userIdentifier", -1);
        String status = data.optString("userIdStatus");
        String code = data.optString("userCode");
        if (userIdentifier < 1 || userIdentifier > node.optInt("maxUsers", 0)
                || (status.equals("occupied") && !code.matches("[0-9]{4,10}"))) {
            reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("errorType", "invalidParameter"));
            return;
        }
        if (!node.has("userCodes")) {
            node.put("userCodes", new JSONArray());
        }
        JSONArray codes = node.getJSONArray("userCodes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject other = codes.getJSONObject(i);
            if (other.optInt("userIdentifier") == userIdentifier) {
                codes.remove(i);
                i--;
            } else if (status.equals("occupied") && other.optString("userCode").equals(code)) {
                // a lock takes a code once: it refuses another slot's copy, reporting that slot unset
                reply(panel, cmd, nodeId, 0, "data", new JSONObject().put("userIdentifier", userIdentifier)
                        .put("userIdStatus", "availableNotSet"));
                return;
            }
        }
        if (status.equals("occupied")) {
            codes.put(new JSONObject().put("userIdentifier", userIdentifier).put("userCode", code));
            log(node, "userCodeAdded", userIdentifier);
        } else {
            log(node, "userCodeDeleted", userIdentifier);
        }
        reply(panel, cmd, nodeId, 0, "data", userCode(node, userIdentifier));
    }

    private static void log(JSONObject node, String eventType, int userIdentifier) throws JSONException {
        if (!node.has("log")) {
            node.put("log", new JSONArray());
        }
        node.getJSONArray("log").put(new JSONObject().put("eventType", eventType).put("userIdentifier", userIdentifier)
                .put("date", Instant.now().toString()));
    }

    private void generalGet(JSONObject panel, JSONObject node, String command, JSONObject args) throws JSONException {
        int nodeId = node.getInt("nodeId");
        if (args == null) {
            args = new JSONObject();
        }
        switch (command) {
            case "powerlevelGet":
                report(panel, nodeId, "powerlevel", "powerlevelReport", new JSONObject().put("powerLevel", "normalPower")
                        .put("timeout", 0));
                break;
            case "versionCommandClassGet": {
                String commandClass = args.optString("requestedCommandClass");
                boolean has = node.optJSONArray("commandClasses") != null
                        && map(node.getJSONArray("commandClasses")).has(commandClass);
                JSONObject versions = node.optJSONObject("versions");
                report(panel, nodeId, "version", "versionCommandClassReport", new JSONObject()
                        .put("requestedCommandClass", commandClass)
                        .put("commandClassVersion", !has ? 0 : versions == null ? 1 : versions.optInt(commandClass, 1)));
                break;
            }
            case "usersNumberGet":
                report(panel, nodeId, "userCode", "usersNumberReport",
                        new JSONObject().put("supportedUsers", node.optInt("maxUsers", 0)));
                break;
            case "doorLockLoggingRecordsSupportedGet": {
                report(panel, nodeId, "doorLockLogging", "doorLockLoggingRecordsSupportedReport",
                        new JSONObject().put("maxRecordsStored", node.getInt("maxRecordsStored")));
                break;
            }
            case "recordGet": {
                // records are numbered from 1 to the capacity in the order logged, wrapping back to 1 past it;
                // record 0 asks for the newest
                JSONArray log = node.optJSONArray("log");
                int max = node.getInt("maxRecordsStored"), count = log == null ? 0 : log.length();
                int newest = (count - 1) % max + 1, number = args.optInt("recordNumber");
                if (number == 0) {
                    number = newest;
                }
                // the latest record logged under that number
                int index = count - 1 - (newest - number + max) % max;
                if (number < 1 || number > max || index < 0) {
                    report(panel, nodeId, "doorLockLogging", "recordReport", new JSONObject().put("recordNumber", number));
                    break;
                }
                JSONObject record = log.getJSONObject(index);
                ZonedDateTime date = Instant.parse(record.getString("date")).atZone(ZoneOffset.UTC);
                report(panel, nodeId, "doorLockLogging", "recordReport", new JSONObject().put("recordNumber", number)
                        .put("eventType", record.getString("eventType"))
                        .put("userIdentifier", record.optInt("userIdentifier"))
                        .put("year", date.getYear()).put("month", date.getMonthValue()).put("day", date.getDayOfMonth())
                        .put("hourLocalTime", date.getHour()).put("minuteLocalTime", date.getMinute())
                        .put("secondLocalTime", date.getSecond()));
                break;
            }
            case "switchColorSupportedGet": {
                JSONObject supported = new JSONObject();
                JSONObject color = node.optJSONObject("color");
                for (String component : COLOR_COMPONENTS) {
                    supported.put(component, color != null && color.has(component));
                }
                report(panel, nodeId, "switchColor", "switchColorSupportedReport", supported);
                break;
            }
            case "switchColorGet": {
                JSONObject color = node.optJSONObject("color");
                String component = args.optString("colorComponentId");
                if (color == null || !color.has(component)) {
                    report(panel, nodeId, "switchColor", "switchColorReport", new JSONObject().put("errorType", "invalidParameter"));
                    break;
                }
                report(panel, nodeId, "switchColor", "switchColorReport", new JSONObject()
                        .put("colorComponentId", component).put("currentValue", color.getInt(component)));
                break;
            }
            case "sensorMultilevelGet": {
                String type = args.optString("sensorType", "temperature");
                report(panel, nodeId, "sensorMultilevel", "sensorMultilevelReport", sensor(node, type));
                break;
            }
            case "sensorBinaryGet":
                report(panel, nodeId, "sensorBinary", "sensorBinaryReport", new JSONObject()
                        .put("sensorType", args.optString("sensorType", "general")).put("sensorValue", node.optBoolean("on")));
                break;
            case "timeOffsetGet":
                report(panel, nodeId, "time", "timeOffsetReport", new JSONObject().put("hourTzo", node.optInt("hourTzo"))
                        .put("minuteTzo", node.optInt("minuteTzo")));
                break;
            case "timeParametersGet": {
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                report(panel, nodeId, "timeParameters", "timeParametersReport", new JSONObject().put("year", now.getYear())
                        .put("month", now.getMonthValue()).put("day", now.getDayOfMonth()).put("hourUtc", now.getHour())
                        .put("minuteUtc", now.getMinute()).put("secondUtc", now.getSecond()));
                break;
            }
            default:
                reply(panel, "generalGetValue", nodeId, 0, "data", new JSONObject().put("errorType", "commandNotSupported"));
                break;
        }
    }

    private void generalSet(JSONObject panel, JSONObject node, String command, JSONObject args) throws JSONException {
        int nodeId = node.getInt("nodeId");
        if (args == null) {
            args = new JSONObject();
        }
        switch (command) {
            case "switchColorSet": {
                // {"colorComponent":[{"red":n}, …], "duration":{…}}
                JSONObject color = node.optJSONObject("color");
                JSONArray components = args.optJSONArray("colorComponent");
                if (color == null || components == null) {
                    reply(panel, "generalSetValue", nodeId, 0, "failed", new JSONObject().put("errorType", "invalidParameter"));
                    return;
                }
                for (int i = 0; i < components.length(); i++) {
                    JSONObject component = components.getJSONObject(i);
                    for (Iterator<String> keys = component.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        if (color.has(name)) {
                            color.put(name, Math.min(Math.max(component.getInt(name), 0), 255));
                        }
                    }
                }
                reply(panel, "generalSetValue", nodeId, 0, "complete", null);
                for (String name : COLOR_COMPONENTS) {
                    if (color.has(name)) {
                        report(panel, nodeId, "switchColor", "switchColorReport", new JSONObject()
                                .put("colorComponentId", name).put("currentValue", color.getInt(name)));
                    }
                }
                break;
            }
            case "timeOffsetSet":
                node.put("hourTzo", args.optInt("offsetMinutes") / 60).put("minuteTzo", Math.abs(args.optInt("offsetMinutes")) % 60);
                reply(panel, "generalSetValue", nodeId, 0, "complete", null);
                break;
            case "timeParametersSet":
                // The date and time sent here are ignored: nothing is stored, and
                // timeParametersGet always reports the server's current UTC clock. A Z-Wave device
                // that supports Time Parameters instead sets its own clock from this command and
                // reports that clock afterwards.
                reply(panel, "generalSetValue", nodeId, 0, "complete", null);
                break;
            default:
                reply(panel, "generalSetValue", nodeId, 0, "failed", new JSONObject().put("errorType", "commandNotSupported"));
                break;
        }
    }
    //endregion

    //region The stand-in's own controls (tests, the start command)
    /**
     * A device's button is pressed to include it: it waits in the panel's zwaveInclusions, and a running
     * add (or replace of a failed node) takes it in.
     */
    public static void pressIncludeButton(CloudServer server, String deviceId, JSONObject device) throws Exception {
        ZWaveNodes nodes = new ZWaveNodes(server);
        synchronized (server.state()) {
            JSONObject panel = nodes.panel(deviceId);
            if (!panel.has("zwaveInclusions")) {
                panel.put("zwaveInclusions", new JSONArray());
            }
            panel.getJSONArray("zwaveInclusions").put(device);
            nodes.proceed(panel);
        }
    }

    /** A node's button is pressed to exclude it: a running remove takes it out of the network. */
    public static void pressExcludeButton(CloudServer server, String deviceId, int nodeId) throws Exception {
        ZWaveNodes nodes = new ZWaveNodes(server);
        synchronized (server.state()) {
            JSONObject panel = nodes.panel(deviceId);
            if (!panel.has("zwaveExclusions")) {
                panel.put("zwaveExclusions", new JSONArray());
            }
            panel.getJSONArray("zwaveExclusions").put(nodeId);
            nodes.proceed(panel);
        }
    }
    //endregion
}
