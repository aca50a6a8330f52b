/*
 * Part of the cloud stand-in (see CloudServer): the EZVIZ platform behind the EZVIZ SDK stand-in
 * (com.videogo). It works on the camera state of the cloud: the cameras of the service ("cameras",
 * keyed by device id, found here by serial number) and the cameras still in their box
 * ("factoryCameras", keyed by serial), which join the platform once they are given a Wi-Fi network
 * or a cable and are claimed by an account through the camera service's register call. What the
 * platform knows of a device beyond the service's settings sits in the camera's "ezviz" object
 * (category, firmware, capabilities, stream qualities, storage card, pan/tilt position). The SDK
 * reaches the server started last in this process, as the SDK reaches its one platform.
 */
package standin.cloud;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EzvizCloud {

    /** The platform's error codes, as the SDK reports them. */
    public static final int ERROR_DEVICE_NOT_FOUND = 120002;
    public static final int ERROR_DEVICE_OFFLINE = 120007;
    public static final int ERROR_ADDED_BY_YOU = 120020;
    public static final int ERROR_NOT_ONLINE_YET = 120023;
    public static final int ERROR_NOT_SUPPORTED = 160000;

    /** A platform call that failed, with its code. */
    public static final class Failure extends Exception {
        public final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private static final int PAN_LIMIT = 10;

    private static volatile CloudServer sServer;

    private EzvizCloud() {
    }

    static void register(CloudServer server) {
        sServer = server;
    }

    private static CloudServer server() throws Failure {
        CloudServer server = sServer;
        if (server == null) {
            throw new Failure(ERROR_DEVICE_NOT_FOUND, "no platform");
        }
        return server;
    }

    /** The device of a claimed camera, or null. Hold the lock. */
    private static JSONObject device(CloudServer server, String serial) {
        JSONObject cameras = server.state().optJSONObject("cameras");
        for (Iterator<String> it = cameras == null ? null : cameras.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            JSONObject camera = cameras.optJSONObject(id);
            JSONObject device = server.find("devices", id);
            if (device != null && serial.equalsIgnoreCase(camera.optString("serialNumber", device.optString("sn")))) {
                return device;
            }
        }
        return null;
    }

    /** The camera of a serial, claimed or still in its box; else a "not found" failure. Hold the lock. */
    private static JSONObject camera(CloudServer server, String serial) throws Failure {
        if (serial != null) {
            JSONObject device = device(server, serial);
            if (device != null) {
                return server.state().optJSONObject("cameras").optJSONObject(device.optString("id"));
            }
            JSONObject factory = server.state().optJSONObject("factoryCameras");
            if (factory != null && factory.optJSONObject(serial) != null) {
                return factory.optJSONObject(serial);
            }
        }
        throw new Failure(ERROR_DEVICE_NOT_FOUND, "device " + serial + " not found");
    }

    private static JSONObject ezviz(JSONObject camera) throws JSONException {
        JSONObject ezviz = camera.optJSONObject("ezviz");
        if (ezviz == null) {
            ezviz = new JSONObject();
            camera.put("ezviz", ezviz);
        }
        return ezviz;
    }

    /** Whether the camera reaches the platform: a claimed one by its state, a new one once it has a network. */
    private static boolean online(CloudServer server, String serial, JSONObject camera) {
        JSONObject device = device(server, serial);
        if (device == null) {
            return camera.has("network");
        }
        return device.optBoolean("onlineStatus", true) && camera.optInt("online", 1) == 1;
    }

    private static String firmware(JSONObject ezviz) {
        return ezviz.optString("firmware", "V5.3.0 build 230512");
    }

    /**
     * What the platform tells of a device: {status (1 online), version, category, audio, ptz,
     * mirror, talk (0 none, 1 full duplex, 3 half duplex), upgrade, zoom, encrypt, videoLevel,
     * qualities[]}.
     */
    public static JSONObject deviceInfo(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = camera(server, serial);
            try {
                JSONObject ezviz = ezviz(camera);
                String hardwareId = camera.optString("hardwareId");
                JSONArray qualities = ezviz.optJSONArray("qualities");
                return new JSONObject()
                        .put("status", online(server, serial, camera) ? 1 : 0)
                        .put("version", firmware(ezviz))
                        .put("category", ezviz.optString("category", hardwareId.split("-A0")[0]))
                        .put("audio", ezviz.optBoolean("audio", true))
                        .put("ptz", ezviz.optBoolean("ptz", false))
                        .put("mirror", ezviz.optBoolean("mirror", false))
                        .put("talk", ezviz.optInt("talk", 0))
                        .put("upgrade", ezviz.optBoolean("upgrade", true))
                        .put("zoom", ezviz.optBoolean("zoom", false))
                        .put("encrypt", camera.optInt("isEncrypt", 0))
                        .put("videoLevel", camera.optInt("videoLevel", 1))
                        .put("qualities", qualities == null ? new JSONArray("[0,1,2]") : qualities);
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /** The firmware state: {current, latest, needUpgrade (0/1), upgrading (0/1), description}. */
    public static JSONObject deviceVersion(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = camera(server, serial);
            try {
                JSONObject ezviz = ezviz(camera);
                String current = firmware(ezviz);
                String latest = ezviz.optString("latestFirmware", current);
                return new JSONObject().put("current", current).put("latest", latest)
                        .put("needUpgrade", latest.equals(current) ? 0 : 1)
                        .put("upgrading", ezviz.optBoolean("upgrading") ? 1 : 0)
                        .put("description", latest.equals(current) ? "" : "Firmware " + latest);
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /**
     * The storage card: {status, formatRate}. Status 0 normal, 3 formatting, 4 no card; a format
     * takes three seconds on the camera.
     */
    public static JSONObject storage(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = camera(server, serial);
            try {
                JSONObject card = ezviz(camera).optJSONObject("sdcard");
                if (card == null) {
                    card = new JSONObject().put("status", 0);
                    ezviz(camera).put("sdcard", card);
                }
                long started = card.optLong("formatStarted");
                if (card.optInt("status") == 3 && started > 0) {
                    int rate = (int) Math.min(100, (System.currentTimeMillis() - started) / 30);
                    if (rate >= 100) {
                        card.put("status", 0).remove("formatStarted");
                    }
                    return new JSONObject().put("status", card.optInt("status")).put("formatRate", rate);
                }
                return new JSONObject().put("status", card.optInt("status")).put("formatRate", 0);
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /** Starts formatting the card; fails without a card or while the camera is offline. */
    public static void formatStorage(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = reachable(server, serial);
            JSONObject card = camera.optJSONObject("ezviz") == null ? null : camera.optJSONObject("ezviz").optJSONObject("sdcard");
            if (card != null && card.optInt("status") == 4) {
                throw new Failure(ERROR_NOT_SUPPORTED, "no storage card");
            }
            try {
                ezviz(camera).put("sdcard", new JSONObject().put("status", 3)
                        .put("formatStarted", System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    private static JSONObject reachable(CloudServer server, String serial) throws Failure {
        JSONObject camera = camera(server, serial);
        if (!online(server, serial, camera)) {
            throw new Failure(ERROR_DEVICE_OFFLINE, "device " + serial + " offline");
        }
        return camera;
    }

    /** Renames a claimed device, as the camera service's rename does. */
    public static void setDeviceName(String serial, String name) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject device = device(server, serial);
            if (device == null) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, "device " + serial + " not found");
            }
            try {
                device.put("friendlyName", name);
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /** Sets the stream quality of a claimed, online camera to one it offers. */
    public static void setVideoLevel(String serial, int level) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = reachable(server, serial);
            try {
                JSONArray qualities = deviceInfo(serial).getJSONArray("qualities");
                boolean offered = false;
                for (int i = 0; i < qualities.length(); i++) {
                    offered |= qualities.getInt(i) == level;
                }
                if (!offered) {
                    throw new Failure(ERROR_NOT_SUPPORTED, "video level " + level + " not offered");
                }
                camera.put("videoLevel", level);
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /**
     * Moves a pan/tilt camera one step (on "start"; "stop" ends the move) in a direction: up,
     * down, left or right. Returns the new position {pan, tilt}; a camera without pan/tilt, or at
     * its limit, refuses.
     */
    public static JSONObject ptz(String serial, String direction, boolean start) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = reachable(server, serial);
            try {
                JSONObject ezviz = ezviz(camera);
                if (!ezviz.optBoolean("ptz", false)) {
                    throw new Failure(ERROR_NOT_SUPPORTED, "no pan/tilt");
                }
                JSONObject position = ezviz.optJSONObject("position");
                if (position == null) {
                    position = new JSONObject().put("pan", 0).put("tilt", 0);
                    ezviz.put("position", position);
                }
                if (start) {
                    String axis = direction.equals("left") || direction.equals("right") ? "pan" : "tilt";
                    int step = direction.equals("right") || direction.equals("up") ? 1 : -1;
                    int next = position.optInt(axis) + step;
                    if (Math.abs(next) > PAN_LIMIT) {
                        throw new Failure(ERROR_NOT_SUPPORTED, "at the " + direction + " limit");
                    }
                    position.put(axis, next);
                }
                return new JSONObject(position.toString());
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /** Whether the camera flips its picture (the camera service's flip and mirror turn it). */
    public static JSONObject orientation(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            JSONObject camera = camera(server, serial);
            try {
                return new JSONObject().put("flipped", camera.optBoolean("flipped"))
                        .put("mirrored", camera.optBoolean("mirrored"));
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
    }

    /** A new picture of an online camera's view, as a JPEG (what its stream shows now). */
    public static byte[] frame(String serial) throws Failure {
        CloudServer server = server();
        JSONObject camera;
        synchronized (server.state()) {
            camera = reachable(server, serial);
            try {
                camera = new JSONObject(camera.toString());
            } catch (JSONException e) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, e.getMessage());
            }
        }
        try {
            return CameraApi.picture(camera, System.currentTimeMillis() / 100);
        } catch (Exception e) {
            throw new Failure(ERROR_DEVICE_OFFLINE, e.getMessage());
        }
    }

    /** A recording of an online camera's stream, as an MP4 file. */
    public static byte[] recording(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            reachable(server, serial);
        }
        return CameraApi.clipFile();
    }

    /** Has a claimed, online camera take a picture; returns its address on the camera service. */
    public static String capture(String serial) throws Failure {
        CloudServer server = server();
        synchronized (server.state()) {
            reachable(server, serial);
            JSONObject device = device(server, serial);
            if (device == null) {
                throw new Failure(ERROR_DEVICE_NOT_FOUND, "device " + serial + " not added");
            }
            return server.getBaseUrl() + "/video/v1/media/cameras/" + device.optString("id") + "/capture/"
                    + System.currentTimeMillis();
        }
    }

    /**
     * Whether the platform takes the device in: null when it is online and may be added, else the
     * reason (added already, not online yet, unknown).
     */
    public static Failure probe(String serial) {
        try {
            CloudServer server = server();
            synchronized (server.state()) {
                JSONObject camera = camera(server, serial);
                if (device(server, serial) != null) {
                    return new Failure(ERROR_ADDED_BY_YOU, "device " + serial + " added already");
                }
                return online(server, serial, camera) ? null
                        : new Failure(ERROR_NOT_ONLINE_YET, "device " + serial + " not online");
            }
        } catch (Failure failure) {
            return failure;
        }
    }

    /**
     * A camera waiting for its network (in Wi-Fi configuration mode, near the phone) is given one:
     * with a network name it joins it and reaches the platform. Returns false when no such camera
     * listens.
     */
    public static boolean joinNetwork(String serial, String ssid, String password) {
        try {
            CloudServer server = server();
            synchronized (server.state()) {
                JSONObject camera = camera(server, serial);
                if (ssid == null || ssid.isEmpty()) {
                    return false;
                }
                camera.put("network", new JSONObject().put("ssid", ssid).put("secured", password != null && !password.isEmpty()));
                if (device(server, serial) != null) {
                    camera.put("online", 1);
                }
                return true;
            }
        } catch (Failure | JSONException e) {
            return false;
        }
    }

    /** The serial of the camera still in its box that has this verification code, or null. */
    public static String boxedCamera(String verificationCode) {
        try {
            CloudServer server = server();
            synchronized (server.state()) {
                JSONObject factory = server.state().optJSONObject("factoryCameras");
                for (Iterator<String> it = factory == null ? null : factory.keys(); it != null && it.hasNext(); ) {
                    String serial = it.next();
                    JSONObject camera = factory.optJSONObject(serial);
                    if (camera != null && camera.has("verificationCode")
                            && camera.optString("verificationCode").equals(verificationCode)) {
                        return serial;
                    }
                }
                return null;
            }
        } catch (Failure e) {
            return null;
        }
    }

    /** A camera is plugged into the router with a cable: it reaches the platform through it. */
    public static boolean plugIn(String serial) {
        try {
            CloudServer server = server();
            synchronized (server.state()) {
                JSONObject camera = camera(server, serial);
                camera.put("network", new JSONObject().put("wired", true));
                if (device(server, serial) != null) {
                    camera.put("online", 1);
                }
                return true;
            }
        } catch (Failure | JSONException e) {
            return false;
        }
    }

    /** The network a camera was given, {ssid, secured} or {wired}, or null. */
    public static JSONObject network(String serial) {
        try {
            CloudServer server = server();
            synchronized (server.state()) {
                JSONObject network = camera(server, serial).optJSONObject("network");
                return network == null ? null : new JSONObject(network.toString());
            }
        } catch (Failure | JSONException e) {
            return null;
        }
    }
}
