/*
 * Part of the cloud stand-in (see CloudServer): the Helix alarm panels behind the cloud. It stands in
 * for the panel device itself, which can't be had here. Each panel is a small model kept in the state
 * under "helixPanels" (seeded from seed.json): arming level and level names, arming options, panel
 * troubles, zones with type, state, bypass and chime, users with PINs, and the panel's event log. The
 * commands of the device.helix channel (network.remote.commands.HelixRequest) change the model, and the
 * panel answers with the device.helix events HelixResponse reads (sendMfd items, nak with its reasons,
 * virtualKeypadOutput) and with signal events on the "event" channel (EventResponse). The REST routes
 * of the panel (event log, alarm cancel/confirm, sensor enrolment, panel users, time zone lookup) read
 * and write the same model.
 */
package standin.cloud;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelixPanel {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    /** The panel's keys of a zone's options (zoneOptions item). */
    private static final String[] OPTION_KEYS = {"alarmReportDelayEnabled", "alarmType", "bypassAllowed",
            "chimeClose", "chimeOpen", "restoralReportNeeded", "sirenType", "supervisionType"};

    /** Zone device types by the top byte of a sensor's serial number. */
    private static final Object[][] SENSOR_TYPES = {
            {0x00, "DWS"}, {0x01, "Micro"}, {0x02, "PIR"}, {0x03, "Pendant Panic"}, {0x04, "Tilt"},
            {0x05, "Smoke"}, {0x06, "CO"}, {0x07, "Generic"}, {0x09, "Glass Break"}, {0x0A, "Home Disaster"},
            {0x0B, "Temperature"}, {0x0C, "Flood Sensor"}, {0x0D, "Outdoor PIR"}, {0x0E, "Optex 360 PIR"},
            {0x10, "Ei CO"}, {0x11, "40 Indoor PIR"}, {0x12, "Outdoor DWS"}, {0x14, "Heat Sensor"},
            {0x15, "Glass Break LP"}, {0x16, "LongLife DWS"}, {0x17, "MEMS Tilt"}, {0x20, "8 Zone"},
            {0x21, "Repeater"}};

    private final CloudServer mServer;

    private HelixPanel(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        HelixPanel panels = new HelixPanel(server);
        server.onCommand("device.helix", panels::command);
        server.route("GET", "/api/v1/devices/{id}/events", panels::events);
        server.route("POST", "/api/v1/devices/{id}/alarm/cancel", request -> panels.cancelAlarm(request));
        server.route("POST", "/api/v1/devices/{id}/alarm/confirm", request -> panels.confirmAlarm(request));
        server.route("POST", "/api/v1/devices/{id}/zones", panels::enroll);
        server.route("DELETE", "/api/v1/devices/{id}/zones/{zone}", panels::unenroll);
        server.route("GET", "/api/v1/devices/{id}/helix-users", panels::users);
        server.route("GET", "/api/v1/timezones", HelixPanel::timezone);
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

    /** The panel of the request's system, which the token's user must have access to. */
    private JSONObject panelOf(CloudServer.Request request) throws CloudServer.HttpError {
        AccountApi.visibleDevice(mServer, request);
        JSONObject panel = panel(request.param("id"));
        if (panel == null) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return panel;
    }

    private static JSONArray zones(JSONObject panel) throws JSONException {
        if (!panel.has("zones")) {
            panel.put("zones", new JSONArray());
        }
        return panel.getJSONArray("zones");
    }

    private static JSONObject zone(JSONObject panel, int index) throws JSONException {
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).optInt("index", -1) == index) {
                return zones.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject user(JSONObject panel, int number) {
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && user.optInt("number", -1) == number) {
                return user;
            }
        }
        return null;
    }

    private static boolean isActive(JSONObject zone, int level) {
        JSONArray levels = zone.optJSONArray("activeLevels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            if (levels.optInt(i) == level) {
                return true;
            }
        }
        return false;
    }

    /** The panel's level number (1-8) of a level named as the app sends it: "levelN" or the level's name. */
    private static int levelNumber(JSONObject panel, String name) {
        if (name == null) {
            return -1;
        }
        if (name.matches("level[1-8]")) {
            return name.charAt(5) - '0';
        }
        JSONArray names = panel.optJSONArray("armingLevelNames");
        for (int i = 0; names != null && i < names.length(); i++) {
            if (name.equalsIgnoreCase(names.optString(i))) {
                return i + 1;
            }
        }
        return -1;
    }

    /** The allowLevelN permission of a user; level 1 is disarm. */
    private static boolean mayUseLevel(JSONObject user, int level) {
        return user != null && user.optBoolean("allowLevel" + level);
    }

    private static String now() {
        return DATE.format(Instant.now());
    }

    private static Instant instant(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
    //endregion

    //region Panel data items
    private static JSONObject status(JSONObject panel) throws JSONException {
        JSONObject status = new JSONObject(panel.getJSONObject("status").toString());
        boolean open = false;
        boolean bypassed = false;
        boolean alarm = false;
        boolean lowBattery = false;
        boolean tamper = false;
        boolean supervisory = false;
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            open |= zone.optBoolean("open") && !zone.optBoolean("bypassed");
            bypassed |= zone.optBoolean("bypassed");
            alarm |= zone.optBoolean("alarm");
            lowBattery |= zone.optBoolean("lowBatteryTrouble");
            tamper |= zone.optBoolean("tamper");
            supervisory |= zone.optBoolean("supervisoryTrouble");
        }
        status.put("openZones", open);
        status.put("bypassedZones", bypassed);
        status.put("zoneAlarm", alarm);
        status.put("lowBatteryZones", lowBattery);
        status.put("tamperZones", tamper);
        status.put("supervisoryZones", supervisory);
        status.put("troubleZones", lowBattery || tamper || supervisory);
        return status;
    }

    private static JSONObject zoneConfiguration(JSONObject zone) throws JSONException {
        JSONObject value = new JSONObject();
        for (String key : new String[]{"id", "zoneName", "deviceType", "inputIndex", "entryDelayType", "alarmType",
                "bypassAllowed", "chimeOpen", "chimeClose", "supervisionType", "sirenType", "zoneSource", "reportCode",
                "restoralReportNeeded", "alarmReportDelayEnabled", "lowBatteryDetectionEnabled",
                "tamperDetectionEnabled"}) {
            if (zone.has(key)) {
                value.put(key, zone.get(key));
            }
        }
        for (int level = 1; level <= 8; level++) {
            value.put("activeLevel" + (level - 1), isActive(zone, level));
        }
        return value;
    }

    private static JSONObject zoneStatus(JSONObject zone) throws JSONException {
        JSONObject value = new JSONObject();
        for (String key : new String[]{"open", "bypassed", "alarm", "alarmMemory", "protesting", "lowBatteryTrouble",
                "tamper", "supervisoryTrouble", "generalTrouble", "signalLevel"}) {
            value.put(key, zone.opt(key) == null ? Boolean.FALSE : zone.get(key));
        }
        return value;
    }

    private static JSONObject zoneOptions(JSONObject zone) throws JSONException {
        JSONObject value = new JSONObject();
        for (String key : OPTION_KEYS) {
            if (zone.has(key)) {
                value.put(key, zone.get(key));
            }
        }
        return value;
    }

    private static JSONObject userConfiguration(JSONObject user) throws JSONException {
        JSONObject value = new JSONObject()
                .put("userName", user.optString("userName"))
                .put("displayName", user.optString("displayName"))
                .put("disarm", user.optBoolean("allowLevel1"))
                .put("stay", user.optBoolean("allowLevel2"))
                .put("night", user.optBoolean("allowLevel3"))
                .put("away", user.optBoolean("allowLevel4"))
                .put("bypassZones", user.optBoolean("authBypassZones"))
                .put("master", user.optBoolean("authMaster"))
                .put("userPassword", user.optString("password"));
        JSONArray pin = new JSONArray();
        for (char c : user.optString("pin").toCharArray()) {
            pin.put(String.valueOf(c));
        }
        return value.put("userPin", pin);
    }

    private static JSONObject item(String name, Object value) throws JSONException {
        return new JSONObject().put("name", name).put("value", value);
    }

    /** An indexed item: {"name", "items":[{"index","value"}]}. */
    private static JSONObject items(String name, int[] indexes, Object[] values) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < indexes.length; i++) {
            items.put(new JSONObject().put("index", indexes[i]).put("value", values[i]));
        }
        return new JSONObject().put("name", name).put("items", items);
    }

    private static JSONObject zoneItem(String name, JSONObject zone) throws JSONException {
        JSONObject value;
        if (name.equals("zoneConfiguration")) {
            value = zoneConfiguration(zone);
        } else if (name.equals("zoneStatus")) {
            value = zoneStatus(zone);
        } else {
            value = zoneOptions(zone);
        }
        return items(name, new int[]{zone.getInt("index")}, new Object[]{value});
    }

    static JSONObject highestUsedIndexes(JSONObject panel) throws JSONException {
        int zoneCount = 0;
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            zoneCount = Math.max(zoneCount, zones.getJSONObject(i).getInt("index") + 1);
        }
        int userCount = 0;
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            userCount = Math.max(userCount, users.getJSONObject(i).getInt("number") + 1);
        }
        return HelixScenes.indexes(panel, new JSONObject().put("zoneIndex", zoneCount).put("userIndex", userCount).put("fobIndex", 0)
                .put("mobileDeviceIndex", 0).put("localSceneIndex", 0).put("localSceneActionIndex", 0)
                .put("localSceneTriggerIndex", 0).put("pinpadIndex", 0).put("pingerIndex", 0)
                .put("wirelessSirenIndex", 0).put("zwaveNameIndex", 0));
    }

    /** One data item as getMfd reads it, or null for an item this panel doesn't keep. */
    private static JSONObject read(JSONObject panel, String name, int start, int end) throws JSONException {
        switch (name) {
            case "panelStatus":
                return item(name, status(panel));
            case "panelDefinition":
                return item(name, panel.getJSONObject("definition"));
            case "gatewayVersions":
                return item(name, panel.getJSONObject("versions"));
            case "expansionSlot3ModuleInfo":
                return item(name, new JSONObject().put("deviceType", panel.optString("expansionSlot3", "none")));
            case "timeOptions":
                return item(name, panel.getJSONObject("timeOptions"));
            case "locationCoordinates":
                return item(name, panel.getJSONObject("location"));
            case "duressPin":
                return item(name, new JSONObject().put("keypadKeyCodes", new JSONArray()));
            case "highestUsedIndexes":
                return item(name, highestUsedIndexes(panel));
            case "armingLevelName":
            case "armingOptionsSupportedByArmingLevel": {
                JSONArray source = panel.getJSONArray(name.equals("armingLevelName") ? "armingLevelNames" : "armingOptions");
                int last = name.equals("armingLevelName") ? Math.min(end, source.length() - 1) : source.length() - 1;
                int first = name.equals("armingLevelName") ? start : 0;
                List<Integer> indexes = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (int i = first; i <= last; i++) {
                    indexes.add(i);
                    values.add(source.get(i));
                }
                return items(name, indexes.stream().mapToInt(Integer::intValue).toArray(), values.toArray());
            }
            case "zoneConfiguration":
            case "zoneStatus":
            case "zoneOptions": {
                List<Integer> indexes = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (int i = start; i <= end; i++) {
                    JSONObject zone = zone(panel, i);
                    indexes.add(i);
                    if (zone == null) {
                        // an empty slot
                        values.add(name.equals("zoneConfiguration") ? new JSONObject().put("id", 0) : new JSONObject());
                    } else {
                        values.add(zoneItem(name, zone).getJSONArray("items").getJSONObject(0).get("value"));
                    }
                }
                return items(name, indexes.stream().mapToInt(Integer::intValue).toArray(), values.toArray());
            }
            case "userConfigurationAll": {
                List<Integer> indexes = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (int i = start; i <= end; i++) {
                    JSONObject user = user(panel, i);
                    if (user != null) {
                        indexes.add(i);
                        values.add(userConfiguration(user));
                    }
                }
                return items(name, indexes.stream().mapToInt(Integer::intValue).toArray(), values.toArray());
            }
            default:
                return null;
        }
    }
    //endregion

    //region Pushes
    private void sendMfd(String deviceId, JSONObject... payload) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : payload) {
            if (item != null) {
                items.put(item);
            }
        }
        if (items.length() > 0) {
            helix(deviceId, "sendMfd", items);
        }
    }

    private void nak(String deviceId, String reason) throws JSONException {
        JSONArray reasons = new JSONArray().put(new JSONObject().put("reason", reason));
        helix(deviceId, "nak", new JSONObject().put("nakReasons", reasons));
    }

    private void helix(String deviceId, String cmdrsp, Object payload) throws JSONException {
        JSONObject data = new JSONObject().put("cmdrsp", cmdrsp).put("payload", payload);
        mServer.push(deviceId, "device.helix", new JSONObject().put("deviceId", deviceId).put("data", data));
    }

    /**
     * Records a signal event in the panel's log and sends it on the event channel. userOrZone is a
     * user or zone of the panel, null for the panel itself.
     */
    private void signal(JSONObject panel, int code, String description, String type, JSONObject userOrZone)
            throws JSONException {
        String deviceId = panel.getString("deviceId");
        String date = now();
        JSONArray log = panel.optJSONArray("events");
        if (log == null) {
            log = new JSONArray();
            panel.put("events", log);
        }
        JSONObject event = new JSONObject()
                .put("id", deviceId + "-" + (log.length() + 1))
                .put("dateEntered", date)
                .put("signalEventCode", String.valueOf(code))
                .put("signalEventDescription", description)
                .put("signalPartition", "1")
                .put("signalUserZoneType", type == null ? JSONObject.NULL : type)
                .put("signalUserZone", userOrZone == null ? 0
                        : userOrZone.optInt(type != null && type.equals("zone") ? "index" : "number"))
                .put("signalUserZoneAlias", userOrZone == null ? JSONObject.NULL
                        : userOrZone.optString(type != null && type.equals("zone") ? "zoneName" : "displayName"));
        log.put(event);
        JSONObject data = new JSONObject().put("deviceId", deviceId).put("signalEventCode", String.valueOf(code))
                .put("dateEntered", date);
        mServer.push(deviceId, "event", new JSONObject().put("data",
                new JSONObject().put("event", new JSONObject().put("data", data))));
    }

    /** The status and the states of the zones that changed, as one sendMfd event. */
    private void pushStatus(JSONObject panel, List<JSONObject> changedZones) throws JSONException {
        JSONObject status = panel.getJSONObject("status");
        status.put("statusVersion", status.optInt("statusVersion") + 1);
        // the devices list shows the level too
        JSONObject device = mServer.find("devices", panel.getString("deviceId"));
        if (device != null) {
            device.put("armingLevel", panel.getJSONArray("armingLevelNames").optString(status.optInt("armingLevel", 1) - 1));
        }
        List<JSONObject> payload = new ArrayList<>();
        for (JSONObject zone : changedZones) {
            payload.add(zoneItem("zoneStatus", zone));
        }
        payload.add(item("panelStatus", status(panel)));
        sendMfd(panel.getString("deviceId"), payload.toArray(new JSONObject[0]));
    }
    //endregion

    //region Socket commands
    private void command(CloudServer.Command command) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panel(command.mDeviceId);
            if (panel == null) {
                return;
            }
            JSONObject args = command.mPayload instanceof JSONObject ? (JSONObject) command.mPayload : new JSONObject();
            JSONArray list = command.mPayload instanceof JSONArray ? (JSONArray) command.mPayload : new JSONArray();
            switch (command.mCmd) {
                case "getMfd":
                    getMfd(panel, list);
                    break;
                case "sendMfd":
                    writeMfd(panel, list);
                    break;
                case "setArmingLevel":
                    setArmingLevel(panel, levelNumber(panel, args.optString("armingLevel", null)),
                            args.optBoolean("skipEntryDelay"), args.optBoolean("silent"), args.optBoolean("forceArm"),
                            user(panel, args.optInt("userNumber", -1)));
                    break;
                case "disarmWithPin":
                    disarmWithPin(panel, args.optString("pin"));
                    break;
                case "zoneBypass":
                    zoneBypass(panel, args.optInt("zone", -1), args.optBoolean("bypass"),
                            user(panel, args.optInt("userNumber", -1)));
                    break;
                case "setGlobalChime":
                    panel.getJSONObject("status").put("chimeModeEnabled", args.optBoolean("enable"));
                    pushStatus(panel, new ArrayList<>());
                    break;
                case "silenceTroubleBeeps":
                    panel.getJSONObject("status").put("troubleBeepsActive", false);
                    pushStatus(panel, new ArrayList<>());
                    break;
                case "silenceEntryExitBeeps":
                    pushStatus(panel, new ArrayList<>());
                    break;
                case "sensorReset":
                    sensorReset(panel);
                    break;
                case "softReset":
                    panel.put("keypadEntry", "");
                    pushStatus(panel, new ArrayList<>());
                    break;
                case "virtualKeypadInput":
                    keypadInput(panel, args.optJSONArray("keys"));
                    break;
                case "virtualKeypadOutput":
                    keypadOutput(panel);
                    break;
                case "virtualKeypadOutputEnable":
                    panel.put("keypadOutput", args.optBoolean("enable"));
                    if (args.optBoolean("enable")) {
                        keypadOutput(panel);
                    }
                    break;
                default:
                    // Z-Wave and scene commands are not part of this model.
                    break;
            }
        }
    }

    private void getMfd(JSONObject panel, JSONArray list) throws JSONException {
        List<JSONObject> payload = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject request = list.optJSONObject(i);
            if (request == null) {
                continue;
            }
            int start = request.optInt("start", 0);
            int end = request.optInt("end", start);
            JSONObject item = read(panel, request.optString("name"), start, end);
            if (item != null) {
                payload.add(item);
            }
        }
        sendMfd(panel.getString("deviceId"), payload.toArray(new JSONObject[0]));
    }

    /** Writes data items: a partial value changes only the keys given; the panel answers with the item. */
    private void writeMfd(JSONObject panel, JSONArray list) throws JSONException {
        String deviceId = panel.getString("deviceId");
        for (int i = 0; i < list.length(); i++) {
            JSONObject request = list.optJSONObject(i);
            if (request == null) {
                continue;
            }
            String name = request.optString("name");
            JSONObject value = request.optJSONObject("value");
            JSONArray items = request.optJSONArray("items");
            if ((name.equals("locationCoordinates") || name.equals("timeOptions")) && value != null) {
                JSONObject target = panel.getJSONObject(name.equals("timeOptions") ? "timeOptions" : "location");
                merge(target, value);
                sendMfd(deviceId, read(panel, name, 0, 0));
            } else if ((name.equals("zoneConfiguration") || name.equals("zoneOptions")) && items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject entry = items.getJSONObject(j);
                    JSONObject zone = zone(panel, entry.optInt("index", -1));
                    JSONObject change = entry.optJSONObject("value");
                    if (zone == null || change == null) {
                        continue;
                    }
                    if (change.has("zoneName")) {
                        // the panel keeps 24 characters of a name
                        String zoneName = change.getString("zoneName").trim();
                        change.put("zoneName", zoneName.length() > 24 ? zoneName.substring(0, 24) : zoneName);
                    }
                    if (name.equals("zoneOptions")) {
                        // only the options are written, whatever else comes with them
                        JSONObject options = new JSONObject();
                        for (String key : OPTION_KEYS) {
                            if (change.has(key)) {
                                options.put(key, change.get(key));
                            }
                        }
                        change = options;
                    }
                    merge(zone, change);
                    sendMfd(deviceId, zoneItem(name, zone));
                }
            }
        }
    }

    private static void merge(JSONObject target, JSONObject change) throws JSONException {
        for (java.util.Iterator<String> keys = change.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, change.get(key));
        }
    }

    private void setArmingLevel(JSONObject panel, int level, boolean skipEntryDelay, boolean silent, boolean forceArm,
            JSONObject user)
            throws JSONException {
        String deviceId = panel.getString("deviceId");
        if (level < 1 || level > panel.getJSONArray("armingLevelNames").length()) {
            nak(deviceId, "Invalid Arming Level");
            return;
        }
        if (!mayUseLevel(user, level)) {
            nak(deviceId, "Invalid User Number");
            return;
        }
        if (level == 1) {
            disarm(panel, user);
            return;
        }
        // Zones open at the requested level protest, unless they are bypassed or force-arming
        // bypasses them.
        List<JSONObject> open = new ArrayList<>();
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            if (zone.optBoolean("open") && !zone.optBoolean("bypassed") && isActive(zone, level)) {
                open.add(zone);
            }
        }
        if (!open.isEmpty() && !forceArm) {
            for (JSONObject zone : open) {
                zone.put("protesting", true);
            }
            panel.getJSONObject("status").put("armingProtest", true);
            pushStatus(panel, open);
            nak(deviceId, "Protest Open Zones");
            return;
        }
        for (JSONObject zone : open) {
            if (!zone.optBoolean("bypassAllowed")) {
                nak(deviceId, "Bypass Not Allowed");
                return;
            }
        }
        for (JSONObject zone : open) {
            zone.put("bypassed", true).put("protesting", false);
        }
        JSONObject status = panel.getJSONObject("status");
        status.put("armingLevel", level).put("armingProtest", false).put("armingWithNoDelay", skipEntryDelay)
                .put("armingSilent", silent).put("inEntryDelay", false).put("inExitDelay", false)
                .put("entryExitDelayTimer", 0);
        pushStatus(panel, open);
        signal(panel, 402, "Armed " + panel.getJSONArray("armingLevelNames").getString(level - 1), "user", user);
    }

    private void disarmWithPin(JSONObject panel, String pin) throws JSONException {
        JSONObject match = null;
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!pin.isEmpty() && pin.equals(user.optString("pin")) && mayUseLevel(user, 1)) {
                match = user;
            }
        }
        if (match == null) {
            nak(panel.getString("deviceId"), "Invalid Access Code");
            return;
        }
        disarm(panel, match);
    }

    /** Disarming ends an alarm and the entry delay, and clears the bypasses. */
    private void disarm(JSONObject panel, JSONObject user) throws JSONException {
        JSONObject status = panel.getJSONObject("status");
        String alarmType = status.optString("alarmType", "No Alarm");
        if (!alarmType.equals("No Alarm")) {
            status.put("alarmTypeMemory", alarmType);
        }
        status.put("armingLevel", 1).put("alarmType", "No Alarm").put("inEntryDelay", false).put("inExitDelay", false)
                .put("entryExitDelayTimer", 0).put("armingProtest", false).put("armingWithNoDelay", false)
                .put("armingSilent", false);
        List<JSONObject> changed = new ArrayList<>();
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            if (zone.optBoolean("bypassed") || zone.optBoolean("alarm") || zone.optBoolean("protesting")) {
                if (zone.optBoolean("alarm")) {
                    zone.put("alarmMemory", true);
                }
                zone.put("bypassed", false).put("alarm", false).put("protesting", false);
                changed.add(zone);
            }
        }
        pushStatus(panel, changed);
        signal(panel, 401, "Disarmed", "user", user);
    }

    private void zoneBypass(JSONObject panel, int index, boolean bypass, JSONObject user) throws JSONException {
        JSONObject zone = zone(panel, index);
        String deviceId = panel.getString("deviceId");
        if (zone == null || user == null || !user.optBoolean("authBypassZones")
                || (bypass && !zone.optBoolean("bypassAllowed"))) {
            nak(deviceId, "Zone Bypass Failed");
            return;
        }
        zone.put("bypassed", bypass).put("protesting", false);
        List<JSONObject> changed = new ArrayList<>();
        changed.add(zone);
        pushStatus(panel, changed);
    }

    private void sensorReset(JSONObject panel) throws JSONException {
        List<JSONObject> changed = new ArrayList<>();
        JSONArray zones = zones(panel);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            if (zone.optBoolean("alarmMemory")) {
                zone.put("alarmMemory", false);
                changed.add(zone);
            }
        }
        panel.getJSONObject("status").put("alarmTypeMemory", "No Alarm");
        pushStatus(panel, changed);
    }
    //endregion

    //region Virtual keypad
    /**
     * Digits build up a code (shown masked); with a user's code, "stay" arms level 2, "exit" arms
     * away (level 4) and "disarm" disarms; "*" clears the code; "up" and "down" scroll through the
     * zones.
     */
    private void keypadInput(JSONObject panel, JSONArray keys) throws JSONException {
        String entry = panel.optString("keypadEntry");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.optString(i);
            if (key.matches("[0-9]")) {
                entry += key;
                continue;
            }
            if (key.equals("up") || key.equals("down")) {
                // scrolls through the zones on the second line
                JSONArray zones = zones(panel);
                if (zones.length() > 0) {
                    int at = Math.floorMod(panel.optInt("keypadScroll", -1) + (key.equals("up") ? -1 : 1), zones.length());
                    JSONObject zone = zones.getJSONObject(at);
                    panel.put("keypadScroll", at).put("keypadMessage", "Zone " + (zone.getInt("index") + 1) + " "
                            + zone.optString("zoneName") + (zone.optBoolean("open") ? " Open" : " Closed"));
                }
                continue;
            }
            JSONObject user = null;
            JSONArray users = panel.optJSONArray("users");
            for (int j = 0; users != null && j < users.length(); j++) {
                if (!entry.isEmpty() && entry.equals(users.getJSONObject(j).optString("pin"))) {
                    user = users.getJSONObject(j);
                }
            }
            int level = key.equals("stay") ? 2 : key.equals("exit") ? 4 : key.equals("disarm") ? 1 : 0;
            if (level > 0) {
                if (user == null) {
                    panel.put("keypadMessage", "Invalid Code");
                } else {
                    panel.put("keypadMessage", "");
                    setArmingLevel(panel, level, false, false, false, user);
                }
            }
            entry = "";
        }
        panel.put("keypadEntry", entry);
        keypadOutput(panel);
    }

    private void keypadOutput(JSONObject panel) throws JSONException {
        JSONObject status = status(panel);
        int level = status.optInt("armingLevel", 1);
        boolean alarm = !status.optString("alarmType", "No Alarm").equals("No Alarm");
        boolean ready = level == 1 && !status.optBoolean("openZones");
        String line1;
        if (alarm) {
            line1 = "ALARM " + status.optString("alarmType");
        } else if (level == 1) {
            line1 = ready ? "Ready to Arm" : "Not Ready";
        } else {
            String name = panel.getJSONArray("armingLevelNames").optString(level - 1);
            line1 = "Armed " + name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
        }
        String entry = panel.optString("keypadEntry");
        String line2 = !entry.isEmpty() ? "Code: " + "*".repeat(entry.length()) : panel.optString("keypadMessage");
        JSONObject output = new JSONObject()
                .put("ready", ready).put("armed", level > 1).put("power", !status.optBoolean("acFailure"))
                .put("fire", status.optString("alarmType").equals("Fire")).put("bypass", status.optBoolean("bypassedZones"))
                .put("cancel", false).put("chime", status.optBoolean("chimeModeEnabled")).put("exit", false)
                .put("stay", level == 2).put("status", status.optBoolean("troubleZones") || status.optBoolean("lowBattery"))
                .put("display", line1 + "\r\n" + line2);
        helix(panel.getString("deviceId"), "virtualKeypadOutput", output);
    }
    //endregion

    //region The stand-in's own controls (tests, the start command)
    /** A panel command that comes another way than the socket (the LAN stand-in, standin.lan), as the socket's. */
    public static void command(CloudServer server, String deviceId, String cmd, JSONObject args) throws Exception {
        new HelixPanel(server).command(new CloudServer.Command("device.helix", deviceId, cmd, args, null, null));
    }

    /** The value of one of the panel's data items (e.g. panelStatus, highestUsedIndexes), for the LAN stand-in. */
    public static JSONObject readItem(CloudServer server, String deviceId, String name) throws Exception {
        synchronized (server.state()) {
            return read(new HelixPanel(server).panel(deviceId), name, 0, 0).getJSONObject("value");
        }
    }

    /**
     * Opens or closes a zone, as its sensor would. An armed panel starts its entry delay for an entry
     * zone active at that level, and goes into alarm for any other active zone.
     */
    public static void setZoneOpen(CloudServer server, String deviceId, int index, boolean open) throws Exception {
        HelixPanel panels = new HelixPanel(server);
        synchronized (server.state()) {
            JSONObject panel = panels.panel(deviceId);
            JSONObject zone = zone(panel, index);
            zone.put("open", open);
            List<JSONObject> changed = new ArrayList<>();
            changed.add(zone);
            JSONObject status = panel.getJSONObject("status");
            int level = status.optInt("armingLevel", 1);
            if (open && level > 1 && isActive(zone, level) && !zone.optBoolean("bypassed")
                    && status.optString("alarmType", "No Alarm").equals("No Alarm")) {
                if (zone.optString("entryDelayType").equals("standard") && !status.optBoolean("armingWithNoDelay")) {
                    status.put("inEntryDelay", true).put("entryExitDelayTimer", 30);
                } else {
                    panels.alarm(panel, zone);
                    return;
                }
            }
            panels.pushStatus(panel, changed);
        }
    }

    /** Puts the panel into alarm from a zone, as its sensor tripping would (an intrusion, fire, ...). */
    public static void triggerAlarm(CloudServer server, String deviceId, int index) throws Exception {
        HelixPanel panels = new HelixPanel(server);
        synchronized (server.state()) {
            JSONObject panel = panels.panel(deviceId);
            panels.alarm(panel, zone(panel, index));
        }
    }

    private void alarm(JSONObject panel, JSONObject zone) throws JSONException {
        String type = zone.optString("alarmType", "Intrusion");
        int code;
        switch (type) {
            case "Fire":
                code = 110;
                break;
            case "Carbon Monoxide":
                code = 162;
                break;
            case "Panic":
                code = 120;
                break;
            default:
                type = "Intrusion";
                code = 130;
        }
        zone.put("alarm", true);
        panel.getJSONObject("status").put("alarmType", type).put("alarmReportCancel", false)
                .put("inEntryDelay", false).put("entryExitDelayTimer", 0);
        // The signal reaches the cloud before the panel's status does.
        signal(panel, code, type + " Alarm", "zone", zone);
        List<JSONObject> changed = new ArrayList<>();
        changed.add(zone);
        pushStatus(panel, changed);
    }
    //endregion

    //region REST
    /** The panel's events, newest first: "from" (inclusive) and "to" (exclusive) bound the date, "codes" filters. */
    private Object events(CloudServer.Request request) throws Exception {
        synchronized (mServer.state()) {
            // the legacy panels (LegacyKeypads) keep their event logs the same way
            JSONObject panel = LegacyKeypads.isLegacy(mServer, request.param("id"))
                    ? LegacyKeypads.panelOf(mServer, request) : panelOf(request);
            Instant from = instant(request.query("from"));
            Instant to = instant(request.query("to"));
            String codes = request.query("codes");
            int limit = 20;
            try {
                limit = Integer.parseInt(request.query("limit"));
            } catch (NumberFormatException | NullPointerException ignored) {
            }
            JSONArray data = new JSONArray();
            JSONArray log = panel.optJSONArray("events");
            for (int i = log == null ? -1 : log.length() - 1; i >= 0 && data.length() < limit; i--) {
                JSONObject event = log.getJSONObject(i);
                Instant date = instant(event.getString("dateEntered"));
                if ((from != null && date.isBefore(from)) || (to != null && !date.isBefore(to))) {
                    continue;
                }
                if (codes != null && !codes.isEmpty()
                        && !("," + codes + ",").contains("," + event.getString("signalEventCode") + ",")) {
                    continue;
                }
                JSONObject attributes = new JSONObject(event.toString());
                attributes.remove("id");
                attributes.put("deviceId", panel.getString("deviceId"));
                data.put(new JSONObject().put("id", event.getString("id")).put("type", "events")
                        .put("attributes", attributes));
            }
            return new JSONObject().put("data", data).put("links", new JSONObject().put("next", JSONObject.NULL));
        }
    }

    /** The monitoring centre is told to dismiss the alarm (code 406). */
    private Object cancelAlarm(CloudServer.Request request) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panelOf(request);
            panel.getJSONObject("status").put("alarmReportCancel", true);
            signal(panel, 406, "Alarm Cancelled", "user", appUser(panel, request.userId()));
            return new JSONObject().put("result", new JSONObject().put("success", true));
        }
    }

    /** The monitoring centre is told the alarm is real (code 779, with the user who confirmed it). */
    private Object confirmAlarm(CloudServer.Request request) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panelOf(request);
            signal(panel, 779, "Alarm Confirmed", "user", appUser(panel, request.userId()));
            return new JSONObject().put("result", new JSONObject().put("success", true));
        }
    }

    /** The panel user of an account user, or one named after the account user. */
    private JSONObject appUser(JSONObject panel, String userId) throws JSONException {
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.getJSONObject(i).optString("userId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        JSONObject account = mServer.find("users", userId);
        String name = account == null ? "" : (account.optString("nameFirst") + " " + account.optString("nameLast")).trim();
        return new JSONObject().put("number", 0).put("displayName", name);
    }

    /** Enrols a sensor by serial number in the first free zone slot. */
    private Object enroll(CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (mServer.state()) {
            JSONObject panel = panelOf(request);
            String serial = body.optString("serialNumber");
            long id;
            try {
                id = Long.parseLong(serial, 16);
            } catch (NumberFormatException e) {
                id = -1;
            }
            String type = null;
            for (Object[] sensor : SENSOR_TYPES) {
                if (id >= 0 && ((Integer) sensor[0]) == (int) (id >>> 24)) {
                    type = (String) sensor[1];
                }
            }
            int inputIndex = body.optInt("inputIndex", 0x20);
            JSONArray zones = zones(panel);
            boolean taken = false;
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                taken |= zone.getLong("id") == id && zone.optInt("inputIndex") == inputIndex;
            }
            if (serial.length() != 8 || type == null || taken) {
                return new JSONObject().put("result", new JSONObject().put("success", false));
            }
            int index = 0;
            while (zone(panel, index) != null) {
                index++;
            }
            String zoneName = body.optString("zoneName").trim();
            boolean motion = type.contains("PIR");
            boolean fire = type.equals("Smoke") || type.equals("Heat Sensor");
            boolean co = type.endsWith("CO");
            JSONObject zone = new JSONObject().put("index", index).put("id", id)
                    .put("zoneName", zoneName.isEmpty() ? "Zone " + (index + 1) : zoneName)
                    .put("deviceType", type).put("inputIndex", inputIndex)
                    .put("entryDelayType", motion || fire || co ? "none" : "standard")
                    .put("alarmType", fire ? "Fire" : co ? "Carbon Monoxide" : "Intrusion")
                    .put("bypassAllowed", !(fire || co)).put("chimeOpen", false).put("chimeClose", false)
                    .put("activeLevels", fire || co ? new JSONArray("[1,2,3,4]") : motion ? new JSONArray("[4]")
                            : new JSONArray("[2,3,4]"))
                    .put("open", false).put("bypassed", false).put("alarm", false);
            zones.put(zone);
            JSONObject status = panel.getJSONObject("status");
            status.put("configurationDataVersion", status.optInt("configurationDataVersion") + 1);
            List<JSONObject> changed = new ArrayList<>();
            changed.add(zone);
            pushStatus(panel, changed);
            return new JSONObject().put("result", new JSONObject().put("success", true).put("index", index)
                    .put("configuration", zoneConfiguration(zone)));
        }
    }

    /** Removes the zones of a sensor (the id as 8 hex digits), or only its zone of one input. */
    private Object unenroll(CloudServer.Request request) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panelOf(request);
            long id;
            try {
                id = Long.parseLong(request.param("zone"), 16);
            } catch (NumberFormatException e) {
                throw new CloudServer.HttpError(404, "Not Found");
            }
            String input = request.query("inputIndex");
            JSONArray zones = zones(panel);
            List<Integer> removed = new ArrayList<>();
            for (int i = zones.length() - 1; i >= 0; i--) {
                JSONObject zone = zones.getJSONObject(i);
                if (zone.getLong("id") == id && (input == null || input.isEmpty()
                        || input.equals(String.valueOf(zone.optInt("inputIndex"))))) {
                    removed.add(zone.getInt("index"));
                    zones.remove(i);
                }
            }
            if (removed.isEmpty()) {
                throw new CloudServer.HttpError(404, "Not Found");
            }
            JSONObject status = panel.getJSONObject("status");
            status.put("configurationDataVersion", status.optInt("configurationDataVersion") + 1);
            for (int index : removed) {
                sendMfd(panel.getString("deviceId"), read(panel, "zoneConfiguration", index, index));
            }
            pushStatus(panel, new ArrayList<>());
            return null;
        }
    }

    /** The panel's users as the cloud lists them, each tied to its account user. */
    private Object users(CloudServer.Request request) throws Exception {
        synchronized (mServer.state()) {
            JSONObject panel = panelOf(request);
            String only = request.query("userId");
            JSONArray data = new JSONArray();
            JSONArray users = panel.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (only != null && !only.equals(user.optString("userId"))) {
                    continue;
                }
                JSONObject attributes = new JSONObject(user.toString());
                attributes.put("deviceId", panel.getString("deviceId"));
                data.put(new JSONObject().put("id", panel.getString("deviceId") + "-" + user.getInt("number"))
                        .put("type", "helix-users").put("attributes", attributes));
            }
            return new JSONObject().put("data", data).put("links", new JSONObject().put("next", JSONObject.NULL));
        }
    }

    /** The time zone at a place: the zones of the US mainland by longitude, else the hour offset of the longitude. */
    private static Object timezone(CloudServer.Request request) throws Exception {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(request.query("latitude"));
            longitude = Double.parseDouble(request.query("longitude"));
        } catch (NumberFormatException | NullPointerException e) {
            throw new CloudServer.HttpError(400, "Bad Request");
        }
        String id;
        if (latitude > 24 && latitude < 50 && longitude > -125 && longitude < -66) {
            id = longitude < -114.5 ? "America/Los_Angeles" : longitude < -101.5 ? "America/Denver"
                    : longitude < -87 ? "America/Chicago" : "America/New_York";
        } else {
            int hours = (int) Math.round(longitude / 15.0);
            // Etc zones count the other way: Etc/GMT+5 is five hours behind UTC.
            id = hours == 0 ? "Etc/UTC" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        }
        return new JSONObject().put("data", new JSONObject().put("id", id).put("type", "timezones")
                .put("attributes", new JSONObject().put("timezoneId", id)));
    }
    //endregion
}
