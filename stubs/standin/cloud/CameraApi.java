/*
 * Part of the cloud stand-in (see CloudServer): the camera service under /video/v1 (the paths of
 * CameraRequest's class comment). Each camera is a device of kind "camera" with its own state in
 * the seed's "cameras" (keyed by device id: serial, hardware, settings and the clips it recorded,
 * given as minutes before the server started); the clips are kept in "cameraClips". Clip media
 * and images are made by CameraMedia and served here with the same bearer token as the API.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CameraApi {

    /** Events per page when the request names no limit. */
    public static final int PAGE_SIZE = 4;

    private static final String[] SETTINGS = {"timezoneId", "timeFormat", "motionSensitivity", "alarmSound",
            "infrared", "microphone", "motionDetection", "humanoidDetectionEnabled", "privacyStatus", "statusLight"};

    private static CameraMedia sMedia;

    private CameraApi() {
    }

    static void register(CloudServer server) throws Exception {
        synchronized (CameraApi.class) {
            if (sMedia == null) {
                sMedia = new CameraMedia();
            }
        }
        seedClips(server);

        server.route("GET", "/video/v1/cameras/{id}", request -> info(server, request));
        server.route("PATCH", "/video/v1/cameras/{id}", request -> settings(server, request));
        server.route("DELETE", "/video/v1/cameras/{id}", request -> unregister(server, request));
        server.route("POST", "/video/v1/cameras/{id}/capture", request -> capture(server, request));
        server.route("GET", "/video/v1/cameras/{id}/events", request -> events(server, request));
        server.route("GET", "/video/v1/events/{id}", request -> {
            synchronized (server.state()) {
                JSONObject clip = visibleClip(server, request);
                return AccountApi.data(new JSONObject().put("id", clip.getString("id")).put("type", "events")
                        .put("attributes", eventAttributes(server, clip)));
            }
        });
        server.route("GET", "/video/v1/clips/{id}", request -> {
            synchronized (server.state()) {
                return AccountApi.data(clip(server, visibleClip(server, request)));
            }
        });

        // media
        server.route("GET", "/video/v1/media/cameras/{id}/capture/{n}", request -> {
            JSONObject camera;
            synchronized (server.state()) {
                camera = camera(server, request);
            }
            return image(camera, parseLong(request.param("n")));
        });
        server.route("GET", "/video/v1/media/clips/{id}/thumb.jpg", request -> {
            JSONObject camera;
            JSONObject clip;
            synchronized (server.state()) {
                clip = visibleClip(server, request);
                camera = cameras(server).optJSONObject(clip.getString("deviceId"));
            }
            return image(camera, clip.getLong("startTime") / 1000);
        });
        server.route("GET", "/video/v1/media/clips/{id}/playlist.m3u8", request -> {
            synchronized (server.state()) {
                visibleClip(server, request);
            }
            return new CloudServer.Response(200, "application/vnd.apple.mpegurl", CameraMedia.playlist("segment0.ts"));
        });
        server.route("GET", "/video/v1/media/clips/{id}/segment0.ts", request -> {
            synchronized (server.state()) {
                visibleClip(server, request);
            }
            return new CloudServer.Response(200, "video/mp2t", sMedia.ts());
        });
        server.route("GET", "/video/v1/media/clips/{id}/clip.mp4", request -> {
            synchronized (server.state()) {
                visibleClip(server, request);
            }
            return new CloudServer.Response(200, "video/mp4", sMedia.mp4());
        });
    }

    /**
     * Records a clip of a camera that starts at the given time (ms), as the camera does on an
     * event; returns it ({"id","deviceId","startTime","duration","type"}).
     */
    public static JSONObject recordClip(CloudServer server, String deviceId, long startTime, String type, int duration)
            throws Exception {
        synchronized (server.state()) {
            JSONObject clip = new JSONObject().put("id", server.nextId("cameraClips")).put("deviceId", deviceId)
                    .put("startTime", startTime).put("duration", duration).put("type", type);
            server.state().getJSONArray("cameraClips").put(clip);
            return clip;
        }
    }

    /** The clips of a camera, as kept in "cameraClips". */
    public static List<JSONObject> clips(CloudServer server, String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (server.state()) {
            JSONArray clips = server.state().optJSONArray("cameraClips");
            for (int i = 0; clips != null && i < clips.length(); i++) {
                JSONObject clip = clips.optJSONObject(i);
                if (clip.optString("deviceId").equals(deviceId)) {
                    list.add(clip);
                }
            }
        }
        return list;
    }

    private static void seedClips(CloudServer server) throws JSONException {
        long now = System.currentTimeMillis();
        synchronized (server.state()) {
            JSONArray clips = new JSONArray();
            server.state().put("cameraClips", clips);
            JSONObject cameras = cameras(server);
            long id = 7001;
            for (Iterator<String> it = cameras.keys(); it.hasNext(); ) {
                String deviceId = it.next();
                JSONArray seeds = cameras.getJSONObject(deviceId).optJSONArray("clips");
                for (int i = 0; seeds != null && i < seeds.length(); i++) {
                    JSONObject seed = seeds.getJSONObject(i);
                    clips.put(new JSONObject().put("id", String.valueOf(id++)).put("deviceId", deviceId)
                            .put("startTime", now - seed.getLong("minutesAgo") * 60_000L)
                            .put("duration", seed.getInt("duration")).put("type", seed.getString("type")));
                }
            }
        }
    }

    private static JSONObject cameras(CloudServer server) {
        JSONObject cameras = server.state().optJSONObject("cameras");
        return cameras == null ? new JSONObject() : cameras;
    }

    /** The camera of the path's device {id}, when the caller may see it; else 404. Hold the lock. */
    private static JSONObject camera(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        JSONObject device = AccountApi.visibleDevice(server, request);
        JSONObject camera = cameras(server).optJSONObject(device.optString("id"));
        if (camera == null || !"camera".equals(device.optString("kind"))) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return camera;
    }

    private static boolean online(JSONObject device, JSONObject camera) {
        return device.optBoolean("onlineStatus", true) && camera.optInt("online", 1) == 1;
    }

    /** The clip of the path's {id}, when the caller may see its camera; else 404. Hold the lock. */
    private static JSONObject visibleClip(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        JSONArray clips = server.state().optJSONArray("cameraClips");
        String id = request.param("id");
        for (int i = 0; clips != null && i < clips.length(); i++) {
            JSONObject clip = clips.optJSONObject(i);
            if (clip.optString("id").equals(id)) {
                for (JSONObject device : AccountApi.visibleDevices(server, request.user())) {
                    if (device.optString("id").equals(clip.optString("deviceId"))) {
                        return clip;
                    }
                }
            }
        }
        throw new CloudServer.HttpError(404, "Not Found");
    }

    private static Object info(CloudServer server, CloudServer.Request request) throws Exception {
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            JSONObject device = server.find("devices", request.param("id"));
            JSONObject data = new JSONObject()
                    .put("id", device.getString("id"))
                    .put("name", device.optString("friendlyName"))
                    .put("serialNumber", camera.optString("serialNumber", device.optString("sn")))
                    .put("verificationCode", device.optString("verificationCode"))
                    .put("brand", device.optString("brand"))
                    .put("accountId", device.optString("accountId"))
                    .put("timezoneId", camera.optString("timezoneId", device.optString("timezone")))
                    .put("online", new JSONObject().put("value", online(device, camera) ? 1 : 0));
            for (Iterator<String> it = camera.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.equals("clips") && !key.equals("online") && !key.equals("color") && !data.has(key)) {
                    data.put(key, camera.get(key));
                }
            }
            return AccountApi.data(data);
        }
    }

    /** PATCH: the settings as getInfo reads them back; "name" renames the device. */
    private static Object settings(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            if (body.has("name")) {
                server.find("devices", request.param("id")).put("friendlyName", body.getString("name"));
            }
            for (String key : SETTINGS) {
                if (body.has(key)) {
                    camera.put(key, body.get(key));
                }
            }
        }
        return info(server, request);
    }

    private static Object unregister(CloudServer server, CloudServer.Request request) throws Exception {
        synchronized (server.state()) {
            camera(server, request);
            String id = request.param("id");
            cameras(server).remove(id);
            remove(server.state().optJSONArray("devices"), "id", id);
            remove(server.state().optJSONArray("deviceUsers"), "deviceId", id);
            remove(server.state().optJSONArray("cameraClips"), "deviceId", id);
        }
        return null;
    }

    private static void remove(JSONArray array, String key, String value) {
        for (int i = array == null ? -1 : array.length() - 1; i >= 0; i--) {
            if (value.equals(array.optJSONObject(i).optString(key))) {
                array.remove(i);
            }
        }
    }

    /** A new live image of an online camera: {"url"}. */
    private static Object capture(CloudServer server, CloudServer.Request request) throws Exception {
        synchronized (server.state()) {
            camera(server, request);
            JSONObject device = server.find("devices", request.param("id"));
            if (!online(device, cameras(server).getJSONObject(device.getString("id")))) {
                throw new CloudServer.HttpError(409, "Camera offline");
            }
        }
        return new JSONObject().put("url", server.getBaseUrl() + "/video/v1/media/cameras/"
                + request.param("id") + "/capture/" + System.currentTimeMillis());
    }

    /**
     * The events of a camera from "start" up to "end" (now when absent), newest first, a page of
     * "limit" (PAGE_SIZE when absent) at a time; "links.next" is relative to the service's
     * "/video" root, as CameraResponse follows it.
     */
    private static Object events(CloudServer server, CloudServer.Request request) throws Exception {
        long start = parseLong(request.query("start"));
        long end = request.query("end") == null ? System.currentTimeMillis() : parseLong(request.query("end"));
        int limit = (int) parseLong(request.query("limit"));
        int size = limit > 0 ? limit : PAGE_SIZE;
        int page = Math.max(1, (int) parseLong(request.query("page")));
        synchronized (server.state()) {
            camera(server, request);
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject clip : clips(server, request.param("id"))) {
                long time = clip.getLong("startTime");
                if (time >= start && time <= end) {
                    matching.add(clip);
                }
            }
            matching.sort((a, b) -> Long.compare(b.optLong("startTime"), a.optLong("startTime")));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * size; i < matching.size() && i < page * size; i++) {
                JSONObject clip = matching.get(i);
                data.put(new JSONObject().put("id", clip.getString("id")).put("type", "events")
                        .put("attributes", eventAttributes(server, clip)));
            }
            Object next = JSONObject.NULL;
            if (page * size < matching.size()) {
                StringBuilder link = new StringBuilder("/v1/cameras/").append(request.param("id"))
                        .append("/events?start=").append(start).append("&end=").append(end);
                if (limit > 0) {
                    link.append("&limit=").append(limit);
                }
                next = link.append("&page=").append(page + 1).toString();
            }
            return new JSONObject().put("data", data).put("links", new JSONObject().put("next", next));
        }
    }

    private static String media(CloudServer server, JSONObject clip, String name) {
        return server.getBaseUrl() + "/video/v1/media/clips/" + clip.optString("id") + "/" + name;
    }

    private static JSONObject eventAttributes(CloudServer server, JSONObject clip) throws JSONException {
        return new JSONObject()
                .put("deviceId", clip.getString("deviceId"))
                .put("startTime", clip.getLong("startTime"))
                .put("duration", clip.getInt("duration"))
                .put("type", clip.getString("type"))
                .put("size", sMedia.mp4().length)
                .put("playlistUrl", media(server, clip, "playlist.m3u8"))
                .put("thumbnailUrl", media(server, clip, "thumb.jpg"))
                .put("downloadUrl", media(server, clip, "clip.mp4"));
    }

    /** A clip as the clips API gives it: the MP4 file, played and downloaded progressively. */
    private static JSONObject clip(CloudServer server, JSONObject clip) throws JSONException {
        long start = clip.getLong("startTime");
        int duration = clip.getInt("duration");
        return new JSONObject()
                .put("id", clip.getString("id"))
                .put("url", media(server, clip, "clip.mp4"))
                .put("mediumUrl", media(server, clip, "clip.mp4"))
                .put("thumb", media(server, clip, "thumb.jpg"))
                .put("gif", "")
                .put("resolution", CameraMedia.WIDTH + "x" + CameraMedia.HEIGHT)
                .put("startTime", start)
                .put("endTime", start + duration * 1000L)
                .put("length", duration)
                .put("size", sMedia.mp4().length)
                .put("device", new JSONObject().put("id", clip.getString("deviceId")))
                .put("event", new JSONObject().put("type", clip.getString("type")));
    }

    /** A picture of the camera's view; doorbells see a square, the others 16:9. */
    private static CloudServer.Response image(JSONObject camera, long seed) throws Exception {
        String hardwareId = camera == null ? "" : camera.optString("hardwareId");
        boolean square = hardwareId.startsWith("CS-DB") || hardwareId.startsWith("CAM-DB");
        int rgb = 0x607080;
        try {
            rgb = Integer.parseInt(camera.optString("color", "#607080").substring(1), 16);
        } catch (RuntimeException ignored) {
        }
        byte[] jpeg = square ? CameraMedia.jpeg(320, 320, rgb, seed) : CameraMedia.jpeg(320, 180, rgb, seed);
        return new CloudServer.Response(200, "image/jpeg", jpeg);
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
