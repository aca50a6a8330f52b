package com.telvilix.network.remote.commands;

import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.network.remote.SharedWebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key presses for the keypad of a legacy panel, sent over the cloud web socket as
 * <pre>
 * {"channel":"device.keypad", "command":{"deviceId":D, "cmd":"keyPress", "payload":{"keys":[…]}}}
 * </pre>
 * The panel answers with device.keypad events carrying the new display and lights (see
 * KeypadResponse).
 */
public class KeypadRequest {

    private KeypadRequest() {
    }

    public static void requestSendKeyPress(String deviceId, VirtualKeyStroke... keyStrokes) {
        try {
            JSONArray keys = new JSONArray();
            if (keyStrokes != null) {
                for (VirtualKeyStroke key : keyStrokes) {
                    keys.put(key.getJsonString());
                }
            }

            JSONObject command = new JSONObject();
            command.put("deviceId", deviceId);
            command.put("cmd", "keyPress");
            command.put("payload", new JSONObject().put("keys", keys));

            JSONObject frame = new JSONObject();
            frame.put("channel", "device.keypad");
            frame.put("command", command);
            SharedWebSocket.getInstance().send(frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
