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

/**
 * Imitates a camera video service on the server's shared JSON state. Each route locks
 * server.state(), finds a camera the caller may see, and reads or changes that camera's entries.
 * Its media routes return generated pictures and one shared video, not anything recorded by a
 * device.
 */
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

        server.route("POST", "/video/v1/cameras", request -> register(server, request));
        server.route("GET", "/video/v1/cameras/{id}", request -> info(server, request));
        server.route("PATCH", "/video/v1/cameras/{id}", request -> settings(server, request));
        server.route("DELETE", "/video/v1/cameras/{id}", request -> unregister(server, request));
        server.route("POST", "/video/v1/cameras/{id}/capture", request -> capture(server, request));
        server.route("GET", "/video/v1/cameras/{id}/events", request -> events(server, request));
        server.route("POST", "/video/v1/cameras/{id}/reboot", request -> command(server, request, "reboot"));
        server.route("POST", "/video/v1/cameras/{id}/flip", request -> command(server, request, "flipped"));
        server.route("POST", "/video/v1/cameras/{id}/mirror", request -> command(server, request, "mirrored"));
        server.route("POST", "/video/v1/cameras/{id}/firmware/upgrade", request -> upgrade(server, request, true));
        server.route("GET", "/video/v1/cameras/{id}/firmware/upgrade", request -> upgrade(server, request, false));
        server.route("GET", "/video/v1/cameras/{id}/config/pir", request -> config(server, request, "pir", false));
        server.route("PUT", "/video/v1/cameras/{id}/config/pir", request -> config(server, request, "pir", true));
        server.route("GET", "/video/v1/cameras/{id}/config/chime", request -> config(server, request, "chime", false));
        server.route("PUT", "/video/v1/cameras/{id}/config/chime", request -> config(server, request, "chime", true));
        server.route("GET", "/video/v1/cameras/{id}/motion-detection-area", request -> motionArea(server, request, false));
        server.route("PUT", "/video/v1/cameras/{id}/motion-detection-area", request -> motionArea(server, request, true));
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
            // A real camera service returns a frame taken by the camera. Here the picture is drawn
            // by picture(): a flat tint with a bright box moved by the capture time in the URL, so
            // each capture URL gives a different but synthetic image.
            return image(camera, parseLong(request.param("n")));
        });
        server.route("GET", "/video/v1/media/clips/{id}/thumb.jpg", request -> {
            JSONObject camera;
            JSONObject clip;
            synchronized (server.state()) {
                clip = visibleClip(server, request);
                camera = cameras(server).optJSONObject(clip.getString("deviceId"));
            }
            // The thumbnail is drawn the same way, seeded by the clip's start time in seconds. It
            // is not a frame from the clip's video.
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
            // Every clip gets the same transport-stream bytes from CameraMedia, whatever its
            // camera, type or duration. A real service streams each clip's own recording.
            return new CloudServer.Response(200, "video/mp2t", sMedia.ts());
        });
        server.route("GET", "/video/v1/media/clips/{id}/clip.mp4", request -> {
            synchronized (server.state()) {
                visibleClip(server, request);
            }
            // As with the segment, every clip downloads the same MP4 bytes. Its stored duration
            // has no effect on the file served.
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
        return new CloudServer.Response(200, "image/jpeg", picture(camera, seed));
    }

    /** The camera's view as a JPEG (see image); the seed moves the bright box. */
    static byte[] picture(JSONObject camera, long seed) throws Exception {
        String hardwareId = camera == null ? "" : camera.optString("hardwareId");
        boolean square = hardwareId.startsWith("CS-DB") || hardwareId.startsWith("CAM-DB");
        int rgb = 0x607080;
        try {
            rgb = Integer.parseInt(camera.optString("color", "#607080").substring(1), 16);
        } catch (RuntimeException ignored) {
        }
        return square ? CameraMedia.jpeg(320, 320, rgb, seed) : CameraMedia.jpeg(320, 180, rgb, seed);
    }

    /** A recorded clip as an MP4 file. */
    static byte[] clipFile() {
        return sMedia.mp4();
    }

    //region registration, commands and doorbell settings
    /** The refusal of a registration, with the platform's code. */
    private static CloudServer.Response refused(int code) throws JSONException {
        return CloudServer.Response.json(400, new JSONObject().put("error",
                new JSONObject().put("data", new JSONObject().put("code", code))));
    }

    /**
     * POST {"qrCode"}: an account user claims a camera still in its box ("factoryCameras", keyed
     * by serial) with the registration string of its QR code ("<brand> <serial> <verification
     * code>[ <model>]", any whitespace between). The camera becomes a device of the user's
     * account with its settings, and the reply carries the camera ("vsData"). Refusals carry the
     * platform's code: 400 unreadable, 20002 unknown serial, 20010 wrong verification code, 20017
     * added by this account already, 20013 added by another account.
     */
    private static Object register(CloudServer server, CloudServer.Request request) throws Exception {
        String[] parts = request.json().optString("qrCode").trim().split("\\s+");
        if (parts.length < 3) {
            return refused(400);
        }
        String serial = parts[1];
        String code = parts[2];
        synchronized (server.state()) {
            JSONObject user = request.user();
            JSONObject factory = server.state().optJSONObject("factoryCameras");
            JSONObject boxed = factory == null ? null : factory.optJSONObject(serial);
            if (boxed == null) {
                for (JSONObject device : AccountApi.visibleDevices(server, user)) {
                    if (serial.equalsIgnoreCase(device.optString("sn"))) {
                        return refused(20017);
                    }
                }
                JSONArray devices = server.state().optJSONArray("devices");
                return refused(AccountApi.findBy(devices, "sn", serial) != null ? 20013 : 20002);
            }
            // a JSW camera's box holds no code: the app sets the camera's password and registers it as the code
            if (boxed.has("verificationCode") && !code.equals(boxed.optString("verificationCode"))) {
                return refused(20010);
            }
            String id = server.nextId("devices");
            String accountId = user.optString("parentId", "");
            if (accountId.isEmpty() || "null".equals(accountId)) {
                accountId = user.optString("id");
            }
            int hash = Math.abs(serial.hashCode());
            JSONObject device = new JSONObject().put("id", id).put("kind", "camera").put("accountId", accountId)
                    .put("friendlyName", serial).put("programId", 4096).put("autoCfg", 0).put("versionId", 1)
                    .put("onlineStatus", true)
                    .put("mac", String.format("00:1a:2b:%02x:%02x:%02x", (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF))
                    .put("timezone", "UTC").put("sn", serial).put("brand", boxed.optString("brand", "ezviz"))
                    .put("verificationCode", code);
            JSONObject camera = new JSONObject(boxed.toString());
            camera.remove("verificationCode");
            camera.remove("brand");
            camera.put("serialNumber", serial).put("online", camera.has("network") ? 1 : 0)
                    .put("recordMode", camera.optString("recordMode", "event"));
            server.state().getJSONArray("devices").put(device);
            if (server.state().optJSONObject("cameras") == null) {
                server.state().put("cameras", new JSONObject());
            }
            server.state().getJSONObject("cameras").put(id, camera);
            server.state().getJSONArray("deviceUsers").put(new JSONObject().put("id", server.nextId("deviceUsers"))
                    .put("deviceId", id).put("userId", user.optString("id")));
            factory.remove(serial);

            JSONObject vsData = new JSONObject().put("id", id)
                    .put("hardwareId", camera.optString("hardwareId"))
                    .put("brand", device.getString("brand"))
                    .put("channelNo", camera.optString("channelNo", "1"))
                    .put("isEncrypt", camera.optInt("isEncrypt"))
                    .put("verificationCode", code)
                    .put("manufacturer", camera.optString("manufacturer"))
                    .put("videoLevel", camera.optInt("videoLevel", 1))
                    .put("serverConfig", new JSONObject().put("url", server.getBaseUrl() + "/video/v1/uploads/" + id)
                            .put("credentials", new JSONObject().put("username", "cam-" + id).put("password", Long.toHexString(hash))));
            JSONObject data = new JSONObject().put("deviceSerial", serial).put("deviceName", serial)
                    .put("status", camera.getInt("online"));
            return new JSONObject().put("result", new JSONObject().put("data", data).put("vsData", vsData));
        }
    }

    /**
     * A command to an online camera: "reboot" counts the reboots, "flipped" and "mirrored" turn
     * the picture over (each call toggles).
     */
    private static Object command(CloudServer server, CloudServer.Request request, String what) throws Exception {
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            if (!online(server.find("devices", request.param("id")), camera)) {
                throw new CloudServer.HttpError(409, "Camera offline");
            }
            if (what.equals("reboot")) {
                // A reboot here only counts up "reboots". The camera stays online and every other
                // field is left as it was, whereas a real camera goes offline while it restarts.
                camera.put("reboots", camera.optInt("reboots") + 1);
            } else {
                camera.put(what, !camera.optBoolean(what));
            }
            return new JSONObject();
        }
    }

    /**
     * POST starts an upgrade to the camera's latest firmware ("ezviz.latestFirmware"); GET tells
     * its progress {status (0 running, 1 done), progress}. An upgrade takes five seconds.
     */
    private static Object upgrade(CloudServer server, CloudServer.Request request, boolean start) throws Exception {
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            JSONObject ezviz = camera.optJSONObject("ezviz");
            if (ezviz == null) {
                ezviz = new JSONObject();
                camera.put("ezviz", ezviz);
            }
            if (start) {
                if (!online(server.find("devices", request.param("id")), camera)) {
                    throw new CloudServer.HttpError(409, "Camera offline");
                }
                ezviz.put("upgradeStarted", System.currentTimeMillis());
                ezviz.put("upgrading", true);
                return new JSONObject();
            }
            if (!ezviz.optBoolean("upgrading")) {
                return new JSONObject().put("status", 1).put("progress", 100);
            }
            // Progress comes only from elapsed time, at 50 ms per percent. For example, 2600 ms
            // after the start this gives 52, and it reaches 100 at 5000 ms. A real firmware
            // upgrade depends on the download and install on the device. The new firmware is
            // applied only when a GET sees 100, not when the time passes.
            int progress = (int) Math.min(100, (System.currentTimeMillis() - ezviz.optLong("upgradeStarted")) / 50);
            if (progress >= 100) {
                ezviz.put("upgrading", false).remove("upgradeStarted");
                if (ezviz.has("latestFirmware")) {
                    ezviz.put("firmware", ezviz.getString("latestFirmware"));
                }
                return new JSONObject().put("status", 1).put("progress", 100);
            }
            return new JSONObject().put("status", 0).put("progress", progress);
        }
    }

    /** A doorbell's "config" part (pir {area, sensitivity}, chime {type, duration}): read or merge. */
    private static Object config(CloudServer server, CloudServer.Request request, String part, boolean write)
            throws Exception {
        JSONObject body = write ? request.json() : null;
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            JSONObject config = camera.optJSONObject("config");
            if (config == null) {
                config = new JSONObject();
                camera.put("config", config);
            }
            JSONObject values = config.optJSONObject(part);
            if (values == null) {
                values = new JSONObject();
                config.put(part, values);
            }
            if (write) {
                for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String key = it.next();
                    values.put(key, body.get(key));
                }
            }
            return new JSONObject(values.toString());
        }
    }

    /** The rectangular motion area, one bitmask per row as text: read or replace. */
    private static Object motionArea(CloudServer server, CloudServer.Request request, boolean write) throws Exception {
        JSONObject body = write ? request.json() : null;
        synchronized (server.state()) {
            JSONObject camera = camera(server, request);
            if (write) {
                String area = body.optString("motionDetectionArea");
                new JSONArray(area);
                camera.put("motionDetectionArea", area);
            }
            return new JSONObject().put("motionDetectionArea", camera.optString("motionDetectionArea", "[]"));
        }
    }
    //endregion

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
