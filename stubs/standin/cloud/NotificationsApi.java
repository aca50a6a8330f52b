/*
 * Part of the cloud stand-in (see CloudServer): the notification area. Per device, the security
 * notification settings (the channels "push", "email", "sms" of each event kind), and the push
 * notices of each kind (cameras, doorbells, locks, zones, chat) with their rules. It also makes
 * the data message the push service would deliver for a zone change, when an enabled rule asks
 * for it (FCM itself can't be had; tests hand the message to the app's messaging service).
 */
package standin.cloud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsApi {

    /** The kinds of push notice, by the REST path the app sends (PushNoticeType's endpoints). */
    static final String[] ENDPOINTS = { "events-notifications-cameras", "events-notifications-doorbells",
            "events-notifications-locks", "events-notifications-zones", "events-notifications-chat" };
    private static final String[] CHANNELS = { "push", "email", "sms" };

    private NotificationsApi() {
    }

    static void register(CloudServer server) {
        server.route("GET", "/api/v1/devices/{id}/notifications", request -> {
            synchronized (server.state()) {
                String deviceId = AccountApi.visibleDevice(server, request).optString("id");
                return new JSONObject().put("data", settingsOf(server, deviceId));
            }
        });
        server.route("POST", "/api/v1/devices/{id}/notifications", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                String deviceId = AccountApi.visibleDevice(server, request).optString("id");
                JSONObject entry = new JSONObject().put("id", server.nextId("deviceNotifications"))
                        .put("deviceId", deviceId).put("events", channels(body, new JSONObject()));
                server.state().getJSONArray("deviceNotifications").put(entry);
                return CloudServer.Response.json(201, AccountApi.data(settingsResource(entry)));
            }
        });
        server.route("GET", "/api/v1/device-notifications", request -> {
            synchronized (server.state()) {
                JSONArray list = new JSONArray();
                for (JSONObject device : AccountApi.visibleDevices(server, request.user())) {
                    JSONArray settings = settingsOf(server, device.optString("id"));
                    for (int i = 0; i < settings.length(); i++) {
                        list.put(settings.get(i));
                    }
                }
                return server.page(request, list);
            }
        });
        server.route("PATCH", "/api/v1/device-notifications/{id}", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                JSONObject entry = visible(server, request, "deviceNotifications");
                channels(body, entry.getJSONObject("events"));
                return AccountApi.data(settingsResource(entry));
            }
        });
        for (String endpoint : ENDPOINTS) {
            server.route("GET", "/api/v1/" + endpoint, request -> {
                synchronized (server.state()) {
                    JSONArray list = new JSONArray();
                    for (JSONObject device : AccountApi.visibleDevices(server, request.user())) {
                        JSONArray notices = server.state().getJSONArray("pushNotices");
                        for (int i = 0; i < notices.length(); i++) {
                            JSONObject notice = notices.getJSONObject(i);
                            if (endpoint.equals(notice.optString("type"))
                                    && device.optString("id").equals(notice.optString("deviceId"))) {
                                list.put(noticeResource(notice));
                            }
                        }
                    }
                    return server.page(request, list);
                }
            });
            server.route("POST", "/api/v1/" + endpoint, request -> {
                JSONObject body = request.json();
                synchronized (server.state()) {
                    String deviceId = body.optString("deviceId");
                    boolean visible = false;
                    for (JSONObject device : AccountApi.visibleDevices(server, request.user())) {
                        visible |= device.optString("id").equals(deviceId);
                    }
                    if (!visible) {
                        throw new CloudServer.HttpError(404, "Not Found");
                    }
                    JSONObject notice = new JSONObject().put("id", server.nextId("pushNotices")).put("type", endpoint)
                            .put("deviceId", deviceId).put("pushEnabled", body.optBoolean("pushEnabled", true));
                    for (String key : new String[] { "zoneIndex", "zoneStatus", "nodeId", "deviceStatus" }) {
                        if (body.has(key)) {
                            notice.put(key, body.get(key));
                        }
                    }
                    server.state().getJSONArray("pushNotices").put(notice);
                    return CloudServer.Response.json(201, AccountApi.data(noticeResource(notice)));
                }
            });
            server.route("PATCH", "/api/v1/" + endpoint + "/{id}", request -> {
                JSONObject body = request.json();
                synchronized (server.state()) {
                    JSONObject notice = visible(server, request, "pushNotices");
                    if (!endpoint.equals(notice.optString("type"))) {
                        throw new CloudServer.HttpError(404, "Not Found");
                    }
                    notice.put("pushEnabled", body.optBoolean("pushEnabled"));
                    return AccountApi.data(noticeResource(notice));
                }
            });
            server.route("DELETE", "/api/v1/" + endpoint + "/{id}", request -> {
                synchronized (server.state()) {
                    JSONObject notice = visible(server, request, "pushNotices");
                    JSONArray notices = server.state().getJSONArray("pushNotices");
                    for (int i = 0; i < notices.length(); i++) {
                        if (notices.get(i) == notice) {
                            notices.remove(i);
                            break;
                        }
                    }
                    return null;
                }
            });
        }
        // The service brings the notices in line with the devices: those of devices gone are dropped.
        server.route("POST", "/api/v1/notifications/refresh", request -> {
            synchronized (server.state()) {
                JSONArray notices = server.state().getJSONArray("pushNotices");
                for (int i = notices.length() - 1; i >= 0; i--) {
                    if (server.find("devices", notices.getJSONObject(i).optString("deviceId")) == null) {
                        notices.remove(i);
                    }
                }
                return new JSONObject().put("result", new JSONObject().put("success", true));
            }
        });
    }

    /**
     * The data message of a zone opening or closing as the push service delivers it, or null when
     * no enabled zone rule of the device asks for that change.
     */
    public static Map<String, String> zonePush(CloudServer server, String deviceId, int zoneIndex, boolean open)
            throws JSONException {
        synchronized (server.state()) {
            boolean wanted = false;
            JSONArray notices = server.state().getJSONArray("pushNotices");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.getJSONObject(i);
                JSONObject status = notice.optJSONObject("zoneStatus");
                wanted |= "events-notifications-zones".equals(notice.optString("type"))
                        && deviceId.equals(notice.optString("deviceId")) && notice.optBoolean("pushEnabled")
                        && notice.optInt("zoneIndex", -1) == zoneIndex && status != null
                        && "open".equals(status.optString("name")) && status.optBoolean("on") == open;
            }
            JSONObject zone = null;
            JSONArray panels = server.state().optJSONArray("helixPanels");
            for (int i = 0; panels != null && i < panels.length(); i++) {
                if (deviceId.equals(panels.getJSONObject(i).optString("deviceId"))) {
                    JSONArray zones = panels.getJSONObject(i).getJSONArray("zones");
                    for (int j = 0; j < zones.length(); j++) {
                        if (zones.getJSONObject(j).optInt("index") == zoneIndex) {
                            zone = zones.getJSONObject(j);
                        }
                    }
                }
            }
            if (!wanted || zone == null) {
                return null;
            }
            Map<String, String> data = new HashMap<>();
            data.put("deviceId", deviceId);
            data.put("bodyKey", open ? "OPEN_ACTIVE" : "OPEN_INACTIVE");
            data.put("bodyArgs", new JSONArray().put(zone.optString("zoneName")).toString());
            data.put("zoneIndex", String.valueOf(zoneIndex));
            data.put("deviceType", zone.optString("deviceType"));
            data.put("inputIndex", String.valueOf(zone.optInt("inputIndex")));
            data.put("json", new JSONObject().put("indexFirst", zoneIndex).toString());
            return data;
        }
    }

    /** The element of the path's {id} in a collection, when it belongs to a device the caller sees. */
    private static JSONObject visible(CloudServer server, CloudServer.Request request, String collection)
            throws CloudServer.HttpError {
        JSONObject entry = server.find(collection, request.param("id"));
        if (entry != null) {
            for (JSONObject device : AccountApi.visibleDevices(server, request.user())) {
                if (device.optString("id").equals(entry.optString("deviceId"))) {
                    return entry;
                }
            }
        }
        throw new CloudServer.HttpError(404, "Not Found");
    }

    /**
     * Writes each event kind of the body into the events: a list of channels, or an object of
     * channel flags (as the app sends its settings) turned into the list of those set.
     */
    private static JSONObject channels(JSONObject body, JSONObject events) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = body.get(key);
            JSONArray list = new JSONArray();
            if (value instanceof JSONArray) {
                list = (JSONArray) value;
            } else if (value instanceof JSONObject) {
                for (String channel : CHANNELS) {
                    if (((JSONObject) value).optBoolean(channel)) {
                        list.put(channel);
                    }
                }
            } else {
                continue;
            }
            events.put(key, list);
        }
        return events;
    }

    private static JSONArray settingsOf(CloudServer server, String deviceId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = server.state().getJSONArray("deviceNotifications");
        for (int i = 0; i < all.length(); i++) {
            if (deviceId.equals(all.getJSONObject(i).optString("deviceId"))) {
                list.put(settingsResource(all.getJSONObject(i)));
            }
        }
        return list;
    }

    /** {"id","type","attributes":{"deviceId", event kind: [channels]...}}. */
    private static JSONObject settingsResource(JSONObject entry) throws JSONException {
        JSONObject attributes = new JSONObject(entry.getJSONObject("events").toString());
        attributes.put("deviceId", entry.optString("deviceId"));
        return AccountApi.resource("device-notifications", entry, attributes);
    }

    private static JSONObject noticeResource(JSONObject notice) throws JSONException {
        JSONObject attributes = new JSONObject(notice.toString());
        attributes.remove("id");
        attributes.remove("type");
        return AccountApi.resource(notice.optString("type"), notice, attributes);
    }
}
