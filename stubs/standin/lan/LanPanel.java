/*
 * Stand-in for a Helix alarm panel on the home LAN (UDP port 8280), which can't be had here. It listens
 * on 127.0.0.1 only and answers the frames of the app's local HelixRequest (network.local) from the same
 * panel model the cloud stand-in keeps (state "helixPanels", see standin.cloud.HelixPanel): the
 * authentication frame (session key recovered with the panel user's password), then 3DES-encrypted
 * commands, answered in clear as [length, message type, payload...].
 */
package standin.lan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.telvilix.enums.helix.BasicType;
import com.telvilix.enums.helix.CommandClass;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.Mapable;
import com.telvilix.enums.helix.SpecificType;

import standin.cloud.CloudServer;
import standin.cloud.HelixPanel;

/**
 * A daemon thread receives each datagram and passes it to the synchronized answer(), so the
 * per-sender session keys and the log of received command types change under one lock. An
 * authentication frame looks up the named user in the cloud state and keeps, for that sender's
 * address, the session key decrypted with the first 24 bytes of the SHA-256 of the user's
 * password. A command frame is ignored when its sender has no key or its encrypted part is not a
 * multiple of 8 bytes. The panel's JSON is read while locking on the cloud state object.
 */
public final class LanPanel {

    public static final int PORT = 8280;

    private static final byte AUTHENTICATE = 0x01;
    private static final byte COMMAND = 0x02;
    private static final byte PANEL_STATUS = 0x10;
    private static final byte HIGHEST_USED_INDICES = 0x11;
    private static final byte EXPANSION_SLOT_3_INFO = 0x12;
    private static final byte SET_ARMING_LEVEL = 0x13;
    private static final byte ZWAVE_COMMAND_CLASSES = 0x45;
    private static final byte ZWAVE_NODE_LIST = 0x4D;
    private static final byte ZWAVE_PROTOCOL_INFO = 0x4F;

    private static final byte ZWAVE_DATA = 0x10;
    private static final byte ZWAVE_FAILED = 0x08;

    /** Alarm types as the status frame carries them (5 bits). */
    private static final String[] ALARM_TYPES = {"No Alarm", "Fire", "Carbon Monoxide", "Panic", "Intrusion",
            "Tamper", "Auxiliary", "Low Temperature", "High Temperature", "Water Level", "Silent Panic",
            "Generic Alarm"};

    private final CloudServer mServer;
    private final String mDeviceId;
    private final DatagramSocket mSocket;
    private final Map<SocketAddress, byte[]> mSessions = new HashMap<>();
    private final List<Byte> mCommands = new ArrayList<>();
    private volatile boolean mStopped;

    private LanPanel(CloudServer server, String deviceId) throws Exception {
        mServer = server;
        mDeviceId = deviceId;
        mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    /** Starts the panel of this device id of the cloud stand-in on 127.0.0.1:8280. */
    public static LanPanel start(CloudServer server, String deviceId) throws Exception {
        LanPanel panel = new LanPanel(server, deviceId);
        Thread thread = new Thread(panel::receiveLoop, "lan-panel");
        thread.setDaemon(true);
        thread.start();
        return panel;
    }

    public void stop() {
        mStopped = true;
        mSocket.close();
    }

    /** The message types of the commands received so far, in order. */
    public synchronized List<Byte> commandsReceived() {
        return new ArrayList<>(mCommands);
    }

    private void receiveLoop() {
        byte[] buffer = new byte[512];
        while (!mStopped) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                byte[] answer = answer(packet.getSocketAddress(), Arrays.copyOf(packet.getData(), packet.getLength()));
                if (answer != null) {
                    mSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!mStopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] frame(byte type, byte... payload) {
        byte[] frame = new byte[2 + payload.length];
        frame[0] = (byte) frame.length;
        frame[1] = type;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private static byte[] keyOf(String password) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(password.getBytes(StandardCharsets.UTF_8)), 24);
    }

    private static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private synchronized byte[] answer(SocketAddress from, byte[] data) throws Exception {
        // the length byte counts the frame before encryption
        if (data.length < 2 || (data[0] & 0xFF) > data.length) {
            return null;
        }
        int length = data[0] & 0xFF;
        if (data[1] == AUTHENTICATE) {
            return authenticate(from, data, length);
        }
        byte[] key = mSessions.get(from);
        if (data[1] != COMMAND || key == null || (data.length - 2) % 8 != 0) {
            return null;
        }
        byte[] command = Arrays.copyOf(decrypt(Arrays.copyOfRange(data, 2, data.length), key), length - 2);
        mCommands.add(command[0]);
        return command(command[0], Arrays.copyOfRange(command, 1, command.length));
    }

    /** [length, AUTHENTICATE, sequence (2), user name length, user name, session key under the password key] */
    private byte[] authenticate(SocketAddress from, byte[] data, int length) throws Exception {
        ByteBuffer frame = ByteBuffer.wrap(data, 0, length);
        frame.position(4);
        byte[] name = new byte[frame.get() & 0xFF];
        frame.get(name);
        byte[] sealedKey = new byte[frame.remaining()];
        frame.get(sealedKey);
        String password = null;
        synchronized (mServer.state()) {
            JSONObject user = panelUser(new String(name, StandardCharsets.UTF_8));
            if (user != null && !user.optString("password").isEmpty()) {
                password = user.optString("password");
            }
        }
        if (password == null || sealedKey.length != 24) {
            mSessions.remove(from);
            return frame(AUTHENTICATE, (byte) 1);
        }
        mSessions.put(from, decrypt(sealedKey, keyOf(password)));
        return frame(AUTHENTICATE, (byte) 0);
    }

    private JSONObject panel() {
        JSONArray panels = mServer.state().optJSONArray("helixPanels");
        for (int i = 0; panels != null && i < panels.length(); i++) {
            if (mDeviceId.equals(panels.optJSONObject(i).optString("deviceId"))) {
                return panels.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject panelUser(String userName) {
        JSONObject panel = panel();
        JSONArray users = panel == null ? null : panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (userName.equals(users.optJSONObject(i).optString("userName"))) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private byte[] command(byte type, byte[] args) throws Exception {
        switch (type) {
            case PANEL_STATUS:
                return frame(type, status(HelixPanel.readItem(mServer, mDeviceId, "panelStatus")));
            case HIGHEST_USED_INDICES: {
                JSONObject indexes = HelixPanel.readItem(mServer, mDeviceId, "highestUsedIndexes");
                return frame(type, (byte) indexes.optInt("zoneIndex"), (byte) indexes.optInt("userIndex"),
                        (byte) indexes.optInt("fobIndex"), (byte) indexes.optInt("mobileDeviceIndex"),
                        (byte) indexes.optInt("localSceneTriggerIndex"), (byte) indexes.optInt("localSceneActionIndex"),
                        (byte) indexes.optInt("localSceneIndex"), (byte) indexes.optInt("pingerIndex"), (byte) 0,
                        (byte) indexes.optInt("wirelessSirenIndex"), (byte) indexes.optInt("pinpadIndex"));
            }
            case EXPANSION_SLOT_3_INFO: {
                String slot;
                synchronized (mServer.state()) {
                    slot = panel().optString("expansionSlot3", "none");
                }
                return frame(type, (byte) (slot.toLowerCase().contains("zwave") ? 'A' : 'N'));
            }
            case SET_ARMING_LEVEL: {
                JSONObject command = new JSONObject().put("armingLevel", "level" + args[0])
                        .put("skipEntryDelay", (args[1] & 1) != 0).put("silent", (args[1] & 2) != 0)
                        .put("userNumber", args[2] & 0xFF);
                HelixPanel.command(mServer, mDeviceId, "setArmingLevel", command);
                return frame(type, (byte) 0);
            }
            case ZWAVE_NODE_LIST: {
                byte[] payload = new byte[30];
                payload[0] = ZWAVE_DATA;
                payload[1] = 0x01; // node 1, the panel's controller
                synchronized (mServer.state()) {
                    JSONArray nodes = panel().optJSONArray("zwaveNodes");
                    for (int i = 0; nodes != null && i < nodes.length(); i++) {
                        JSONObject node = nodes.optJSONObject(i);
                        int id = node == null ? 0 : node.optInt("nodeId", node.optInt("id"));
                        if (id >= 1 && id <= 232) {
                            payload[1 + (id - 1) / 8] |= (byte) (1 << ((id - 1) % 8));
                        }
                    }
                }
                return frame(type, payload);
            }
            case ZWAVE_PROTOCOL_INFO: {
                // [status, node, capability (2), basic, generic, specific]
                JSONObject node = node(args[0] & 0xFF);
                if (node == null) {
                    return frame(type, ZWAVE_FAILED);
                }
                int generic = code(GenericType.values(), node.optString("genericType"));
                int specific = 0;
                for (SpecificType value : SpecificType.values()) {
                    if (value.getJsonString().equals(node.optString("specificType")) && (value.getByteCode() >> 8) == generic) {
                        specific = value.getByteCode() & 0xFF;
                    }
                }
                return frame(type, ZWAVE_DATA, args[0], (byte) 0, (byte) 0,
                        (byte) code(BasicType.values(), node.optString("basicType")), (byte) generic, (byte) specific);
            }
            case ZWAVE_COMMAND_CLASSES: {
                // [status, node, command classes...]; the length byte counts them
                JSONObject node = node(args[0] & 0xFF);
                JSONArray classes = node == null ? null : node.optJSONArray("commandClasses");
                if (classes == null) {
                    return frame(type, ZWAVE_FAILED);
                }
                byte[] payload = new byte[2 + classes.length()];
                payload[0] = ZWAVE_DATA;
                payload[1] = args[0];
                for (int i = 0; i < classes.length(); i++) {
                    payload[2 + i] = (byte) code(CommandClass.values(), classes.optString(i));
                }
                return frame(type, payload);
            }
            default:
                if (type >= 0x40) {
                    // other Z-Wave requests: this panel model has no more to tell
                    return frame(type, ZWAVE_FAILED);
                }
                // entry lists (zones, users, fobs, scenes...): the app takes them from the cloud
                return frame(type);
        }
    }

    private JSONObject node(int nodeId) {
        synchronized (mServer.state()) {
            JSONArray nodes = panel().optJSONArray("zwaveNodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                if (nodes.optJSONObject(i).optInt("nodeId") == nodeId) {
                    return nodes.optJSONObject(i);
                }
            }
            return null;
        }
    }

    /** The Z-Wave code of a class named as the panel model names it (the app's enums carry both). */
    private static int code(Mapable[] values, String name) {
        for (Mapable value : values) {
            if (value.getJsonString().equals(name)) {
                return value.getByteCode();
            }
        }
        return 0;
    }

    /** The 14 bytes of a panel status: 9 flag bytes, one unused, config and status versions. */
    private static byte[] status(JSONObject status) {
        byte[] b = new byte[14];
        b[0] = bits(status, "acFailure", "lowBattery", "inCommDelay", "serverCommFail", "csCommFail");
        b[1] = (byte) (bits(status, null, "inEntryDelay", "inExitDelay") | (alarmType(status.optString("alarmType")) << 3));
        b[2] = (byte) alarmType(status.optString("alarmTypeMemory"));
        b[3] = bits(status, "openZones", "bypassedZones", "lowBatteryZones", "supervisoryZones", "tamperZones",
                "zoneAlarm", "armingProtest");
        b[4] = (byte) status.optInt("entryExitDelayTimer");
        b[5] = (byte) ((status.optInt("armingLevel", 1) & 0x0F)
                | (bits(status, null, null, null, null, null, "troubleBeepsActive", "chimeModeEnabled", "armingSilent")));
        b[6] = bits(status, "armingWithNoDelay", null, null, null, null, "troubleZones");
        ByteBuffer.wrap(b, 10, 4).putShort((short) status.optInt("configurationDataVersion"))
                .putShort((short) status.optInt("statusVersion"));
        return b;
    }

    private static byte bits(JSONObject status, String... keys) {
        int value = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && status.optBoolean(keys[i])) {
                value |= 1 << i;
            }
        }
        return (byte) value;
    }

    private static int alarmType(String name) {
        for (int i = 0; i < ALARM_TYPES.length; i++) {
            if (ALARM_TYPES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
