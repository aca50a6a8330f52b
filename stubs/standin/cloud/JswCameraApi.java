/*
 * Part of the cloud stand-in (see CloudServer): what the camera service does for JSW cameras. The
 * JSW cameras of the seed (devices of brand "jsw", settings in "cameras", the P2P side in their
 * "p2p" object) are powered on as camera stand-ins (standin.jsw) that the P2P stand-in reaches by
 * serial number; the service hands out the cameras' upload credentials and names their latest
 * firmware.
 */
package standin.cloud;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.jsw.JswCamera;
import standin.jsw.JswCameras;

public final class JswCameraApi {

    private JswCameraApi() {
    }

    static void register(CloudServer server) throws Exception {
        JswCameras.clear();
        synchronized (server.state()) {
            JSONArray devices = server.state().getJSONArray("devices");
            JSONObject cameras = server.state().optJSONObject("cameras");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                JSONObject camera = cameras == null ? null : cameras.optJSONObject(device.optString("id"));
                if ("jsw".equalsIgnoreCase(device.optString("brand")) && camera != null) {
                    JswCameras.add(fromSeed(device, camera)).setOnline(device.optBoolean("onlineStatus", true)
                            && camera.optInt("online", 1) == 1);
                }
            }
        }

        // new upload credentials of a camera: the camera's own user on the upload service
        server.route("POST", "/video/v1/cameras/{id}/server-credentials", request -> {
            synchronized (server.state()) {
                JSONObject device = jswDevice(server, request);
                String id = device.getString("id");
                JSONObject credentials = new JSONObject().put("username", "cam-" + id)
                        .put("password", Long.toHexString(Double.doubleToLongBits(Math.random())));
                JSONObject creds = new JSONObject().put("url", server.getBaseUrl() + "/video/v1/uploads/" + id)
                        .put("credentials", credentials);
                server.state().getJSONObject("cameras").getJSONObject(id).put("serverCredentials", creds);
                return creds;
            }
        });
        server.route("GET", "/video/v1/cameras/{id}/firmware/latest", request -> {
            synchronized (server.state()) {
                JSONObject device = jswDevice(server, request);
                JSONObject p2p = server.state().getJSONObject("cameras").getJSONObject(device.getString("id"))
                        .optJSONObject("p2p");
                JSONObject latest = p2p == null ? null : p2p.optJSONObject("latestFirmware");
                if (latest == null) {
                    throw new CloudServer.HttpError(404, "Not Found");
                }
                return latest;
            }
        });
    }

    /** The path's JSW camera device, when the caller may see it; else 404. Hold the lock. */
    private static JSONObject jswDevice(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        JSONObject device = AccountApi.visibleDevice(server, request);
        JSONObject cameras = server.state().optJSONObject("cameras");
        if (!"jsw".equalsIgnoreCase(device.optString("brand")) || cameras == null
                || cameras.optJSONObject(device.optString("id")) == null) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return device;
    }

    /** A camera stand-in as the seed describes it: serial = DID, verification code = password. */
    public static JswCamera fromSeed(JSONObject device, JSONObject camera) throws Exception {
        JswCamera jsw = new JswCamera(camera.optString("serialNumber", device.optString("sn")),
                device.optString("verificationCode"));
        jsw.setNickname(device.optString("friendlyName"));
        jsw.setVideo(camera.optInt("videoLevel", 5), camera.optBoolean("infrared", true),
                camera.optBoolean("microphone", true), camera.optInt("privacyStatus", 0) == 1);
        TimeZone zone = TimeZone.getTimeZone(camera.optString("timezoneId", device.optString("timezone", "UTC")));
        int minutes = Math.abs(zone.getRawOffset()) / 60000;
        jsw.setTimezone(String.format("GMT%s%02d:%02d", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60),
                zone.useDaylightTime());
        JSONObject p2p = camera.optJSONObject("p2p");
        if (p2p != null) {
            jsw.setModel(p2p.getString("model"), p2p.getString("firmware"));
            jsw.setStorage(p2p.optInt("sdTotalMb"), p2p.optInt("sdFreeMb"));
            jsw.setMotionSensitivity(p2p.optInt("motionSensitivityDay", 60), p2p.optInt("motionSensitivityNight", 40));
            jsw.setMotionMasks(p2p.optInt("motionMaskDay", 0x1ffffff), p2p.optInt("motionMaskNight", 0x1ffffff));
            jsw.setObjectDetection(1, camera.optBoolean("humanoidDetectionEnabled"), p2p.optInt("personSensitivity", 50));
            JSONArray networks = p2p.optJSONArray("wifi");
            for (int i = 0; networks != null && i < networks.length(); i++) {
                jsw.addAccessPoint(networks.getString(i));
            }
            if (p2p.has("joinedWifi")) {
                jsw.joinWifi(p2p.getString("joinedWifi"), p2p.optString("wifiPassword"));
            }
        }
        return jsw;
    }
}
