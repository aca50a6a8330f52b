/*
 * Part of the cloud stand-in (see CloudServer): the scenes kept on a Helix panel, which stand in for
 * the panel's own scene engine. They live in the panel model of HelixPanel ("helixPanels"), in three
 * slot lists whose positions are the panel's indexes:
 *   "scenes":        [{"id", "name", "active", "triggerIndexes":[…], "actionIndexes":[…]}, …]
 *   "sceneTriggers": [{"sceneTriggerType", "notTrigger", "conditional", "ignoreConditions", "data"}, …]
 *   "sceneActions":  [{"sceneActionType", "data"}, …]
 * A free slot is an empty object. The localScene* commands of the device.helix channel change them,
 * and the panel answers with the items HelixResponse reads: highestUsedIndexes (HelixPanel asks
 * indexes(…) for the scene counts), localScenesId, localSceneTriggers and localSceneActions. Running a
 * scene carries out its Z-Wave switch actions on the panel's Z-Wave nodes (the "zwaveNodes" of the
 * same panel model, kept by ZWaveNodes), each switched node reporting its new level as the
 * sendLocalZwave event ZWaveResponse reads, and its run-scene actions.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelixScenes {

    /** The scene index that addresses every scene (delete triggers/actions of all scenes). */
    private static final int ALL_SCENES = 255;

    private final CloudServer mServer;

    private HelixScenes(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        HelixScenes scenes = new HelixScenes(server);
        server.onCommand("device.helix", scenes::command);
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

    private static JSONArray slots(JSONObject panel, String key) throws JSONException {
        if (!panel.has(key)) {
            panel.put(key, new JSONArray());
        }
        return panel.getJSONArray(key);
    }

    /** The slot's entry, or null for a free or missing slot. */
    private static JSONObject used(JSONObject panel, String key, int index) throws JSONException {
        JSONObject slot = index < 0 ? null : slots(panel, key).optJSONObject(index);
        return slot == null || slot.length() == 0 ? null : slot;
    }

    /** The highest used index + 1 of a slot list, the count the panel reports. */
    private static int count(JSONObject panel, String key) throws JSONException {
        JSONArray slots = slots(panel, key);
        for (int i = slots.length() - 1; i >= 0; i--) {
            if (used(panel, key, i) != null) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Puts the entry in the first free slot and returns its index. */
    private static int store(JSONObject panel, String key, JSONObject entry) throws JSONException {
        JSONArray slots = slots(panel, key);
        int index = 0;
        while (index < slots.length() && used(panel, key, index) != null) {
            index++;
        }
        slots.put(index, entry);
        return index;
    }

    private static void free(JSONObject panel, String key, int index) throws JSONException {
        if (used(panel, key, index) != null) {
            slots(panel, key).put(index, new JSONObject());
        }
    }

    /** The scene counts of highestUsedIndexes, put into the panel's other counts. */
    static JSONObject indexes(JSONObject panel, JSONObject indexes) throws JSONException {
        return indexes.put("localSceneIndex", count(panel, "scenes"))
                .put("localSceneTriggerIndex", count(panel, "sceneTriggers"))
                .put("localSceneActionIndex", count(panel, "sceneActions"));
    }

    private static JSONArray without(JSONArray list, JSONArray removed) {
        JSONArray kept = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            boolean drop = false;
            for (int j = 0; j < removed.length(); j++) {
                drop |= list.optInt(i, -1) == removed.optInt(j, -2);
            }
            if (!drop) {
                kept.put(list.opt(i));
            }
        }
        return kept;
    }

    /** The indexes of the list that name used slots. */
    private static JSONArray existing(JSONObject panel, String key, JSONArray list) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (used(panel, key, list.optInt(i, -1)) != null) {
                kept.put(list.optInt(i));
            }
        }
        return kept;
    }
    //endregion

    //region Items
    /** An indexed item over start..end; a free slot answers an empty value. */
    private static JSONObject items(JSONObject panel, String name, String key, int start, int end) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(start, 0); i <= end; i++) {
            JSONObject slot = used(panel, key, i);
            items.put(new JSONObject().put("index", i).put("value", slot == null ? new JSONObject() : slot));
        }
        return new JSONObject().put("name", name).put("items", items);
    }

    private static JSONObject highestUsedIndexes(JSONObject panel) throws JSONException {
        return new JSONObject().put("name", "highestUsedIndexes").put("value", HelixPanel.highestUsedIndexes(panel));
    }

    private void sendMfd(JSONObject panel, List<JSONObject> payload) throws JSONException {
        String deviceId = panel.getString("deviceId");
        JSONObject data = new JSONObject().put("cmdrsp", "sendMfd").put("payload", new JSONArray(payload));
        mServer.push(deviceId, "device.helix", new JSONObject().put("deviceId", deviceId).put("data", data));
    }

    /** Answers a change: the counts, then the changed scene, trigger and action slots. */
    private void changed(JSONObject panel, List<Integer> scenes, List<Integer> triggers, List<Integer> actions)
            throws JSONException {
        List<JSONObject> payload = new ArrayList<>();
        payload.add(highestUsedIndexes(panel));
        for (int index : triggers) {
            payload.add(items(panel, "localSceneTriggers", "sceneTriggers", index, index));
        }
        for (int index : actions) {
            payload.add(items(panel, "localSceneActions", "sceneActions", index, index));
        }
        for (int index : scenes) {
            payload.add(items(panel, "localScenesId", "scenes", index, index));
        }
        sendMfd(panel, payload);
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
            int sceneIndex = args.optInt("sceneIndex", -1);
            switch (command.mCmd) {
                case "getMfd":
                    getMfd(panel, command.mPayload instanceof JSONArray ? (JSONArray) command.mPayload : new JSONArray());
                    break;
                case "localSceneAdd":
                    add(panel, args.optString("name"));
                    break;
                case "localSceneRename":
                    if (used(panel, "scenes", sceneIndex) != null) {
                        used(panel, "scenes", sceneIndex).put("name", args.optString("name"));
                        changed(panel, List.of(sceneIndex), List.of(), List.of());
                    }
                    break;
                case "localSceneModify":
                    modify(panel, sceneIndex, args);
                    break;
                case "localSceneDelete":
                    delete(panel, sceneIndex);
                    break;
                case "localSceneExecuteNow":
                    if (used(panel, "scenes", sceneIndex) != null) {
                        run(panel, sceneIndex, new ArrayList<>());
                    }
                    break;
                case "localSceneAddTrigger":
                    addMember(panel, sceneIndex, "sceneTriggers", "triggerIndexes", args.optJSONObject("trigger"));
                    break;
                case "localSceneAddAction":
                    addMember(panel, sceneIndex, "sceneActions", "actionIndexes", args.optJSONObject("action"));
                    break;
                case "localSceneDeleteTriggers":
                    deleteMembers(panel, sceneIndex, "sceneTriggers", "triggerIndexes", args.optJSONArray("triggers"));
                    break;
                case "localSceneDeleteActions":
                    deleteMembers(panel, sceneIndex, "sceneActions", "actionIndexes", args.optJSONArray("actions"));
                    break;
                case "modifySceneTriggerFlags": {
                    // the trigger's only flag the app changes: whether it ignores the scene's conditions
                    int trigger = args.optInt("triggerIndex", -1);
                    if (used(panel, "sceneTriggers", trigger) != null) {
                        used(panel, "sceneTriggers", trigger).put("ignoreConditions", args.optBoolean("externallyControlled"));
                        changed(panel, List.of(), List.of(trigger), List.of());
                    }
                    break;
                }
                default:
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
            String name = request.optString("name");
            int start = request.optInt("start", 0);
            int end = request.optInt("end", start);
            switch (name) {
                case "localScenesId":
                    payload.add(items(panel, name, "scenes", start, end));
                    break;
                case "localSceneTriggers":
                    payload.add(items(panel, name, "sceneTriggers", start, end));
                    break;
                case "localSceneActions":
                    payload.add(items(panel, name, "sceneActions", start, end));
                    break;
                case "localScenes": {
                    // the used scene slots of the range
                    JSONArray items = new JSONArray();
                    for (int j = start; j <= end; j++) {
                        if (used(panel, "scenes", j) != null) {
                            items.put(new JSONObject().put("index", j)
                                    .put("value", new JSONObject().put("id", used(panel, "scenes", j).getInt("id"))));
                        }
                    }
                    payload.add(new JSONObject().put("name", name).put("items", items));
                    break;
                }
                default:
                    break;
            }
        }
        if (!payload.isEmpty()) {
            sendMfd(panel, payload);
        }
    }

    private void add(JSONObject panel, String name) throws JSONException {
        int id = 1;
        JSONArray scenes = slots(panel, "scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = used(panel, "scenes", i);
            if (scene != null) {
                id = Math.max(id, scene.getInt("id") + 1);
            }
        }
        int index = store(panel, "scenes", new JSONObject().put("id", id).put("name", name).put("active", false)
                .put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray()));
        changed(panel, List.of(index), List.of(), List.of());
    }

    /**
     * The scene switch of the app sends the scene's state in the flag named randomStart, with the
     * scene's own member lists; a name replaces the scene's name.
     */
    private void modify(JSONObject panel, int sceneIndex, JSONObject args) throws JSONException {
        JSONObject scene = used(panel, "scenes", sceneIndex);
        if (scene == null) {
            return;
        }
        scene.put("active", args.optBoolean("randomStart"));
        if (!args.optString("name").isEmpty()) {
            scene.put("name", args.optString("name"));
        }
        if (args.has("triggers")) {
            scene.put("triggerIndexes", existing(panel, "sceneTriggers", args.optJSONArray("triggers")));
        }
        if (args.has("actions")) {
            scene.put("actionIndexes", existing(panel, "sceneActions", args.optJSONArray("actions")));
        }
        changed(panel, List.of(sceneIndex), List.of(), List.of());
    }

    private void delete(JSONObject panel, int sceneIndex) throws JSONException {
        JSONObject scene = used(panel, "scenes", sceneIndex);
        if (scene == null) {
            return;
        }
        List<Integer> triggers = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();
        JSONArray list = scene.optJSONArray("triggerIndexes");
        for (int i = 0; list != null && i < list.length(); i++) {
            free(panel, "sceneTriggers", list.getInt(i));
            triggers.add(list.getInt(i));
        }
        list = scene.optJSONArray("actionIndexes");
        for (int i = 0; list != null && i < list.length(); i++) {
            free(panel, "sceneActions", list.getInt(i));
            actions.add(list.getInt(i));
        }
        free(panel, "scenes", sceneIndex);
        changed(panel, List.of(sceneIndex), triggers, actions);
    }

    private void addMember(JSONObject panel, int sceneIndex, String key, String listKey, JSONObject member)
            throws JSONException {
        JSONObject scene = used(panel, "scenes", sceneIndex);
        if (scene == null || member == null) {
            return;
        }
        JSONObject entry = new JSONObject(member.toString());
        if (!entry.has("data")) {
            entry.put("data", new JSONObject());
        }
        int index = store(panel, key, entry);
        scene.getJSONArray(listKey).put(index);
        boolean trigger = key.equals("sceneTriggers");
        changed(panel, List.of(sceneIndex), trigger ? List.of(index) : List.of(), trigger ? List.of() : List.of(index));
    }

    /** Drops the members from the scene (from every scene for index 255) and frees their slots. */
    private void deleteMembers(JSONObject panel, int sceneIndex, String key, String listKey, JSONArray removed)
            throws JSONException {
        if (removed == null) {
            return;
        }
        List<Integer> scenes = new ArrayList<>();
        JSONArray slots = slots(panel, "scenes");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject scene = used(panel, "scenes", i);
            if (scene != null && (sceneIndex == ALL_SCENES || sceneIndex == i)) {
                JSONArray kept = without(scene.optJSONArray(listKey), removed);
                if (kept.length() != scene.optJSONArray(listKey).length()) {
                    scene.put(listKey, kept);
                    scenes.add(i);
                }
            }
        }
        List<Integer> members = new ArrayList<>();
        for (int i = 0; i < removed.length(); i++) {
            free(panel, key, removed.optInt(i, -1));
            members.add(removed.optInt(i, -1));
        }
        boolean trigger = key.equals("sceneTriggers");
        changed(panel, scenes, trigger ? members : List.of(), trigger ? List.of() : members);
    }
    //endregion

    //region Running a scene
    /** Carries out the scene's actions; ran holds the scenes of this run, so one runs once. */
    private void run(JSONObject panel, int sceneIndex, List<Integer> ran) throws JSONException {
        if (ran.contains(sceneIndex)) {
            return;
        }
        ran.add(sceneIndex);
        JSONArray actions = used(panel, "scenes", sceneIndex).optJSONArray("actionIndexes");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = used(panel, "sceneActions", actions.getInt(i));
            if (action == null) {
                continue;
            }
            JSONObject data = action.optJSONObject("data") == null ? new JSONObject() : action.getJSONObject("data");
            int nodeId = data.optInt("nodeId", -1);
            switch (action.optString("sceneActionType")) {
                case "zwSwitchOn":
                    switchNodes(panel, nodeId, 99);
                    break;
                case "zwSwitchOff":
                    switchNodes(panel, nodeId, 0);
                    break;
                case "zwSwitchLevel":
                    switchNodes(panel, nodeId, Math.max(0, Math.min(99, data.optInt("level", 99))));
                    break;
                case "zwAllOn":
                    switchNodes(panel, 255, 99);
                    break;
                case "zwAllOff":
                    switchNodes(panel, 255, 0);
                    break;
                case "runScene": {
                    int other = sceneWithId(panel, data.optInt("sceneId", -1));
                    if (other > -1) {
                        run(panel, other, ran);
                    }
                    break;
                }
                default:
                    // the panel's other actions (arming, outputs, sounds, locks, thermostats) are
                    // not part of this model
                    break;
            }
        }
    }

    private static int sceneWithId(JSONObject panel, int id) throws JSONException {
        JSONArray scenes = slots(panel, "scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = used(panel, "scenes", i);
            if (scene != null && scene.getInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the level (0-99) of a switch node of the panel, or of every switch node for 255. The
     * nodes are those of the panel model's "zwaveNodes" (ZWaveNodes), each with "nodeId" and its
     * "level" and "on" state. The switched node then reports its state, as it answers a switch get.
     */
    private void switchNodes(JSONObject panel, int nodeId, int level) throws JSONException {
        JSONArray nodes = panel.optJSONArray("zwaveNodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            String classes = node == null ? "" : String.valueOf(node.optJSONArray("commandClasses"));
            if (node != null && (nodeId == 255 ? classes.contains("switch") : node.optInt("nodeId", -1) == nodeId)) {
                node.put("level", level).put("on", level > 0);
                report(panel, node.getInt("nodeId"), classes.contains("switchBinary") && !classes.contains("switchMultilevel"), level);
            }
        }
    }

    /** The node's switch report: a binary switch tells on/off, a dimmer its level. */
    private void report(JSONObject panel, int nodeId, boolean binary, int level) throws JSONException {
        JSONObject item = new JSONObject().put("cmd", binary ? "switchBinaryGet" : "switchMultilevelGet")
                .put("status", "data").put("nodeId", nodeId).put("channelNumber", 0)
                .put("data", new JSONObject().put("currentValue", binary ? (level > 0 ? "on" : "off") : String.valueOf(level)));
        ZWaveNodes.push(mServer, panel, new JSONArray().put(item));
    }
    //endregion
}
