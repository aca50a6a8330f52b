/*
 * Part of the cloud stand-in (see CloudServer): the keypads of the legacy panels behind the cloud
 * (DSC, Honeywell, Networx, USIG dialer capture, Concord, BAT fire). It stands in for those panels
 * and their keypad bus, which can't be had here. Each panel is a small model kept in the state under
 * "legacyPanels" (seeded from seed.json): keypad kind, access code, arming state, chime, zones with
 * bypass, the digits typed so far and the panel's event log. The key presses of the device.keypad
 * channel (network.remote.commands.KeypadRequest) change the model, and the panel answers with the
 * device.keypad event KeypadResponse reads (the two LCD lines and the lit LEDs). As the cloud does, a
 * client that newly subscribes to a panel's keypad gets its current display at once. The panel's
 * event log is served through the event log route of HelixPanel. A BAT fire panel also answers
 * on the Helix channel with its panel definition (the kind of keypad it has).
 */
package standin.cloud;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyKeypads {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    private final CloudServer mServer;
    /** The keypad subscriptions (consumer tags) already given the display. */
    private final Set<String> mGreeted = new HashSet<>();
    /** The display each panel last sent, by device id. */
    private final Map<String, String> mShown = new HashMap<>();

    private LegacyKeypads(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        LegacyKeypads keypads = new LegacyKeypads(server);
        server.onCommand("device.keypad", keypads::command);
        server.onCommand("device.helix", keypads::definition);
        Thread watcher = new Thread(keypads::watchSubscriptions, "cloud-standin-keypads");
        watcher.setDaemon(true);
        watcher.start();
    }

    //region Model
    private static JSONObject panel(CloudServer server, String deviceId) {
        JSONArray panels = server.state().optJSONArray("legacyPanels");
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject panel = panels.optJSONObject(i);
            if (panel != null && panel.optString("deviceId").equals(deviceId)) {
                return panel;
            }
        }
        return null;
    }

    /** Whether the device is a legacy panel of this area. */
    static boolean isLegacy(CloudServer server, String deviceId) {
        return panel(server, deviceId) != null;
    }

    /** The legacy panel of the request's system, which the token's user must have access to. */
    static JSONObject panelOf(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        AccountApi.visibleDevice(server, request);
        JSONObject panel = panel(server, request.param("id"));
        if (panel == null) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return panel;
    }

    private static boolean armed(JSONObject panel) {
        return !"disarm".equals(panel.optString("arming", "disarm"));
    }

    private static JSONObject zone(JSONObject panel, int number) {
        JSONArray zones = panel.optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            if (zones.optJSONObject(i).optInt("number") == number) {
                return zones.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean anyBypassed(JSONObject panel) {
        JSONArray zones = panel.optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            if (zones.optJSONObject(i).optBoolean("bypassed")) {
                return true;
            }
        }
        return false;
    }

    /** Arms ("away", "stay") or disarms ("disarm") and logs it. */
    private void setArming(JSONObject panel, String arming) throws JSONException {
        if (arming.equals(panel.optString("arming", "disarm"))) {
            return;
        }
        panel.put("arming", arming);
        if (arming.equals("disarm")) {
            log(panel, "401", "Disarmed");
        } else if (arming.equals("stay")) {
            log(panel, "441", "Armed stay");
        } else {
            log(panel, "402", "Armed away");
        }
    }

    private static void log(JSONObject panel, String code, String description) throws JSONException {
        JSONArray log = panel.optJSONArray("events");
        if (log == null) {
            log = new JSONArray();
            panel.put("events", log);
        }
        log.put(new JSONObject()
                .put("id", panel.getString("deviceId") + "-" + (log.length() + 1))
                .put("dateEntered", DATE.format(Instant.now()))
                .put("signalEventCode", code)
                .put("signalEventDescription", description)
                .put("signalPartition", "1")
                .put("signalUserZoneType", "user")
                .put("signalUserZone", 1)
                .put("signalUserZoneAlias", "Keypad"));
    }
    //endregion

    //region Keys
    private void command(CloudServer.Command command) throws Exception {
        if (!"keyPress".equals(command.mCmd) || !(command.mPayload instanceof JSONObject)) {
            return;
        }
        synchronized (mServer.state()) {
            JSONObject panel = panel(mServer, command.mDeviceId);
            if (panel == null) {
                return;
            }
            JSONArray keys = ((JSONObject) command.mPayload).optJSONArray("keys");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                press(panel, keys.optString(i));
            }
            pushDisplay(panel, false);
        }
    }

    /**
     * A BAT fire panel also reports on the Helix channel: asked for its panel definition (getMfd), it
     * answers with the one it keeps, whose panelId names the kind of keypad it has.
     */
    private void definition(CloudServer.Command command) throws Exception {
        if (!"getMfd".equals(command.mCmd) || !(command.mPayload instanceof JSONArray)) {
            return;
        }
        synchronized (mServer.state()) {
            JSONObject panel = panel(mServer, command.mDeviceId);
            JSONArray list = (JSONArray) command.mPayload;
            for (int i = 0; panel != null && panel.has("definition") && i < list.length(); i++) {
                JSONObject request = list.optJSONObject(i);
                if (request != null && "panelDefinition".equals(request.optString("name"))) {
                    JSONArray payload = new JSONArray().put(new JSONObject().put("name", "panelDefinition")
                            .put("value", panel.getJSONObject("definition")));
                    mServer.push(command.mDeviceId, "device.helix", new JSONObject().put("deviceId", command.mDeviceId)
                            .put("data", new JSONObject().put("cmdrsp", "sendMfd").put("payload", payload)));
                }
            }
        }
    }

    /** One key on the panel's keypad, as its kind of keypad takes it. */
    private void press(JSONObject panel, String key) throws JSONException {
        String entry = panel.optString("entry");
        String code = panel.optString("code");
        String kind = panel.optString("keypad");
        boolean digit = key.length() == 1 && Character.isDigit(key.charAt(0));
        // a new key press ends the "invalid code" message
        panel.put("message", "");

        if (kind.equals("usig")) {
            if (key.equals("toggle")) {
                setArming(panel, armed(panel) ? "disarm" : "away");
            }
            return;
        }
        if (!digit) {
            panel.put("entry", "");
            switch (key) {
                case "stay":
                    if (!armed(panel)) {
                        setArming(panel, "stay");
                    }
                    panel.put("mode", "");
                    break;
                case "exit":
                    // quick arming: the user leaves, the panel arms away
                    if (!armed(panel)) {
                        setArming(panel, "away");
                    }
                    panel.put("mode", "");
                    break;
                case "chime":
                    panel.put("chime", !panel.optBoolean("chime"));
                    break;
                case "bypass":
                    panel.put("mode", "bypass");
                    break;
                case "up":
                case "down":
                    JSONArray zones = panel.optJSONArray("zones");
                    int count = zones == null ? 0 : zones.length();
                    if (count > 0) {
                        int at = panel.optInt("scroll", -1) + (key.equals("up") ? -1 : 1);
                        panel.put("scroll", (at % count + count) % count);
                    }
                    break;
                default:
                    // *, # and cancel ("disarm" key) end an entry and leave a mode
                    panel.put("mode", "");
                    break;
            }
            return;
        }

        entry += key;
        if ("bypass".equals(panel.optString("mode"))) {
            // two digits: the zone to bypass or unbypass
            if (entry.length() == 2) {
                JSONObject zone = zone(panel, Integer.parseInt(entry));
                if (zone != null && !armed(panel)) {
                    zone.put("bypassed", !zone.optBoolean("bypassed"));
                }
                panel.put("mode", "");
                entry = "";
            }
            panel.put("entry", entry);
            return;
        }

        switch (kind) {
            case "honeywell":
                // the code, then the function: 1 off, 2 away, 3 stay
                if (entry.length() == code.length() + 1) {
                    String function = entry.substring(code.length());
                    if (!entry.startsWith(code)) {
                        panel.put("message", "invalid");
                    } else if (function.equals("1")) {
                        setArming(panel, "disarm");
                    } else if (function.equals("2")) {
                        setArming(panel, "away");
                    } else if (function.equals("3")) {
                        setArming(panel, "stay");
                    }
                    entry = "";
                }
                break;
            case "concord":
                // the level first (1 off, 2 stay, 3 away), then the code
                if (entry.length() == 1 && !"123".contains(entry)) {
                    entry = "";
                } else if (entry.length() == code.length() + 1) {
                    if (!entry.substring(1).equals(code)) {
                        panel.put("message", "invalid");
                    } else {
                        setArming(panel, entry.charAt(0) == '1' ? "disarm" : entry.charAt(0) == '2' ? "stay" : "away");
                    }
                    entry = "";
                }
                break;
            default:
                // DSC and Networx: the code disarms an armed panel and arms a disarmed one away
                if (entry.length() == code.length()) {
                    if (!entry.equals(code)) {
                        panel.put("message", "invalid");
                    } else {
                        setArming(panel, armed(panel) ? "disarm" : "away");
                    }
                    entry = "";
                }
                break;
        }
        panel.put("entry", entry);
    }
    //endregion

    //region Display
    /** The two LCD lines of the panel's keypad as they read now. */
    private static String[] lines(JSONObject panel) {
        String kind = panel.optString("keypad");
        String arming = panel.optString("arming", "disarm");
        boolean invalid = "invalid".equals(panel.optString("message"));
        String[] lines;
        switch (kind) {
            case "honeywell":
                lines = arming.equals("away") ? new String[] { "ARMED ***AWAY***", "You may exit now" }
                        : arming.equals("stay") ? new String[] { "ARMED ***STAY***", "" }
                        : new String[] { "DISARMED", "Ready to Arm" };
                break;
            case "concord":
                lines = arming.equals("away") ? new String[] { "ARMED TO LEVEL 3", "AWAY" }
                        : arming.equals("stay") ? new String[] { "ARMED TO LEVEL 2", "STAY" }
                        : new String[] { "SYSTEM DISARMED", "READY TO ARM" };
                break;
            case "usig":
                lines = arming.equals("disarm") ? new String[] { "Disarmed", "" } : new String[] { "Armed", "" };
                break;
            case "batFire":
                lines = new String[] { "System Normal", "" };
                break;
            case "networx":
                lines = arming.equals("away") ? new String[] { "System Armed", "Away" }
                        : arming.equals("stay") ? new String[] { "System Armed", "Stay" }
                        : new String[] { "System Ready", "" };
                JSONObject zone = panel.optJSONArray("zones") == null ? null
                        : panel.optJSONArray("zones").optJSONObject(panel.optInt("scroll", -1));
                if (zone != null) {
                    lines[1] = String.format(Locale.US, "Zone %02d %s%s", zone.optInt("number"),
                            zone.optString("name"), zone.optBoolean("bypassed") ? " Bypassed" : "");
                }
                if ("bypass".equals(panel.optString("mode"))) {
                    lines[1] = "Enter Zone to Bypass";
                }
                break;
            default:
                lines = arming.equals("away") ? new String[] { "System Armed", "Away Mode" }
                        : arming.equals("stay") ? new String[] { "System Armed", "Stay Mode" }
                        : new String[] { "System is Ready", "Ready to Arm" };
                break;
        }
        if (invalid) {
            lines[1] = "Invalid Code";
        }
        return lines;
    }

    /** The lit LEDs of the keypad. */
    private static JSONArray lights(JSONObject panel) {
        JSONArray lights = new JSONArray();
        String kind = panel.optString("keypad");
        String arming = panel.optString("arming", "disarm");
        lights.put("power");
        if (kind.equals("batFire")) {
            return lights;
        }
        lights.put(arming.equals("disarm") ? "ready" : "armed");
        if (arming.equals("stay")) {
            lights.put("stay");
        }
        if (panel.optBoolean("chime")) {
            lights.put("chime");
        }
        if (anyBypassed(panel) || "bypass".equals(panel.optString("mode"))) {
            lights.put("bypass");
        }
        return lights;
    }

    /**
     * Sends the display when it has changed (a keypad bus reports changes only), or always, for a
     * new subscriber.
     */
    private void pushDisplay(JSONObject panel, boolean always) throws JSONException {
        String[] lines = lines(panel);
        JSONObject data = new JSONObject().put("line1", lines[0]).put("line2", lines[1]).put("lights", lights(panel));
        String deviceId = panel.getString("deviceId");
        if (data.toString().equals(mShown.put(deviceId, data.toString())) && !always) {
            return;
        }
        mServer.push(deviceId, "device.keypad", new JSONObject().put("deviceId", deviceId).put("data", data));
    }

    /**
     * Gives each new keypad subscription the panel's display, as the cloud replays a keypad's last
     * message to a new subscriber. The server keeps its sockets to itself, so they are read here
     * through reflection; the watch ends when the server stops.
     */
    private void watchSubscriptions() {
        try {
            Field sessionsField = CloudServer.class.getDeclaredField("mSessions");
            Field stoppedField = CloudServer.class.getDeclaredField("mStopped");
            sessionsField.setAccessible(true);
            stoppedField.setAccessible(true);
            Set<?> sessions = (Set<?>) sessionsField.get(mServer);
            while (!stoppedField.getBoolean(mServer)) {
                for (Object session : sessions) {
                    Map<String, String[]> subscriptions = ((CloudServer.Session) session).mSubscriptions;
                    for (Map.Entry<String, String[]> subscription : subscriptions.entrySet()) {
                        if (!"device.keypad".equals(subscription.getValue()[0]) || !mGreeted.add(subscription.getKey())) {
                            continue;
                        }
                        synchronized (mServer.state()) {
                            JSONObject panel = panel(mServer, subscription.getValue()[1]);
                            if (panel != null) {
                                pushDisplay(panel, true);
                            }
                        }
                    }
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    //endregion
}
