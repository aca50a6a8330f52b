/*
 * Turns binary Z-Wave responses from a local bridge into local broadcasts, content-provider writes
 * and JSON reports handed to ZWaveResponseUtil. Most public handlers skip the two leading frame
 * bytes, slice so index 0 is the command status, and call checkStatus, which consumes that byte,
 * broadcasts progress or failure, and returns true only for the data statuses. Data handlers then
 * read an endpoint byte when the status is a multichannel one, then the node id and the command
 * payload, and build a commandClass/command/data JSON object. The buffer position is the state
 * these steps share, so the order of reads must follow the frame layout. The node-list handler
 * also issues follow-up requests through HelixRequest and sleeps the calling thread between them.
 */
package com.telvilix.network.local.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.BarrierOperatorState;
import com.telvilix.enums.helix.BasicType;
import com.telvilix.enums.helix.CommandClass;
import com.telvilix.enums.helix.CommandStatus;
import com.telvilix.enums.helix.ErrorType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.SpecificType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static response handlers; each public one takes the bridge's device id and the raw
 * response buffer, and some also take a Connection for follow-up requests.
 */
public class ZWaveResponse {

    /**
     * Reads the status byte at the buffer's current position and returns true only for the four
     * DATA statuses, leaving the position right after the status so the caller can read the
     * endpoint or node id next. Other listed statuses return false after a broadcast tagged with
     * EXTRA_DEVICE_ID; for ERROR and FAILED it also consumes the error type and node id bytes and
     * either passes the node to ZWaveResponseUtil.processRemoveDevice or records the error on its
     * row. Statuses not named in the switch return false with no broadcast.
     */
    private static boolean checkStatus(String deviceId, ByteBuffer buffer) {
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(App.getInstance());

        // Advances the position by one; handlers that later use buffer.get(0) or rewind depend on
        // this byte sitting at index 0 of their slice.
        CommandStatus status = CommandStatus.getFromValue(buffer.get());
        final Intent intent = new Intent();
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);

        switch (status) {
            case COMPLETE:
                intent.setAction("ACTION_ZWAVE_COMPLETE");
                broadcastManager.sendBroadcast(intent);
                break;
            case IN_PROGRESS:
            case IN_PROGRESS_S2_LEARN:
                intent.setAction("ACTION_ZWAVE_IN_PROG");
                broadcastManager.sendBroadcast(intent);
                break;
            case IN_PROGRESS_S0_WARNING:
                intent.setAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
                broadcastManager.sendBroadcast(intent);
                break;
            case WAITING:
                intent.setAction("ACTION_ZWAVE_WAITING");
                broadcastManager.sendBroadcast(intent);
                break;
            case WAITING_S2_DSK:
                intent.setAction("ACTION_ZWAVE_WAITING_S2_DSK");
                broadcastManager.sendBroadcast(intent);
                break;
            case IN_PROGRESS_S2_DSK:
                intent.setAction("ACTION_ZWAVE_IN_PROG_S2_DSK");
                broadcastManager.sendBroadcast(intent);
                break;
            case ERROR:
            case FAILED:
                // The failure broadcast goes out before the error payload is parsed, so listeners
                // get it whatever the error type turns out to be.
                intent.setAction("ACTION_ZWAVE_FAILED");
                broadcastManager.sendBroadcast(intent);
                // The failure payload is an error type byte followed by the node id byte, both
                // read as unsigned values.
                short errorType = HelixProtocol.ensurePositiveByte(buffer.get());
                short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

                // For special error types of NODE_NOT_FOUND and NODE_FAILED, the node has
                // already been removed from the network, so remove from the database.
                switch (ErrorType.getFromValue(errorType)) {
                    case NODE_NOT_FOUND:
                    case NODE_FAILED:
                        ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
                        break;
                    default:
                        // Any other error type is kept as a JSON object with a single errorType
                        // field in the node's error_data column; an exception while building or
                        // writing it is only printed, and the method still returns false.
                        try {
                            ErrorType error = ErrorType.getFromValue(errorType);
                            JSONObject errorObject = new JSONObject();
                            errorObject.put("errorType",
                                    error.getJsonString());

                            ContentValues values = new ContentValues();
                            values.put("error_data",
                                    errorObject.toString());
                            ContentResolver contentResolver = App.getInstance().getContentResolver();
                            // The row is matched on both the bridge device id and the node id,
                            // through the URI that ZWaveResponseUtil resolves for that node.
                            contentResolver.update(
                                    ZWaveResponseUtil.getZwaveNodeUri(contentResolver, deviceId, nodeId),
                                    values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[] { deviceId, String.valueOf(nodeId) });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

                break;
            case DATA:
            case DATA_UNSOLICITED:
            case DATA_MULTICHANNEL:
            case DATA_MULTICHANNEL_UNSOLICITED:
                // Continue with Z-Wave-specific processing of the response.
                return true;
        }

        return false;
    }

    /**
     * Asks the bridge for a node's protocol info, command classes and names. Protocol info and
     * command classes come back through processZwaveProtocolInfo and processZwaveCommandClasses,
     * which fill the type and command_data columns that processZwaveNodeList checks to decide
     * whether a node still needs this call.
     */
    private static void getNodeDetails(Connection connection, int nodeId) {
        HelixRequest.requestZwaveProtocolInfo(connection, nodeId);
        HelixRequest.requestZwaveCommandClasses(connection, nodeId);
        HelixRequest.requestZwaveDeviceNames(connection, nodeId, nodeId);
    }

    /**
     * Rewinds to index 0 and rereads the status, so it must be given a buffer whose first byte is
     * the status. The rewind leaves the position at 1, the same place checkStatus leaves it on the
     * data path, so callers can read the endpoint byte straight after.
     */
    private static boolean isMultiChannel(ByteBuffer buffer) {
        buffer.rewind();
        CommandStatus status = CommandStatus.getFromValue(buffer.get());
        return ((status == CommandStatus.DATA_MULTICHANNEL) ||
                (status == CommandStatus.DATA_MULTICHANNEL_UNSOLICITED));
    }

    /**
     * Acts only on a COMPLETE status: reads the new node id and hands it to
     * ZWaveResponseUtil.processAddedDevice with an empty error object. Progress and failure
     * statuses still get checkStatus's broadcasts; data statuses pass the guard but match no case
     * and do nothing.
     */
    public static void processZwaveAddDevice(String deviceId, ByteBuffer buffer) {
        // Skips the two leading frame bytes (length and response type); the slice then starts at
        // the status byte, so get(0) and rewind refer to it.
        buffer.position(2);
        buffer = buffer.slice();

        // checkStatus returns false for COMPLETE, so the second test is what lets a COMPLETE
        // response through; checkStatus has already broadcast ACTION_ZWAVE_COMPLETE by then.
        if (!checkStatus(deviceId, buffer)
                && CommandStatus.getFromValue(buffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }

        // Rewinds because checkStatus consumed the status byte; reading it again leaves the
        // position on the node id.
        buffer.rewind();
        CommandStatus status = CommandStatus.getFromValue(buffer.get());

        switch (status) {
            case COMPLETE:
                short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
                JSONObject errorObject = new JSONObject();
                ZWaveResponseUtil.processAddedDevice(deviceId, nodeId, errorObject);
                break;
        }
    }

    /**
     * Turns a basic report into a basicReport state: the single byte after the node id becomes
     * currentValue, read unsigned so 0xFF gives 255, and currentUnknown is always false.
     */
    public static void processZwaveBasicGetState(String deviceId,
            ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        // Single-channel responses report endpoint 0; multichannel ones carry the endpoint byte
        // before the node id.
        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "basic");
            data.put("command", "basicReport");
            JSONObject subData = new JSONObject();
            subData.put("currentValue",
                    HelixProtocol.ensurePositiveByte(buffer.get()));
            subData.put("currentUnknown", false);
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the battery byte as batteryLevel under the battery command class, read unsigned.
     */
    public static void processZwaveBatteryLevelState(String deviceId,
            ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        int batteryLevel = HelixProtocol.ensurePositiveByte(buffer.get());
        // Caps the level so anything above 100 is reported as 100; for example a raw 0xFF reads as
        // 255 and is sent as 100.
        batteryLevel = Math.min(batteryLevel, 100);

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "battery");
            data.put("command", "batteryReport");
            JSONObject subData = new JSONObject();
            subData.put("batteryLevel", batteryLevel);
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On COMPLETE, broadcasts ACTION_ZWAVE_RESET_COMPLETE with the device id, after the
     * ACTION_ZWAVE_COMPLETE that checkStatus already sent; other statuses produce only
     * checkStatus's broadcasts.
     */
    public static void processZwaveBoardReset(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)
                && CommandStatus.getFromValue(buffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }

        buffer.rewind();
        CommandStatus status = CommandStatus.getFromValue(buffer.get());

        switch (status) {
            case COMPLETE:
                final Intent intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager
                        .getInstance(App.getInstance())
                        .sendBroadcast(intent);
                break;
        }
    }

    public static void processZwaveCheckOnlineStatus(String deviceId, ByteBuffer buffer) {
    }

    /**
     * Stores the node's supported command classes as a JSON array of their names in command_data.
     * It does not slice: it rewinds and reads the length byte and the response-type byte itself,
     * so checkStatus reads the status at absolute index 2.
     */
    public static void processZwaveCommandClasses(String deviceId, ByteBuffer buffer) {
        buffer.rewind();
        short len = HelixProtocol.ensurePositiveByte(buffer.get());
        // Treats the length byte as also counting the length, type, status and node-id bytes, so
        // the rest are command-class bytes; for example a length of 10 gives six class bytes.
        short responseLen = (short) (len - 4);
        buffer.get(); // responseType

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        JSONArray commandClasses = new JSONArray();

        try {
            for (int i = 0; i < responseLen; i++) {
                short value = HelixProtocol.ensurePositiveByte(buffer.get());
                CommandClass commandClass = CommandClass.getFromValue(value);

                // Values with no CommandClass mapping and the MARK value are left out of the
                // array.
                if ((commandClass != null) && (commandClass != CommandClass.MARK)) {
                    commandClasses.put(commandClass.getJsonString());
                }
            }

            // Writes only when at least one class was recognised, and then also clears error_data;
            // with no recognised class the row is left as it was and the node still counts as
            // lacking details.
            if (commandClasses.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("command_data", commandClasses.toString());
                values.putNull("error_data");

                ContentResolver contentResolver = App.getInstance().getContentResolver();
                contentResolver.update(
                        ZWaveResponseUtil.getZwaveNodeUri(contentResolver, deviceId, nodeId),
                        values, "device_id_fkey = ? AND _id = ?",
                        new String[]{deviceId, String.valueOf(nodeId)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only the door lock mode: the lock-state byte is mapped through
     * ZWaveResponseUtil.getLockState, and the four bytes that follow are read past in frame order.
     */
    public static void processZwaveDoorLockState(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        final short lockState = HelixProtocol.ensurePositiveByte(buffer.get());
        // Handle modes, timeout and relock time are consumed but not put in the report.
        buffer.get(); // insideHandleMode
        HelixProtocol.ensurePositiveByte(buffer.get()); // outsideHandleMode
        HelixProtocol.ensurePositiveByte(buffer.get()); // lockTimeout
        HelixProtocol.ensurePositiveByte(buffer.get()); // autoRelockTime

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "doorLock");
            data.put("command", "doorLockOperationReport");
            JSONObject subData = new JSONObject();
            subData.put("currentDoorLockMode",
                    ZWaveResponseUtil.getLockState(lockState));
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the status and node id only; a data response produces no report and no database
     * change.
     */
    public static void processZwaveDoorLockUserCode(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        final int nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        // Nothing to do here.
    }

    /**
     * Like processZwaveDoorLockUserCode, only the status and node id are consumed and nothing is
     * reported or stored.
     */
    public static void processZwaveDoorLockUserMaxCount(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        final int nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        // Nothing to do here.
    }

    /**
     * Stores the sixteen bytes after the status as a JSON array in the s2_dsk column of the
     * HelixesTable row for this device id; no node id or endpoint is read, so the bytes start
     * right after the status.
     */
    public static void processZwaveDsk(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        JSONArray dskArray = new JSONArray();
        // Each byte is read unsigned, so 0xA5 is stored as 165 rather than -91.
        for (byte i = 0; i < 16; i++) {
            dskArray.put(HelixProtocol.ensurePositiveByte(buffer.get()));
        }

        ContentValues values = new ContentValues();
        values.put("s2_dsk", dskArray.toString());
        App.getInstance().getContentResolver().update(HelixesTable.CONTENT_URI, values,
                "device_id_fkey = ?", new String[] { deviceId });
    }

    /**
     * Maps the door state byte through BarrierOperatorState and reports it as a
     * barrierOperatorReport state.
     */
    public static void processZwaveGarageDoorState(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        final short doorState = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "barrierOperator");
            data.put("command", "barrierOperatorReport");
            JSONObject subData = new JSONObject();
            subData.put("state",
                    BarrierOperatorState.getFromValue(doorState).getJsonString());
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a generic command response by its command class and command bytes; only class
     * 0x31 is handled, with commands 0x05, 0x06 and 0x02, and any other pair is read and then
     * ignored.
     */
    public static void processZwaveGeneralGet(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        int commandClass = HelixProtocol.ensurePositiveByte(buffer.get());
        int command = HelixProtocol.ensurePositiveByte(buffer.get());

        // Each branch passes buffer.slice(), a view starting at the byte after the command byte,
        // so the sub-handler reads its payload from index 0.
        switch (commandClass) {
            case 0x31: // Sensor multi-level
                switch (command) {
                    case 0x05: // sensorMultilevelReport
                        // The endpoint is widened to short because processsZwaveSensorMultilevel
                        // takes a short; its value is unchanged.
                        processsZwaveSensorMultilevel(deviceId,
                                nodeId, (short) endpointId, buffer.slice());
                        break;
                    case 0x06: // sensorMultilevelSupportedScaleReport
                        processZwaveSensorMultilevelSupportedScalesReport(deviceId,
                                nodeId, endpointId, buffer.slice());
                        break;
                    case 0x02: // sensorMultilevelSupportedSensorReport
                        processZwaveSensorMultilevelSupportedSensorsReport(deviceId,
                                nodeId, endpointId, buffer.slice());
                        break;
                }
        }
    }

    /**
     * Uses checkStatus only for its broadcasts and ignores its result, then always requests the
     * node list, whatever status arrived.
     */
    public static void processZwaveLearnNetwork(String deviceId, ByteBuffer buffer, final Connection connection) {
        buffer.position(2);
        checkStatus(deviceId, buffer.slice());

        HelixRequest.requestZwaveNodes(connection);
    }

    /**
     * Reconciles the node table with the bridge's node bitmap, then asks for details of every node
     * still lacking them, and finally for network info. It inserts unknown nodes and re-requests
     * incomplete ones, deletes rows for nodes absent from the bitmap, then requeries all rows and
     * requests details with pauses, blocking the calling thread for at least three seconds.
     */
    public static void processZwaveNodeList(String deviceId, ByteBuffer buffer, final Connection connection) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        final ContentResolver contentResolver = App.getInstance().getContentResolver();
        Cursor cursor;
        StringBuilder where;
        ArrayList<String> whereArgs;

        // Check if old nodes should be removed from the bridge.
        where = new StringBuilder();
        where.append("device_id_fkey = ?");
        whereArgs = new ArrayList<>();

        // The bitmap is 29 bytes: MAX_NODES is 231, and 231 / 8 + 1 gives 29 loop iterations,
        // covering node ids 1 to 232.
        final int MAX_NODES = 29 * 8 - 1;
        String columns[] = new String[] {
                "_id",
                "basic_type",
                "generic_type",
                "specific_type",
                "command_data"
        };

        // The device list is a bit map. Look for all set bits and look up that node in the database.
        for (byte i = 0; i < (MAX_NODES / 8) + 1; i++) {
            // The byte is sign-extended into an int, but only bits 0 to 7 are tested, so a byte
            // such as 0x81 still yields bits 0 and 7.
            int x = buffer.get();
            for (byte j = 0; j < 8; j++) {
                if (((x >>> j) & 0x01) != 0) {
                    // Bit j of byte i stands for node i * 8 + j + 1; for example bit 0 of byte 0
                    // is node 1 and bit 3 of byte 2 is node 20.
                    int nodeId = (i * 8) + j + 1;

                    // Check if the node exists in the database. If not, add it.
                    if (nodeId > 1) {
                        // Every present node id is appended both as a placeholder and as its
                        // argument, building the keep list for the delete after the loop.
                        whereArgs.add(String.valueOf(nodeId));
                        where.append(" AND _id != ?");

                        cursor = contentResolver.query(
                                ZWaveDevicesTable.CONTENT_URI,
                                columns,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{ deviceId, String.valueOf(nodeId) },
                                null);
                        // An existing row missing any of its four detail columns triggers a
                        // details request right away.
                        if ((cursor != null) && (cursor.getCount() != 0)) {
                            if (cursor.moveToFirst()) {
                                String basicType = cursor.getString(cursor.getColumnIndexOrThrow(
                                        "basic_type"));
                                String genericType = cursor.getString(cursor.getColumnIndexOrThrow(
                                        "generic_type"));
                                String specificType = cursor.getString(cursor.getColumnIndexOrThrow(
                                        "specific_type"));
                                String commandData = cursor.getString(cursor.getColumnIndexOrThrow(
                                        "command_data"));

                                if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) ||
                                        TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                                    getNodeDetails(connection, nodeId);
                                }
                            }
                        } else {
                            // A new row holds only the device id and node id; its empty detail
                            // columns make the second pass below request its details.
                            ContentValues values = new ContentValues();
                            values.put("device_id_fkey", deviceId);
                            values.put("_id", nodeId);
                            contentResolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        // With no node above 1 set in the bitmap nothing is deleted, so an empty bitmap leaves all
        // stored rows in place; otherwise every row for this device whose id is not in the keep
        // list is deleted.
        if (whereArgs.size() > 0) {
            // The first placeholder is the device id, followed by the node ids to keep.
            whereArgs.add(0, deviceId);
            String[] array = new String[whereArgs.size()];
            whereArgs.toArray(array);
            contentResolver.delete(ZWaveDevicesTable.CONTENT_URI, where.toString(), array);
        }

        // Pause to ensure last request completes first before initiating the next.
        SystemClock.sleep(3000);

        // Now load any nodes from the database that do not have detail information yet.
        cursor = contentResolver.query(
                ZWaveDevicesTable.CONTENT_URI,
                columns,
                "device_id_fkey = ?",
                new String[]{ deviceId },
                null);
        // This pass sees the rows inserted above, so new nodes get their details requested here;
        // rows already re-requested in the first pass are requested again if their columns are
        // still empty by now.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int nodeId = cursor.getInt(cursor.getColumnIndexOrThrow(
                            "_id"));
                    String basicType = cursor.getString(cursor.getColumnIndexOrThrow(
                            "basic_type"));
                    String genericType = cursor.getString(cursor.getColumnIndexOrThrow(
                            "generic_type"));
                    String specificType = cursor.getString(cursor.getColumnIndexOrThrow(
                            "specific_type"));
                    String commandData = cursor.getString(cursor.getColumnIndexOrThrow(
                            "command_data"));

                    if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) ||
                            TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                        getNodeDetails(connection, nodeId);
                        // Spaces successive detail requests half a second apart, so each
                        // incomplete node adds half a second to the time the thread is blocked.
                        SystemClock.sleep(500);
                    }
                } while (cursor.moveToNext());
            }
            // Closed here because the cursor variable was reused from the first pass, which closed
            // its own cursors inside the loop.
            cursor.close();
        }

        // Request the network info once the node details have been requested.
        HelixRequest.requestZwaveNetworkInfo(connection);
    }

    /**
     * Same flow as processZwaveBoardReset, broadcasting ACTION_ZWAVE_OPTIMIZE_COMPLETE on COMPLETE
     * after checkStatus's ACTION_ZWAVE_COMPLETE.
     */
    public static void processZwaveOptimizeNetwork(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)
                && CommandStatus.getFromValue(buffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }

        buffer.rewind();
        CommandStatus status = CommandStatus.getFromValue(buffer.get());

        switch (status) {
            case COMPLETE:
                final Intent intent = new Intent("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager
                        .getInstance(App.getInstance())
                        .sendBroadcast(intent);
                break;
        }
    }

    /**
     * Fills a node's basic_type, generic_type and specific_type columns and clears error_data,
     * from a payload of node id, a two-byte capability field that is skipped, a basic type byte
     * and a two-byte generic/specific pair.
     */
    public static void processZwaveProtocolInfo(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        buffer.getShort(); // capability

        short basicType = HelixProtocol.ensurePositiveByte(buffer.get());
        // The pair is read as one unsigned 16-bit value: the high byte is the generic type, while
        // the specific type is looked up by the whole value; for example 0x1001 gives generic 0x10
        // and specific key 0x1001.
        int genericAndSpecificType = HelixProtocol.ensurePositiveShort(buffer.getShort());
        short genericType = (short) (genericAndSpecificType >>> 8);
        int specificType = genericAndSpecificType;

        final GenericType generic = GenericType.getFromValue(genericType);
        final SpecificType specific = SpecificType.getFromValue(specificType);
        // If either type has no mapping nothing is written, so the row keeps its empty type
        // columns and processZwaveNodeList will request its details again.
        if ((generic == null) || (specific == null)) {
            // Received a generic type or specific type that isn't supported.
            return;
        }
        String genericStr = generic.getJsonString();
        String specificStr = specific.getJsonString();

        ContentValues values = new ContentValues();
        values.put("basic_type",
                BasicType.getFromValue(basicType).getJsonString());
        values.put("generic_type", genericStr);
        values.put("specific_type", specificStr);
        values.putNull("error_data");

        // The URI is chosen from the generic and specific type names rather than by looking up the
        // existing row.
        final Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(genericStr, specificStr);
        App.getInstance().getContentResolver().update(
                zwaveNodeUri, values,
                "device_id_fkey = ? AND _id = ?",
                new String[] { deviceId, String.valueOf(nodeId) });
    }

    /**
     * On COMPLETE, passes the reported node id to ZWaveResponseUtil.processRemoveDevice; other
     * statuses go no further than checkStatus's broadcasts and error handling.
     */
    public static void processZwaveRemoveDevice(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)
                && CommandStatus.getFromValue(buffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }

        buffer.rewind();
        CommandStatus status = CommandStatus.getFromValue(buffer.get());

        switch (status) {
            case COMPLETE:
                short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
                ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
                break;
        }
    }

    /**
     * Handles a failed-node removal without checkStatus, so no broadcast is sent for any status.
     * COMPLETE passes the node id to processRemoveDevice; ERROR and FAILED read the error type and
     * node id and handle them as checkStatus does; every other status is ignored.
     */
    public static void processZwaveRemoveFailedNode(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        CommandStatus status = CommandStatus.getFromValue(buffer.get());
        // Unmapped status bytes come back null and are dropped here, since switching on a null
        // enum would throw.
        if (status == null) {
            return; // Invalid status response.
        }

        switch (status) {
            case COMPLETE:
                short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
                ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
                break;
            case ERROR:
            case FAILED:
                short errorType = HelixProtocol.ensurePositiveByte(buffer.get());
                // Reuses the nodeId variable declared in the COMPLETE case, which Java scopes to
                // the whole switch block.
                nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

                // For special error types of NODE_NOT_FOUND and NODE_FAILED, the node has
                // already been removed from the network, so remove from the database.
                ErrorType error = ErrorType.getFromValue(errorType);
                switch (error) {
                    case NODE_NOT_FOUND:
                    case NODE_FAILED:
                        ZWaveResponseUtil.processRemoveDevice(deviceId, nodeId);
                        break;
                    default:
                        try {
                            JSONObject errorObject = new JSONObject();
                            errorObject.put("errorType",
                                    error.getJsonString());

                            ContentValues values = new ContentValues();
                            values.put("error_data",
                                    errorObject.toString());
                            ContentResolver contentResolver = App.getInstance().getContentResolver();
                            contentResolver.update(
                                    ZWaveResponseUtil.getZwaveNodeUri(contentResolver, deviceId, nodeId),
                                    values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[] { deviceId, String.valueOf(nodeId) });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Reads the endpoint and node id, then hands a slice starting at the sensor type byte to the
     * shared scale-report parser.
     */
    public static void processZwaveSensorMultilevelSupportedScalesGet(String deviceId,
            ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        processZwaveSensorMultilevelSupportedScalesReport(deviceId,
                nodeId, endpointId, buffer.slice());
    }

    /**
     * Builds a sensorMultilevelSupportedScaleReport keyed by sensor type name, mapping each scale
     * that type defines to whether its bit is set, and stores it as static state rather than a
     * live state report.
     */
    private static void processZwaveSensorMultilevelSupportedScalesReport(String deviceId,
            int nodeId, int endpointId, ByteBuffer buffer) {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();

        SensorType sensorType = SensorType.getFromValue(buffer.get());

        try {
            root.put("commandClass", "sensorMultilevel");
            root.put("command", "sensorMultilevelSupportedScaleReport");

            JSONObject subData = new JSONObject();
            byte scales = buffer.get();

            // 4 bits available for scales.
            for (byte i = 0; i < 4; i++) {
                // Tests bits 0 to 3 of the scales byte; for example 0x05 marks scales 0 and 2
                // supported and 1 and 3 not.
                boolean enabled = (scales & (1 << i)) == (1 << i);
                SensorScale scale = sensorType.getScale(i);
                // Bit positions with no scale defined for this sensor type get no key.
                if (scale != null) {
                    subData.put(scale.getJsonString(), enabled);
                }
            }

            data.put(sensorType.getJsonString(), subData);

            root.put("data", data);
            ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, endpointId, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same front end as processZwaveSensorMultilevelSupportedScalesGet, but the payload after the
     * node id is the supported-sensor bitmap.
     */
    public static void processZwaveSensorMultilevelSupportedSensorGet(String deviceId,
            ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        processZwaveSensorMultilevelSupportedSensorsReport(deviceId,
                nodeId, endpointId, buffer.slice());
    }

    /**
     * Turns a supported-sensor bitmap into a map from sensor type name to true or false, one key
     * per bit, and stores it as static state.
     */
    private static void processZwaveSensorMultilevelSupportedSensorsReport(String deviceId, int nodeId,
            int endpointId, ByteBuffer buffer) {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            root.put("commandClass", "sensorMultilevel");
            root.put("command", "sensorMultilevelSupportedSensorReport");

            // Loops over the slice's capacity, which covers every byte left in the frame from
            // where the slice was taken, so the whole remaining payload is read as bitmap.
            for (byte i = 0; i < buffer.capacity(); i++) {
                byte sensorSupports = buffer.get();
                byte startSensorType = (byte) (i * 8);
                for (byte j = 0; j < 8; j++) {
                    byte bitSelect = (byte) (1 << j);
                    boolean enabled = (sensorSupports & bitSelect) == bitSelect;
                    // Bit j of byte i stands for sensor type i * 8 + j + 1; for example bit 0 of
                    // byte 0 is type 1 and bit 2 of byte 1 is type 11.
                    SensorType sensorType = SensorType.getFromValue((byte) (startSensorType + j + 1));
                    data.put(sensorType.getJsonString(), enabled);
                }
            }

            root.put("data", data);
            ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, endpointId, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a switch state exactly as a basic report: the value byte becomes currentValue under
     * the basic command class, with currentUnknown false.
     */
    public static void processZwaveSwitchState(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "basic");
            data.put("command", "basicReport");
            JSONObject subData = new JSONObject();
            subData.put("currentValue",
                    HelixProtocol.ensurePositiveByte(buffer.get()));
            subData.put("currentUnknown", false);
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a multilevel sensor value as a temperature and reports it under the TEMPERATURE
     * sensor type's key instead of a data key.
     */
    public static void processZwaveTemperature(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        // This byte sits between the node id and the control byte; reading it moves the position
        // onto the control byte.
        byte commandClassNumber = buffer.get();
        // The control byte packs size in bits 0-2, scale in bits 3-4 and precision in bits 5-7;
        // for example 0x42 means a two-byte value, scale bits 0 and two decimal places.
        byte controlByte = buffer.get();

        byte size = (byte) (controlByte & 0x7);
        // The scale bits stay in place rather than being shifted down, so TemperatureScale
        // receives 0x00, 0x08, 0x10 or 0x18.
        byte scale = (byte) (controlByte & 0x18);
        byte precision = (byte) ((controlByte & 0xE0) >> 5);

        // Sizes other than 1, 2 and 4 read no value bytes and report 0.
        int value = 0;
        switch (size) {
            case 1:
                value = buffer.get();
                break;
            case 2:
                // Multi-byte values are read signed, in the buffer's byte order, so negative
                // readings come through as negative.
                value = buffer.getShort();
                break;
            case 4:
                value = buffer.getInt();
                break;
        }

        // Divides by ten to the power of the precision; with control 0x42 and value bytes 0x09
        // 0x60, 2400 / 100 gives 24.0.
        float reportValue = (float) ((float) value / Math.pow(10, precision));

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "sensorMultilevel");
            data.put("command", "sensorMultilevelReport");
            JSONObject subData = new JSONObject();
            subData.put("scale",
                    TemperatureScale.getFromValue(scale).getJsonString());
            subData.put("sensorValue", reportValue);
            data.put(SensorType.TEMPERATURE.getJsonString(), subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the fan mode from one byte whose high bit is the off flag and whose low four bits
     * select the mode; for example 0x81 gives off true and mode value 1.
     */
    public static void processZwaveThermostatFanMode(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        byte fanMode = buffer.get();
        boolean off = (fanMode & 0x80) == 0x80;
        fanMode = (byte) (fanMode & 0x0F);
        final ThermostatFanMode type = ThermostatFanMode.getFromValue(fanMode);

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "thermostatFanMode");
            data.put("command", "thermostatFanModeReport");
            JSONObject subData = new JSONObject();
            subData.put("fanMode", type.getJsonString());
            subData.put("off", off);
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a thermostatFanModeSupportedReport from bitmask bytes. It works on the unsliced
     * buffer, reading the length and response-type bytes itself, so checkStatus sees the status at
     * index 2 and leaves the position at 3.
     */
    public static void processZwaveThermostatFanModeSupported(String deviceId,
            ByteBuffer buffer) {
        buffer.rewind();
        short len = HelixProtocol.ensurePositiveByte(buffer.get());
        short responseLen = (short) (len - 4);
        buffer.get(); // responseType

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        // isMultiChannel rewinds whatever it is given, so it gets a sliced duplicate starting at
        // the status byte and the original buffer's position is left alone; the cast matches
        // Buffer.position's Buffer return type.
        if (isMultiChannel(((ByteBuffer) buffer.duplicate().position(2)).slice())) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject root = new JSONObject();
            root.put("commandClass", "thermostatFanMode");
            root.put("command", "thermostatFanModeSupportedReport");

            // Every mode starts as false, so modes whose bits are clear or whose mask byte never
            // arrives are still present in the report.
            final JSONObject data = new JSONObject();
            data.put(ThermostatFanMode.AUTO_LOW.getJsonString(), false);
            data.put(ThermostatFanMode.LOW.getJsonString(), false);
            data.put(ThermostatFanMode.AUTO_HIGH.getJsonString(), false);
            data.put(ThermostatFanMode.HIGH.getJsonString(), false);
            data.put(ThermostatFanMode.AUTO_MEDIUM.getJsonString(), false);
            data.put(ThermostatFanMode.MEDIUM.getJsonString(), false);
            data.put(ThermostatFanMode.CIRCULATION.getJsonString(), false);
            data.put(ThermostatFanMode.HUMIDITY.getJsonString(), false);
            data.put(ThermostatFanMode.LEFT_RIGHT.getJsonString(), false);
            data.put(ThermostatFanMode.UP_DOWN.getJsonString(), false);
            data.put(ThermostatFanMode.QUIET.getJsonString(), false);

            // Mask byte 0 maps to nothing; byte 1 bits 0-7 map to AUTO_LOW through HUMIDITY and
            // byte 2 bits 0-2 to LEFT_RIGHT, UP_DOWN and QUIET, so 0x03 in byte 1 marks AUTO_LOW
            // and LOW supported. Bytes past 2 are consumed without effect.
            for (byte i = 0; i < responseLen; i++) {
                byte value = buffer.get(); // bitMask

                switch (i) {
                    case 1:
                        data.put(ThermostatFanMode.AUTO_LOW.getJsonString(),
                                (value & 0x1) == 0x1);
                        data.put(ThermostatFanMode.LOW.getJsonString(),
                                (value & 0x2) == 0x2);
                        data.put(ThermostatFanMode.AUTO_HIGH.getJsonString(),
                                (value & 0x4) == 0x4);
                        data.put(ThermostatFanMode.HIGH.getJsonString(),
                                (value & 0x8) == 0x8);
                        data.put(ThermostatFanMode.AUTO_MEDIUM.getJsonString(),
                                (value & 0x10) == 0x10);
                        data.put(ThermostatFanMode.MEDIUM.getJsonString(),
                                (value & 0x20) == 0x20);
                        data.put(ThermostatFanMode.CIRCULATION.getJsonString(),
                                (value & 0x40) == 0x40);
                        data.put(ThermostatFanMode.HUMIDITY.getJsonString(),
                                (value & 0x80) == 0x80);
                        break;
                    case 2:
                        data.put(ThermostatFanMode.LEFT_RIGHT.getJsonString(),
                                (value & 0x1) == 0x1);
                        data.put(ThermostatFanMode.UP_DOWN.getJsonString(),
                                (value & 0x2) == 0x2);
                        data.put(ThermostatFanMode.QUIET.getJsonString(),
                                (value & 0x4) == 0x4);
                        break;
                }
            }

            root.put("data", data);
            // Stored as static state, like the other supported-capability reports.
            ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, endpointId, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the fan state from the low four bits of its byte; the upper bits are dropped, so
     * 0x12 and 0x02 report the same state.
     */
    public static void processZwaveThermostatFanState(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        byte fanState = (byte) (buffer.get() & 0xF);
        final ThermostatFanState type = ThermostatFanState.getFromValue(fanState);

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "thermostatFanState");
            data.put("command", "thermostatFanStateReport");
            JSONObject subData = new JSONObject();
            subData.put("fanState", type.getJsonString());
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the thermostat mode from the low five bits of its byte; for example 0xE1 is looked
     * up as 1.
     */
    public static void processZwaveThermostatMode(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        byte thermostatMode = (byte) (buffer.get() & 0x1F);
        final ThermostatMode type = ThermostatMode.getFromValue(thermostatMode);

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "thermostatMode");
            data.put("command", "thermostatModeReport");
            JSONObject subData = new JSONObject();
            subData.put("mode", type.getJsonString());
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a thermostatModeSupportedReport the same way as the fan-mode version, reading length
     * and type itself and checking the multichannel status on a sliced duplicate.
     */
    public static void processZwaveThermostatModeSupported(String deviceId,
            ByteBuffer buffer) {
        buffer.rewind();
        short len = HelixProtocol.ensurePositiveByte(buffer.get());
        short responseLen = (short) (len - 4);
        buffer.get(); // responseType

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(((ByteBuffer) buffer.duplicate().position(2)).slice())) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject root = new JSONObject();
            root.put("commandClass", "thermostatMode");
            root.put("command", "thermostatModeSupportedReport");

            final JSONObject data = new JSONObject();
            data.put(ThermostatMode.OFF.getJsonString(), false);
            data.put(ThermostatMode.HEAT.getJsonString(), false);
            data.put(ThermostatMode.COOL.getJsonString(), false);
            data.put(ThermostatMode.AUTO.getJsonString(), false);
            data.put(ThermostatMode.AUX_HEAT.getJsonString(), false);
            data.put(ThermostatMode.RESUME.getJsonString(), false);
            data.put(ThermostatMode.FAN_ONLY.getJsonString(), false);
            data.put(ThermostatMode.FURNACE.getJsonString(), false);
            data.put(ThermostatMode.DRY_AIR.getJsonString(), false);
            data.put(ThermostatMode.MOIST_AIR.getJsonString(), false);
            data.put(ThermostatMode.AUTO_CHANGEOVER.getJsonString(), false);
            data.put(ThermostatMode.ENERGY_SAVE_HEAT.getJsonString(), false);
            data.put(ThermostatMode.ENERGY_SAVE_COOL.getJsonString(), false);
            data.put(ThermostatMode.AWAY.getJsonString(), false);
            data.put(ThermostatMode.FULL_POWER.getJsonString(), false);

            // Mask byte 1 maps bits 0-7 to OFF through FURNACE; byte 2 maps bits 0-5 to DRY_AIR
            // through AWAY and bit 7 to FULL_POWER, with bit 6 not tested. For example 0x81 in
            // byte 2 marks DRY_AIR and FULL_POWER; byte 0 and bytes past 2 change nothing.
            for (byte i = 0; i < responseLen; i++) {
                byte value = buffer.get(); // bitMask

                switch (i) {
                    case 1:
                        data.put(ThermostatMode.OFF.getJsonString(),
                                (value & 0x1) == 0x1);
                        data.put(ThermostatMode.HEAT.getJsonString(),
                                (value & 0x2) == 0x2);
                        data.put(ThermostatMode.COOL.getJsonString(),
                                (value & 0x4) == 0x4);
                        data.put(ThermostatMode.AUTO.getJsonString(),
                                (value & 0x8) == 0x8);
                        data.put(ThermostatMode.AUX_HEAT.getJsonString(),
                                (value & 0x10) == 0x10);
                        data.put(ThermostatMode.RESUME.getJsonString(),
                                (value & 0x20) == 0x20);
                        data.put(ThermostatMode.FAN_ONLY.getJsonString(),
                                (value & 0x40) == 0x40);
                        data.put(ThermostatMode.FURNACE.getJsonString(),
                                (value & 0x80) == 0x80);
                        break;
                    case 2:
                        data.put(ThermostatMode.DRY_AIR.getJsonString(),
                                (value & 0x1) == 0x1);
                        data.put(ThermostatMode.MOIST_AIR.getJsonString(),
                                (value & 0x2) == 0x2);
                        data.put(ThermostatMode.AUTO_CHANGEOVER.getJsonString(),
                                (value & 0x4) == 0x4);
                        data.put(ThermostatMode.ENERGY_SAVE_HEAT.getJsonString(),
                                (value & 0x8) == 0x8);
                        data.put(ThermostatMode.ENERGY_SAVE_COOL.getJsonString(),
                                (value & 0x10) == 0x10);
                        data.put(ThermostatMode.AWAY.getJsonString(),
                                (value & 0x20) == 0x20);
                        data.put(ThermostatMode.FULL_POWER.getJsonString(),
                                (value & 0x80) == 0x80);
                        break;
                }
            }

            root.put("data", data);
            ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, endpointId, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the thermostat operating state from the low four bits of its byte, so upper bits
     * never affect the lookup.
     */
    public static void processZwaveThermostatOperatingState(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());
        byte operatingState = (byte) (buffer.get() & 0xF);
        final ThermostatState type = ThermostatState.getFromValue(operatingState);

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "thermostatOperatingState");
            data.put("command", "thermostatOperatingStateReport");
            JSONObject subData = new JSONObject();
            subData.put("operatingState",
                    type.getJsonString());
            data.put("data", subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a thermostat setpoint from a type byte, a control byte and a signed value, handing
     * it to ZWaveResponseUtil.processThermostatSetpointReport rather than the generic state
     * report. An unmapped type or scale ends the handler with no report.
     */
    public static void processZwaveThermostatSetpoint(String deviceId, ByteBuffer buffer) {
        buffer.position(2);
        buffer = buffer.slice();

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(buffer)) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        ThermostatSetpointType type = ThermostatSetpointType.getFromValue(buffer.get());
        if (type == null) {
            return; // Invalid type.
        }

        byte controlByte = buffer.get();

        byte size = (byte) (controlByte & 0x7);
        // Only bit 3 of the control byte is kept for the scale, so TemperatureScale receives 0x00
        // or 0x08; bit 4 does not affect it.
        TemperatureScale scale =
                TemperatureScale.getFromValue((byte) (controlByte & 0x8));
        if (scale == null) {
            return; // Invalid scale.
        }
        byte precision = (byte) ((controlByte & 0xE0) >> 5);

        int value = 0;
        switch (size) {
            case 1:
                value = buffer.get();
                break;
            case 2:
                value = buffer.getShort();
                break;
            case 4:
                value = buffer.getInt();
                break;
        }

        // With control 0x22 and value bytes 0x00 0xD7 this gives a two-byte value of 215,
        // precision 1 and a reported 21.5.
        float reportValue = (float) ((float) value / Math.pow(10, precision));

        try {
            JSONObject data = new JSONObject();
            data.put("commandClass", "thermostatSetpoint");
            data.put("command", "thermostatSetpointReport");
            JSONObject subData = new JSONObject();
            subData.put("setpointType", type.getJsonString());
            subData.put("scale", scale.getJsonString());
            subData.put("value", reportValue);
            data.put("data", subData);

            ZWaveResponseUtil.processThermostatSetpointReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a thermostatSetpointSupportedReport with the same frame handling as the other
     * supported handlers, seeding each listed setpoint type with false before storing the report
     * as static state.
     */
    public static void processZwaveThermostatSetpointSupported(String deviceId,
            ByteBuffer buffer) {
        buffer.rewind();
        short len = HelixProtocol.ensurePositiveByte(buffer.get());
        short responseLen = (short) (len - 4);
        buffer.get(); // responseType

        if (!checkStatus(deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;
        if (isMultiChannel(((ByteBuffer) buffer.duplicate().position(2)).slice())) {
            endpointId = buffer.get();
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject root = new JSONObject();
            root.put("commandClass", "thermostatSetpoint");
            root.put("command", "thermostatSetpointSupportedReport");

            final JSONObject data = new JSONObject();
            data.put(ThermostatSetpointType.N_A.getJsonString(), false);
            data.put(ThermostatSetpointType.HEATING.getJsonString(), false);
            data.put(ThermostatSetpointType.COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.FURNACE.getJsonString(), false);
            data.put(ThermostatSetpointType.DRY_AIR.getJsonString(), false);
            data.put(ThermostatSetpointType.MOIST_AIR.getJsonString(), false);
            data.put(ThermostatSetpointType.AUTO_CHANGEOVER.getJsonString(), false);
            data.put(ThermostatSetpointType.ENERGY_SAVE_HEATING.getJsonString(), false);
            data.put(ThermostatSetpointType.ENERGY_SAVE_COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.AWAY_HEATNG.getJsonString(), false);
            data.put(ThermostatSetpointType.AWAY_COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.FULL_POWER.getJsonString(), false);

            for (byte i = 0; i < responseLen; i++) {
                buffer.get(); // bitMask
            }

            root.put("data", data);
            ZWaveResponseUtil.processCompoundStaticStateReport(deviceId, nodeId, endpointId, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes one multilevel sensor reading from a slice starting at the sensor type byte and
     * reports its scale and value keyed by the sensor type name.
     */
    private static void processsZwaveSensorMultilevel(String deviceId,
            short nodeId, short endpointId, ByteBuffer buffer) {
        SensorType sensorType = SensorType.getFromValue(buffer.get());

        byte encodedByte = buffer.get();

        byte size = (byte) (encodedByte & 0x7);
        // The scale bits are passed in place, as 0x00, 0x08, 0x10 or 0x18, to the sensor type's
        // getScale; a null result drops the reading with no report.
        SensorScale scale = sensorType.getScale((byte) (encodedByte & 0x18));
        if (scale == null) {
            return; // Invalid scale.
        }
        byte precision = (byte) ((encodedByte & 0xE0) >> 5);

        int value = 0;
        switch (size) {
            case 1:
                value = buffer.get();
                break;
            case 2:
                value = buffer.getShort();
                break;
            case 4:
                value = buffer.getInt();
                break;
        }

        // Scaling matches the temperature handler: for example encoded byte 0x22 with value bytes
        // 0x00 0xD7 gives 215 / 10 = 21.5.
        float reportValue = (float) ((float) value / Math.pow(10, precision));

        JSONObject data = new JSONObject();
        JSONObject subData = new JSONObject();
        try {
            subData.put("scale", scale.getJsonString());
            subData.put("sensorValue", reportValue);

            data.put("commandClass", "sensorMultilevel");
            data.put("command", "sensorMultilevelReport");
            data.put(sensorType.getJsonString(), subData);

            ZWaveResponseUtil.processCompoundStateReport(deviceId, nodeId, endpointId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private ZWaveResponse() { }
}
