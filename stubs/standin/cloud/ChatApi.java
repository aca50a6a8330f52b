/*
 * Part of the cloud stand-in (see CloudServer): the chat with the monitoring centre. Per device, the
 * topics (one per signalled event, with its messages) and the general chat; a message the user
 * sends is stored and answered with its id and time.
 */
package standin.cloud;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApi {

    /** The time format of the chat's dates (the app reads them with this pattern, in UTC). */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ChatApi() {
    }

    static void register(CloudServer server) {
        server.route("GET", "/api/v1/devices/{id}/chat-topics", request -> {
            synchronized (server.state()) {
                String deviceId = AccountApi.visibleDevice(server, request).optString("id");
                JSONArray list = new JSONArray();
                JSONArray topics = server.state().getJSONArray("chatTopics");
                for (int i = 0; i < topics.length(); i++) {
                    JSONObject topic = topics.getJSONObject(i);
                    if (deviceId.equals(topic.optString("deviceId"))) {
                        list.put(AccountApi.resource("chat-topics", topic, AccountApi.pick(topic,
                                new String[] { "signalEventDescription", "dateEntered" })));
                    }
                }
                return server.page(request, list);
            }
        });
        server.route("GET", "/api/v1/devices/{id}/chat-topics/{topic}/messages", request -> {
            synchronized (server.state()) {
                JSONArray messages = topic(server, request).getJSONArray("messages");
                int limit = messages.length();
                try {
                    limit = Math.min(limit, Integer.parseInt(request.query("limit")));
                } catch (NumberFormatException ignored) {
                }
                // newest first
                JSONArray list = new JSONArray();
                for (int i = messages.length() - 1; i >= 0 && list.length() < limit; i--) {
                    list.put(message(messages.getJSONObject(i)));
                }
                return new JSONObject().put("data", list);
            }
        });
        server.route("POST", "/api/v1/devices/{id}/chat-topics/{topic}/messages", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                return send(server, request, topic(server, request).getJSONArray("messages"), body);
            }
        });
        // The general chat: a message sent with no topic.
        server.route("POST", "/api/v1/devices/{id}/chat-topics/messages", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                String deviceId = AccountApi.visibleDevice(server, request).optString("id");
                JSONObject general = server.state().getJSONObject("generalChats");
                if (!general.has(deviceId)) {
                    general.put(deviceId, new JSONArray());
                }
                return send(server, request, general.getJSONArray(deviceId), body);
            }
        });
    }

    private static JSONObject topic(CloudServer server, CloudServer.Request request) throws Exception {
        String deviceId = AccountApi.visibleDevice(server, request).optString("id");
        JSONObject topic = server.find("chatTopics", request.param("topic"));
        if (topic == null || !deviceId.equals(topic.optString("deviceId"))) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return topic;
    }

    private static CloudServer.Response send(CloudServer server, CloudServer.Request request, JSONArray messages,
            JSONObject body) throws Exception {
        String text = body.optString("message").trim();
        if (text.isEmpty()) {
            throw new CloudServer.HttpError(422, "message is empty");
        }
        JSONObject message = new JSONObject().put("id", nextMessageId(server)).put("message", text)
                .put("dateCreated", DATE.format(java.time.Instant.now())).put("createdBy", request.userId());
        messages.put(message);
        return CloudServer.Response.json(201, AccountApi.data(message(message)));
    }

    /** One more than the highest message id of every topic and general chat. */
    private static String nextMessageId(CloudServer server) throws JSONException {
        long max = 0;
        JSONArray topics = server.state().getJSONArray("chatTopics");
        for (int i = 0; i < topics.length(); i++) {
            max = Math.max(max, highest(topics.getJSONObject(i).getJSONArray("messages")));
        }
        JSONObject general = server.state().getJSONObject("generalChats");
        for (java.util.Iterator<String> keys = general.keys(); keys.hasNext();) {
            max = Math.max(max, highest(general.getJSONArray(keys.next())));
        }
        return String.valueOf(max + 1);
    }

    private static long highest(JSONArray messages) {
        long max = 0;
        for (int i = 0; i < messages.length(); i++) {
            try {
                max = Math.max(max, Long.parseLong(messages.optJSONObject(i).optString("id")));
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    private static JSONObject message(JSONObject message) throws JSONException {
        return AccountApi.resource("chat-messages", message,
                AccountApi.pick(message, new String[] { "message", "dateCreated", "createdBy" }));
    }
}
