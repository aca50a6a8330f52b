/*
 * Turns Z-Wave messages from a helix hub into content-provider writes, in-app
 * LocalBroadcastManager broadcasts and follow-up requests to the hub. processZwaveMessage reads
 * cmd, status, nodeId and channelNumber and branches on cmd. Many branches rewrite the message's
 * commandClass and command fields so that a shared handler can store the report. Most store
 * handlers follow one pattern: read a JSON column of the node or channel row (state_data,
 * static_state_data or desired_state_data), merge the new fields in under a key, write the column
 * back and clear error_data. Errors go through handleCmdError, which either deletes the node or
 * channel on nodeNotFound or stores the error. Several paths pause with SystemClock.sleep between
 * hub requests and so block the calling thread.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.HelixRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only handler. All state lives in the provider tables reached through App's
 * ContentResolver, so calls share no fields and successive messages affect each other only through
 * the stored rows.
 */
public class ZWaveResponse {

    /**
     * Private so that the class cannot be instantiated; every member is static.
     */
    private ZWaveResponse() {
    }

    /**
     * Collects the _id of each scene trigger and scene action of this helix whose type starts with
     * zw, and asks the hub to delete them, with one request per table. Triggers are sent through
     * the path returned by CommPathChooser.getBestPath, and actions go straight through
     * HelixRequest. No local rows are deleted here. A table with no matching rows sends no
     * request, because the request sits inside the moveToFirst check.
     */
    private static void deleteZwaveTriggersAndActions(String helixId){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        // delete zwave triggers
        Cursor triggersCursor = contentResolver.query(
                HelixSceneTriggersTable.CONTENT_URI,
                new String[]{ "_id" },
                "device_id_fkey = ? AND trigger_type LIKE 'zw%'",
                new String[] {helixId},
                null);

        // A null cursor skips the trigger step only; the actions query below still runs.
        if (triggersCursor != null) {
            if (triggersCursor.moveToFirst()) {
                JSONArray ids = new JSONArray();
                // moveToFirst has already placed the cursor on the first row, so the do/while
                // reads it before advancing. Rows with _id 4 and 9 give the array [4,9].
                do {
                    ids.put(triggersCursor.getInt(triggersCursor.getColumnIndexOrThrow("_id")));
                } while (triggersCursor.moveToNext());

                CommPathChooser.getBestPath(helixId).requestLocalSceneDeleteTriggers(helixId, 255, ids);
            }

            // The cursor is closed whether or not rows were found, before the second query opens
            // its own cursor.
            triggersCursor.close();
        }

        // delete zwave actions
        Cursor actionsCursor = contentResolver.query(
                HelixSceneActionsTable.CONTENT_URI,
                new String[]{ "_id" },
                "device_id_fkey = ? AND action_type LIKE 'zw%'",
                new String[] {helixId},
                null);

        if (actionsCursor != null) {
            if (actionsCursor.moveToFirst()) {
                JSONArray ids = new JSONArray();
                do {
                    ids.put(actionsCursor.getInt(actionsCursor.getColumnIndexOrThrow("_id")));
                } while (actionsCursor.moveToNext());

                // Actions take a different route from triggers: HelixRequest directly rather than
                // the path chosen by CommPathChooser.
                HelixRequest.requestLocalSceneDeleteActions(helixId, 255, ids);
            }

            actionsCursor.close();
        }
    }

    /**
     * Sends the hub three requests for one node (protocol info, command classes and device names)
     * with a 250 ms pause after each, so one call blocks for about 750 ms. Replies are not awaited
     * here; they arrive later as separate messages through processZwaveMessage. processNodeList
     * calls this for nodes whose type or command columns are still empty.
     */
    private static void getNodeDetails(String helixId, int nodeId) {

        HelixRequest.requestZwaveNodeProtocolInfo(helixId, nodeId);
        SystemClock.sleep(250);

        HelixRequest.requestZwaveCommandClasses(helixId, nodeId);
        SystemClock.sleep(250);

        // The node id is passed as both the second and third argument of the name request.
        HelixRequest.requestZwaveDeviceNames(helixId, nodeId, nodeId);
        SystemClock.sleep(250);
    }

    /**
     * Error handling for one endpoint row of a multi-channel node, matched by helix, node and
     * channel _id. A nodeNotFound errorType deletes that channel row. Any other error is stored as
     * the whole message in error_data, and desired_state_data is set to null, so the row no longer
     * carries a pending desired state.
     */
    private static void handleChannelCmdError(String helixId, int nodeId, int channelNumber, JSONObject json){

        String errorType = json.optString("errorType");

        if (!TextUtils.isEmpty(errorType) && errorType.equals("nodeNotFound")){

            // remove channel
           processRemoveChannel(helixId, nodeId, channelNumber);
            return;
        }

        // The data object is consulted only when the top-level errorType is missing or empty. For
        // example, {"data":{"errorType":"nodeNotFound"}} fails the first check, picks up
        // nodeNotFound here and removes the channel at the second check.
        if (TextUtils.isEmpty(errorType)){
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData != null){
                errorType = jsonData.optString("errorType");
            }
        }

        if (!TextUtils.isEmpty(errorType) && errorType.equals("nodeNotFound")){

            // remove channel
            processRemoveChannel(helixId, nodeId, channelNumber);
            return;
        }

        // Reached for any other error type or for none at all. If no channel row matches, the
        // update changes nothing and no row is created.
        ContentValues contentValues = new ContentValues();
        contentValues.put("error_data", json.toString());
        contentValues.putNull("desired_state_data");

        App.getInstance().getContentResolver().update(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                contentValues,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
    }

    /**
     * The central error sink for node commands. Channel numbers above 0 are handed to
     * handleChannelCmdError; 0 and negative values act on the node itself. A nodeNotFound
     * errorType, looked for first at the top level and then inside data, removes the whole device
     * through ZWaveResponseUtil.processRemoveDevice. Other errors are recorded in the node row's
     * error_data, and its desired_state_data is cleared.
     */
    private static void handleCmdError(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber > 0){
            handleChannelCmdError(helixId, nodeId, channelNumber, json);
            return;
        }

        String errorType = json.optString("errorType");

        if (!TextUtils.isEmpty(errorType) && errorType.equals("nodeNotFound")){

            // remove node
            ZWaveResponseUtil.processRemoveDevice(helixId, nodeId);
            return;
        }

        // The top-level value wins when it is present.
        // {"errorType":"timeout","data":{"errorType":"nodeNotFound"}} keeps "timeout", skips this
        // lookup and is stored as an error instead of removing the node.
        if (TextUtils.isEmpty(errorType)){
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData != null){
                errorType = jsonData.optString("errorType");
            }
        }

        if (!TextUtils.isEmpty(errorType) && errorType.equals("nodeNotFound")){

            // remove node
            ZWaveResponseUtil.processRemoveDevice(helixId, nodeId);
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("error_data", json.toString());
        contentValues.putNull("desired_state_data");

        ContentResolver contentResolver = App.getInstance().getContentResolver();
        // getZwaveNodeUri resolves which content URI holds this node. It can differ per node, as
        // the CONTENT_URI_LOCKS comparison in processNotificationData shows. The selection still
        // pins both the helix and the node id.
        Uri contentUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        contentResolver.update(
                contentUri,
                contentValues,
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)});
    }

    /**
     * Stores the supportedCommandClasses array of a getNodeCmdClasses reply as JSON text in
     * command_data and clears error_data. A missing or empty array returns before any write.
     * command_data then stays empty, and processNodeList keeps requesting details for that node on
     * each later node list.
     */
    private static void processCommandClasses(String helixId, int nodeId, JSONObject data){

        JSONArray commandClasses = data.optJSONArray("supportedCommandClasses");
        if (commandClasses == null || commandClasses.length() == 0){
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("command_data", commandClasses.toString());
        contentValues.putNull("error_data");

        ContentResolver contentResolver = App.getInstance().getContentResolver();
        Uri contentUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        contentResolver.update(
                contentUri,
                contentValues,
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)});
    }

    /**
     * Merges one desired command into a channel row's desired_state_data. The stored JSON object
     * (or a new one when the column is empty) gets json.data under the key json.command, replacing
     * any earlier entry with that key. For example, stored {} plus command basicSet with data
     * {"value":99} becomes {"basicSet":{"value":99}}. Nothing is written when the channel row is
     * missing, the command is empty or data is not an object. Text that cannot be parsed throws
     * JSONException, which is printed, and the row is left unchanged.
     */
    private static void processCompoundDesiredChannelState(String helixId, int nodeId, int channelNumber, JSONObject json){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Cursor zwaveNodesCursor = contentResolver.query(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String currentDesiredStateData = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("desired_state_data"));

                try{
                    // TextUtils.isEmpty is true for both null and "", so a never-written column
                    // starts from an empty object instead of failing to parse.
                    JSONObject stateData = TextUtils.isEmpty(currentDesiredStateData) ? new JSONObject() : new JSONObject(currentDesiredStateData);
                    String command = json.optString("command");
                    JSONObject data = json.optJSONObject("data");

                    if (!TextUtils.isEmpty(command) && data != null){

                        stateData.put(command, data);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("desired_state_data", stateData.toString());

                        contentResolver.update(
                                ZWaveMultiChannelInfoTable.CONTENT_URI,
                                contentValues,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * Records a desired-state entry for a node or an endpoint; the command error handlers later
     * clear desired_state_data when a command fails. Channel numbers below 2 (including 0 and
     * negatives) mean the base endpoint. The entry is written to channel row 1 and also to the
     * node's own row. Higher numbers update only that channel row. So channelNumber 0 touches
     * channel 1 and the node, while channelNumber 3 touches channel 3 only.
     */
    public static void processCompoundDesiredState(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber < 2){

            // process base channel
            processCompoundDesiredChannelState(helixId, nodeId, 1, json);

            // process on node
            ContentResolver contentResolver = App.getInstance().getContentResolver();

            Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

            // Only desired_state_data is read. The merge below rewrites that column from the
            // stored object, so entries for other commands already on the node survive.
            Cursor zwaveNodesCursor = contentResolver.query(
                    zwaveNodeUri,
                    new String[]{"desired_state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {helixId, String.valueOf(nodeId)},
                    null);

            if (zwaveNodesCursor != null){

                if (zwaveNodesCursor.moveToFirst()){

                    String currentDesiredStateData = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("desired_state_data"));

                    try{
                        JSONObject stateData = TextUtils.isEmpty(currentDesiredStateData) ? new JSONObject() : new JSONObject(currentDesiredStateData);
                        String command = json.optString("command");
                        JSONObject data = json.optJSONObject("data");

                        if (!TextUtils.isEmpty(command) && data != null){

                            stateData.put(command, data);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("desired_state_data", stateData.toString());

                            contentResolver.update(
                                    zwaveNodeUri,
                                    contentValues,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[] {helixId, String.valueOf(nodeId)});
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                zwaveNodesCursor.close();
            }
        }
        else{ // process channel
            processCompoundDesiredChannelState(helixId, nodeId, channelNumber, json);
        }
    }

    /**
     * The dispatcher for report payloads. Its json is normally the inner report (with its own
     * commandClass, command and data) taken from a generalGetValue message. The door-lock
     * user-code branch instead passes its whole rewritten message. Each known command name is
     * routed to a store handler and returns. Names not matched fall through to a commandClass
     * check that handles door-lock logging records only.
     */
    private static void processGeneralGetValue(String helixId, int nodeId, int channelNumber, String status, JSONObject json) {

        // startsWith rather than equals lets both data and dataMultichannel through. Any other
        // status, such as complete, is ignored.
        if (status.startsWith("data")){

            String commandName = json.optString("command");

            if (TextUtils.isEmpty(commandName)){
                return;
            }

            // A node name goes to friendly_name on the node row; a report without a data object
            // has nothing to store.
            if (commandName.equals("nodeNamingNodeNameReport")){

                JSONObject data = json.optJSONObject("data");
                if (data == null){
                    return;
                }

                processNodeNaming(helixId, nodeId, data);
                return;
            }

            // Power level needs no reshaping and is passed unchanged to
            // processCompoundStateReport.
            if (commandName.equals("powerlevelReport")){

                if (!json.has("data")){
                    return;
                }

                ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // process switch multi-level
            if (commandName.equals("switchMultilevelReport")){

                if (!json.has("data")){
                    return;
                }

                // processSwitchMultilevelReport renames this to a basic report before it is
                // stored.
                processSwitchMultilevelReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // process sensor multi-level supported scale report
            if (commandName.equals("sensorMultilevelSupportedScaleReport")){

                // Supported scales are merged per sensorType into static_state_data, on the node
                // or the channel depending on channelNumber.
                JSONObject dataObj = json.optJSONObject("data");

                if (dataObj == null){
                    return;
                }

                processSensorMultilevelSupportedScaleReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // These capability lists are passed whole to processCompoundStaticStateReport; a
            // report without a data key is dropped.
            if (commandName.equals("sensorMultilevelSupportedSensorReport") ||
                    commandName.equals("switchColorSupportedReport") ||
                    commandName.equals("notificationSupportedReport") ||
                    commandName.equals("eventSupportedReport")){

                if (!json.has("data")){
                    return;
                }

                ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // process switch binary
            if (commandName.equals("switchBinaryReport")){

                if (!json.has("data")){
                    return;
                }

                // The on/off value is converted to a number and the report is renamed to
                // basicReport before it is stored.
                processSwitchBinaryReport(helixId, nodeId, channelNumber, json);
                return;
            }

            if (commandName.equals("thermostatSetpointReport")){

                if (!json.has("data")){
                    return;
                }

                // Setpoint reports have their own store routine in ZWaveResponseUtil and are not
                // renamed.
                ZWaveResponseUtil.processThermostatSetpointReport(helixId, nodeId, channelNumber, json);
                return;
            }

            if (commandName.equals("versionCommandClassReport")){

                if (!json.has("data")){
                    return;
                }

                // Version reports are keyed by requestedCommandClass in the node's
                // static_state_data; channelNumber is not passed on.
                processVersionCommandClassReport(helixId, nodeId, json);
                return;
            }

            if (commandName.equals("userCodeReport")){

                JSONObject data = json.optJSONObject("data");
                if (data == null){
                    return;
                }

                // Only data is handed over; user codes go to a separate table keyed by helix, node
                // and user id.
                processUserCodeReport(helixId, nodeId, data);
                return;
            }

            // process sensor binary
            if (commandName.equals("sensorBinaryReport")){

                JSONObject dataObj = json.optJSONObject("data");

                if (dataObj == null){
                    return;
                }

                // The handler stores the reading on the channel row when channelNumber is above 0
                // and on the node row otherwise.
                processSensorBinaryReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // process sensor multi-level
            if (commandName.equals("sensorMultilevelReport")){

                JSONObject dataObj = json.optJSONObject("data");

                if (dataObj == null){
                    return;
                }

                // Readings are keyed by sensorType, so different sensor types of one node keep
                // separate latest values.
                processSensorMultiLevelReport(helixId, nodeId, channelNumber, json);
                return;
            }

            if (commandName.equals("switchColorReport")){

                JSONObject dataObj = json.optJSONObject("data");

                if (dataObj == null){
                    return;
                }

                // Color reports for channels above 0 are ignored inside processSwitchColorReport.
                processSwitchColorReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // These state reports share one path. A data object carrying errorType goes to
            // handleCmdError instead of being stored. notificationReport is diverted to
            // processNotificationData. All others are stored through processCompoundStateReport.
            if (commandName.equals("thermostatModeReport") ||
                    commandName.equals("thermostatOperatingStateReport") ||
                    commandName.equals("thermostatFanStateReport") ||
                    commandName.equals("thermostatFanModeReport") ||
                    commandName.equals("batteryReport") ||
                    commandName.equals("basicReport") ||
                    commandName.equals("doorLockOperationReport") ||
                    commandName.equals("barrierOperatorReport") ||
                    commandName.equals("notificationReport") ||
                    commandName.equals("timeOffsetReport") ||
                    commandName.equals("timeParametersReport")){

                // Both checks are needed: has rejects a missing key, and optJSONObject also
                // rejects a data value that is not an object, such as a string or JSON null.
                if (!json.has("data")){
                    return;
                }

                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                // Errors are looked for inside data here, whereas the multi-channel branches below
                // check the report's top level.
                if (data.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                // Notifications are stored only for lock nodes, after translation into a door-lock
                // state; see processNotificationData.
                if (commandName.equals("notificationReport")){
                    processNotificationData(helixId, nodeId, channelNumber, data);
                    return;
                }

                // update state data
                ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                return;
            }

            // Capability and count reports go to static_state_data instead of state_data, after
            // the same data and errorType checks as the state reports above.
            if (commandName.equals("doorLockLoggingRecordsSupportedReport") ||
                    commandName.equals("usersNumberReport") ||
                    commandName.equals("thermostatModeSupportedReport") ||
                    commandName.equals("thermostatFanModeSupportedReport") ||
                    commandName.equals("thermostatSetpointSupportedReport")){

                if (!json.has("data")){
                    return;
                }

                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                if (data.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                // update static state data
                ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);
                return;
            }

            // The three multi-channel branches are chained with else-if and do not return after
            // handling. Control therefore reaches the commandClass check below, which ends the
            // method because their command names never equal recordReport.
            if (commandName.equals("multiChannelCapabilityReport")){

                if (json.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                if (!json.has("data")){
                    return;
                }

                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                // The capabilities handler is given the data object. The two endpoint handlers
                // below receive the whole report and read data themselves.
                processMultiChannelCapsGet(helixId, nodeId, data);
            }
            else if (commandName.equals("multiChannelEndPointFindReport")){

                if (json.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                if (!json.has("data")){
                    return;
                }

                // Stores the endpoint list and then requests capabilities for each listed
                // endpoint, pausing 125 ms between requests.
                processMultiChannelFindEndpoints(helixId, nodeId, json);
            }
            else if (commandName.equals("multiChannelEndPointReport")){

                if (json.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                if (!json.has("data")){
                    return;
                }

                // Stores the count report and then requests capabilities for endpoints 1 through
                // individualEndPoints.
                processMultiChannelNumEndpointsGet(helixId, nodeId, json);
            }
            // process multi-cmd
            else if (commandName.equals("multiCmdEncap")) {

                // A multi-command encapsulation carries several reports in data.commands; all of
                // them are merged into the node's state_data in one write.
                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                JSONArray commands = data.optJSONArray("commands");

                if (commands == null || commands.length() == 0){
                    return;
                }

                processMultiCommands(helixId, nodeId, commands);

                return;
            }

            // Reports not recognised by command name alone are identified by commandClass plus
            // command. Only door-lock logging records are handled, and everything else ends here
            // without effect.
            String commandClass = json.optString("commandClass");

            if (TextUtils.isEmpty(commandClass)){
                return;
            }

            if (commandClass.equals("doorLockLogging") && commandName.equals("recordReport")){

                ContentResolver contentResolver = App.getInstance().getContentResolver();

                JSONObject data = json.optJSONObject("data");

                // A record without data or without an eventType is not stored, but observers of
                // LockEventLogTable are still notified so that they re-query.
                if (data == null){
                    contentResolver.notifyChange(LockEventLogTable.CONTENT_URI, null);
                    return;
                }

                String eventType = data.optString("eventType");

                if (TextUtils.isEmpty(eventType)){
                    contentResolver.notifyChange(LockEventLogTable.CONTENT_URI, null);
                    return;
                }

                int year = data.optInt("year");
                // Calendar months are zero-based, so a reported 3 becomes Calendar.MARCH, whose
                // value is 2.
                int month = data.optInt("month") - 1;
                int day = data.optInt("day");
                int hour = data.optInt("hourLocalTime");
                int minute = data.optInt("minuteLocalTime");
                int second = data.optInt("secondLocalTime");

                // clear() drops all fields of the current time, milliseconds included, before the
                // reported ones are set. The zone is GMT, so the local-time fields are kept as-is
                // with no offset applied: hour 14, minute 5 gives an instant whose GMT hour is 14.
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.set(year, month, day, hour, minute, second);

                ContentValues contentValues = new ContentValues();
                contentValues.put("record_number", data.optInt("recordNumber"));
                contentValues.put("device_id_fkey", helixId);
                contentValues.put("zwave_node_id_fkey", nodeId);
                contentValues.put("event_desc", eventType);
                // timestamp holds the text of Date.toString, which is rendered in the device's
                // default zone. timestamp_sort holds the epoch milliseconds, which sort
                // numerically.
                contentValues.put("timestamp", calendar.getTime().toString());
                contentValues.put("timestamp_sort", calendar.getTimeInMillis());
                contentValues.put("user_id", data.optInt("userIdentifier"));

                contentResolver.insert(LockEventLogTable.CONTENT_URI, contentValues);
            }
        }
    }

    /**
     * Stores the dsk array of a getS2Dsk reply, as its JSON text, in the helix row's s2_dsk
     * column. The row is addressed by appending helixId to the helixes URI. A reply without a dsk
     * array changes nothing. The five-digit grouping used in the inclusion broadcasts is not
     * applied here.
     */
    private static void processGetS2Dsk(String helixId, JSONObject json){

        JSONArray dskArray = json.optJSONArray("dsk");

        if (dskArray == null){
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("s2_dsk", dskArray.toString());

        App.getInstance().getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, helixId), contentValues, null, null);
    }

    /**
     * Upserts a channel row from a capability report, but only for endpoints that look like
     * switches or sensors. The generic and specific class names, joined and lower-cased, must
     * contain switch or sensor, and so must the commandClass text. For example, "Switch" plus ""
     * passes as "switch", while "Thermostat" returns early. The row's _id is the reported
     * endPoint, or 0 when it is missing.
     */
    private static void processMultiChannelCapsGet(String helixId, int nodeId, JSONObject json){

        // check if this is a switch or a sensor
        String genericType = json.optString("genericDeviceClass");
        String specificType = json.optString("specificDeviceClass");

        String deviceClassType = genericType + specificType;

        if (TextUtils.isEmpty(deviceClassType)){
            return;
        }

        deviceClassType = deviceClassType.toLowerCase();

        if (!(deviceClassType.contains("switch") || deviceClassType.contains("sensor"))){
            return;
        }

        // Unlike the class names, the commandClass text is matched case-sensitively. It is stored
        // verbatim in command_data.
        String commandData = json.optString("commandClass", "");

        if (TextUtils.isEmpty(commandData) || !(commandData.contains("switch") || commandData.contains("sensor"))){
            return;
        }

        int channelNumber = json.optInt("endPoint");

        ContentValues contentValues = new ContentValues();
        contentValues.put("generic_type", json.optString("genericDeviceClass"));
        contentValues.put("specific_type", json.optString("specificDeviceClass"));
        contentValues.put("command_data", commandData);

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        // update
        int count = contentResolver.update(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                contentValues,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});

        // The update runs first. When it matched no row, the key columns are added to the same
        // values and a row is inserted, so a repeated report refreshes the row instead of adding a
        // second one.
        if (count == 0){

            // insert
            contentValues.put("_id", channelNumber);
            contentValues.put("node_id_fkey", nodeId);
            contentValues.put("device_id_fkey", helixId);

            contentResolver.insert(ZWaveMultiChannelInfoTable.CONTENT_URI, contentValues);
        }

        // Observers registered on the node's own URI are notified as well, so views of the node
        // see the channel change.
        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);
        contentResolver.notifyChange(zwaveNodeUri, null);
    }

    /**
     * Stores the whole endpoint-find report as node static state, using channel 0. It then asks
     * the hub for the capabilities of each endpoint listed in data.endPoints, sleeping 125 ms
     * after each request. endPoints [1,2,5] sends three requests and blocks for about 375 ms.
     * Capability replies are handled separately as they arrive.
     */
    private static void processMultiChannelFindEndpoints(String helixId, int nodeId, JSONObject json){

        ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, 0, json);

        JSONObject data = json.optJSONObject("data");

        if (data == null){
            return;
        }

        JSONArray endPoints = data.optJSONArray("endPoints");

        if (endPoints == null){
            return;
        }

        for (int i = 0; i < endPoints.length(); i++){
            // optInt gives 0 for an entry that is not a number, so such an entry requests endpoint
            // 0.
            HelixRequest.requestZwaveMultiChannelGetCapabilities(helixId, nodeId, endPoints.optInt(i));
            SystemClock.sleep(125);
        }
    }

    /**
     * Like the find variant, but the endpoints are numbered 1 through individualEndPoints instead
     * of listed. A count of 3 requests endpoints 1, 2 and 3 (about 375 ms of pauses). A missing or
     * zero count stores the report and sends nothing.
     */
    private static void processMultiChannelNumEndpointsGet(String helixId, int nodeId, JSONObject json){

        ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, 0, json);

        JSONObject data = json.optJSONObject("data");

        if (data == null){
            return;
        }

        // optInt returns 0 when the field is absent, which makes the loop below run zero times.
        int channelKount = data.optInt("individualEndPoints");

        for (int i = 1; i <= channelKount ; i++){
            HelixRequest.requestZwaveMultiChannelGetCapabilities(helixId, nodeId, i);
            SystemClock.sleep(125);
        }
    }

    /**
     * Merges every encapsulated report into the node row's state_data in a single write. Each
     * entry's data object is stored under its command name, and entries missing either part are
     * skipped. A later entry with the same command overwrites an earlier one, so
     * [{command:a,data:{x:1}},{command:a,data:{x:2}}] leaves a:{x:2}. The write, which also clears
     * error_data, happens even when every entry was skipped. Nothing happens when the node row is
     * absent.
     */
    private static void processMultiCommands(String helixId, int nodeId, JSONArray commands){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri nodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                nodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String currentStateData = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("state_data"));

                try {
                    JSONObject stateData = TextUtils.isEmpty(currentStateData) ? new JSONObject() : new JSONObject(currentStateData);

                    for (int i = 0; i < commands.length(); i++){

                        JSONObject jsonCmdData = commands.optJSONObject(i);

                        if (jsonCmdData == null){
                            continue;
                        }

                        String command = jsonCmdData.optString("command");
                        JSONObject data = jsonCmdData.optJSONObject("data");

                        // A non-object entry, an empty command or a missing data object skips that
                        // entry only; the remaining commands are still merged.
                        if (TextUtils.isEmpty(command) || data == null){
                            continue;
                        }

                        stateData.put(command, data);
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("state_data", stateData.toString());
                    contentValues.putNull("error_data");

                    contentResolver.update(
                            nodeUri,
                            contentValues,
                            "device_id_fkey = ? AND _id = ?",
                            new String[] {helixId, String.valueOf(nodeId)});

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * Reconciles the local node table with the hub's node list and then fills in missing details.
     * Each listed id above 1 either gets a bare row inserted or, when a row exists with an empty
     * basic_type, generic_type, specific_type or command_data, a detail request. Rows of the helix
     * whose id was not listed are then deleted. After a 3 s pause, all remaining rows are checked
     * again, and the method ends with a network-info request. Each detail request costs about 750
     * ms plus a 1 s pause, so a call can block for many seconds.
     */
    private static void processNodeList(String helixId, JSONArray nodeIds){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        // The delete selection grows by one _id != ? clause for each kept node. For nodeIds
        // [1,2,5] it ends as device_id_fkey = ? AND _id != ? AND _id != ? with the arguments
        // [helixId, "2", "5"].
        StringBuilder query = new StringBuilder("device_id_fkey = ?");
        ArrayList<String> queryArgs = new ArrayList<>();
        queryArgs.add(helixId);

        for (int i = 0; i < nodeIds.length(); i++){

            // Entries that are not numbers read as 0. Ids 0 and 1 are skipped here, so they are
            // never added to the keep-list of the delete below.
            int nodeId = nodeIds.optInt(i, 0);

            if (nodeId <= 1){
                continue;
            }

            queryArgs.add(String.valueOf(nodeId));
            query.append(" AND _id != ?");

            // check if this node is in db
            Cursor zwaveNodesCursor = contentResolver.query(
                    ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"_id",
                            "basic_type",
                            "generic_type",
                            "specific_type",
                            "command_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {helixId, String.valueOf(nodeId)},
                    null);

            // A new row gets only the helix and the id. No details are requested for it in this
            // loop; its empty columns are caught by the second pass below.
            if (zwaveNodesCursor == null || zwaveNodesCursor.getCount() == 0){

                // add node
                ContentValues contentValues = new ContentValues();
                contentValues.put("device_id_fkey", helixId);
                contentValues.put("_id", nodeId);
                contentResolver.insert(ZWaveDevicesTable.CONTENT_URI, contentValues);
            }
            else{

                if (zwaveNodesCursor.moveToFirst()){

                    // get info for node
                    String basicType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("basic_type"));
                    String genericType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("generic_type"));
                    String specificType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("specific_type"));
                    String commandData = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("command_data"));

                    // An existing row with any of these columns empty gets details requested right
                    // away. The extra 1 s pause separates one node's three requests from the next
                    // node's.
                    if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)){
                        getNodeDetails(helixId, nodeId);
                        SystemClock.sleep(1000);
                    }
                }
            }

            if (zwaveNodesCursor != null){
                zwaveNodesCursor.close();
            }
        }

        // delete nodes not in list
        if (queryArgs.size() > 0){

            String[] queryArgsArray = new String[queryArgs.size()];
            queryArgs.toArray(queryArgsArray);

            // If every listed id was 1 or lower, the selection is just device_id_fkey = ?, and
            // every node of this helix is deleted.
            contentResolver.delete(ZWaveDevicesTable.CONTENT_URI, query.toString(), queryArgsArray);
        }

        // Replies to the detail requests sent above may arrive during this pause. Rows they have
        // completed then pass the check in the second pass and are not requested again.
        SystemClock.sleep(3000);

        // check all nodes of this helix and request missing details
        Cursor zwaveNodesCursor = contentResolver.query(
                ZWaveDevicesTable.CONTENT_URI,
                new String[]{"_id",
                        "basic_type",
                        "generic_type",
                        "specific_type",
                        "command_data"},
                "device_id_fkey = ?",
                new String[] {helixId},
                null);

        if (zwaveNodesCursor != null){

            // The second pass covers every stored node of the helix, including rows inserted
            // above, and sends one round of three requests for each node that is still incomplete.
            if (zwaveNodesCursor.moveToFirst()){

                do{
                    int nodeId = zwaveNodesCursor.getInt(zwaveNodesCursor.getColumnIndexOrThrow("_id"));

                    // get info for node
                    String basicType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("basic_type"));
                    String genericType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("generic_type"));
                    String specificType = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("specific_type"));
                    String commandData = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("command_data"));

                    if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)){
                        getNodeDetails(helixId, nodeId);
                        SystemClock.sleep(1000);
                    }
                }
                while (zwaveNodesCursor.moveToNext());
            }

            zwaveNodesCursor.close();
        }

        // Sent only after all detail requests and pauses have finished.
        HelixRequest.requestZwaveNetworkInfo(helixId);
    }

    /**
     * Writes nodeNameChar to the node row's friendly_name and clears error_data. An empty name
     * returns first, so an earlier friendly_name is kept.
     */
    private static void processNodeNaming(String helixId, int nodeId, JSONObject data){

        String nodeNameChar = data.optString("nodeNameChar");

        if (TextUtils.isEmpty(nodeNameChar)){
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("friendly_name", nodeNameChar);
        contentValues.putNull("error_data");

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri contentUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        contentResolver.update(
                contentUri,
                contentValues,
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)});
    }

    /**
     * Acts only for nodes whose URI lookup returns the CONTENT_URI_LOCKS constant itself (compared
     * by reference), and only when data has a v1Alarm key. The alarm type becomes a door-lock
     * mode, which is stored as if a doorLockOperationReport had arrived, and a door-lock
     * notification broadcast is sent. Other notifications are not stored here.
     */
    private static void processNotificationData(String helixId, int nodeId, int channelNumber, JSONObject data){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        if (zwaveNodeUri != ZWaveDevicesTable.CONTENT_URI_LOCKS){
            return;
        }

        if (data.has("v1Alarm")){

            JSONObject v1Alarm = data.optJSONObject("v1Alarm");

            if (v1Alarm == null){
                return;
            }

            int notificationType = -1;

            String type = v1Alarm.optString("type");

            // Non-numeric types are matched by case-sensitive suffix. unlock is tested before lock
            // because every string ending in unlock also ends in lock: manual_unlock becomes
            // unsecured, while manual_lock becomes secured. A text type matching none of the
            // suffixes is passed on unchanged, and notificationType stays -1.
            if (!TextUtils.isEmpty(type) && !TextUtils.isDigitsOnly(type)){

                // map text type to a lock state
                if (type.endsWith("unlock")){
                    type = "unsecured";
                }
                else if (type.endsWith("lock")){
                    type = "secured";
                }
                else if (type.endsWith("jammed")){
                    type = "jammed";
                }
            }
            else{

                // numeric type maps to a lock state
                notificationType = v1Alarm.optInt("type", notificationType);
                // Numeric types, and an empty type (which also lands in this branch), are mapped
                // by ZWaveResponseUtil.getLockState. notificationType keeps the number for the
                // broadcast, or -1 when the value cannot be read as an int.
                type = ZWaveResponseUtil.getLockState(notificationType);
            }

            // An empty result records no lock state, but the broadcast below is still sent.
            if (!TextUtils.isEmpty(type)){

                // translate the door notification into a doorLock status report
                JSONObject jsonData = new JSONObject();
                JSONObject jsonData2 = new JSONObject();

                // Builds
                // {"commandClass":"doorLock","command":"doorLockOperationReport","data":{"currentDoorLockMode":type}},
                // so the stored state has the same shape as a door-lock report from the
                // doorLockGet branches.
                try {
                    jsonData2.put("currentDoorLockMode", type);

                    jsonData.put("commandClass", "doorLock");
                    jsonData.put("command", "doorLockOperationReport");
                    jsonData.put("data", jsonData2);

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, jsonData);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // send broadcast
            Intent broadcastIntent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            // Sent for every v1Alarm object, whether or not a state was stored.
            // EXTRA_NOTIFICATION_TYPE carries the numeric type, or -1 for text types.
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
            broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
            broadcastIntent.putExtra("EXTRA_NOTIFICATION_TYPE", notificationType);

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Saves the basic, generic and specific device types and clears error_data. Missing fields are
     * stored as empty strings, which processNodeList still treats as incomplete.
     */
    private static void processProtocolInfo(String helixId, int nodeId, JSONObject data){

        String basicType = data.optString("basicDeviceType");
        String genericType = data.optString("genericDeviceType");
        String specificType = data.optString("specificDeviceType");

        ContentValues contentValues = new ContentValues();
        contentValues.put("basic_type", basicType);
        contentValues.put("generic_type", genericType);
        contentValues.put("specific_type", specificType);
        contentValues.putNull("error_data");

        // This overload picks the URI from the reported generic and specific types, not from a
        // lookup of the stored row, so the update is addressed to the table those types select.
        Uri contentUri = ZWaveResponseUtil.getZwaveNodeUri(genericType, specificType);

        App.getInstance().getContentResolver().update(
                contentUri,
                contentValues,
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)});
    }

    /**
     * Deletes one channel row. Scene triggers and actions are not touched here.
     */
    private static void processRemoveChannel(String helixId, int nodeId, int channelNumber){

        App.getInstance().getContentResolver().delete(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
    }

    /**
     * Stores a binary sensor reading on a channel row. sensorType is removed from data and used as
     * the key under sensorBinaryReport in state_data, so each sensor type keeps its own latest
     * value. For example, data {"sensorType":"motion","value":true} on a row holding {} becomes
     * {"sensorBinaryReport":{"motion":{"value":true}}}. The passed data object is modified in
     * place. A missing row, data object or sensorType means no write.
     */
    private static void processSensorBinaryChannelReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Cursor zwaveChannelCursor = contentResolver.query(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)},
                null);

        if (zwaveChannelCursor != null){

            if (zwaveChannelCursor.moveToFirst()){

                String stateDataStr = zwaveChannelCursor.getString(zwaveChannelCursor.getColumnIndexOrThrow("state_data"));

                try{
                    // The existing sensorBinaryReport object is reused, so readings for other
                    // sensor types on this channel stay in place.
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject sensorState = stateData.optJSONObject("sensorBinaryReport");

                    if (sensorState == null){
                        sensorState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        // Closed here because this early return skips the close at the end of the
                        // method.
                        if (TextUtils.isEmpty(sensorType)){
                            zwaveChannelCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        sensorState.put(sensorType, dataObj);

                        stateData.put("sensorBinaryReport", sensorState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                ZWaveMultiChannelInfoTable.CONTENT_URI,
                                contentValues,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveChannelCursor.close();
        }
    }

    /**
     * Channel numbers above 0 go to the channel row; 0 and below apply the same keyed merge to the
     * node row found through getZwaveNodeUri.
     */
    private static void processSensorBinaryReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber > 0){
            processSensorBinaryChannelReport(helixId, nodeId, channelNumber, json);
            return;
        }

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String stateDataStr = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject sensorState = stateData.optJSONObject("sensorBinaryReport");

                    if (sensorState == null){
                        sensorState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)){
                            zwaveNodesCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        sensorState.put(sensorType, dataObj);

                        stateData.put("sensorBinaryReport", sensorState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                zwaveNodeUri,
                                contentValues,
                                "device_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * The same keyed merge as the binary channel report, under sensorMultilevelReport. A
     * temperature reading replaces only the temperature entry, and a humidity entry already stored
     * stays.
     */
    private static void processSensorMultiLevelChannelReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Cursor zwaveChannelCursor = contentResolver.query(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)},
                null);

        if (zwaveChannelCursor != null){

            if (zwaveChannelCursor.moveToFirst()){

                String stateDataStr = zwaveChannelCursor.getString(zwaveChannelCursor.getColumnIndexOrThrow("state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject sensorState = stateData.optJSONObject("sensorMultilevelReport");

                    if (sensorState == null){
                        sensorState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)){
                            zwaveChannelCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        sensorState.put(sensorType, dataObj);

                        stateData.put("sensorMultilevelReport", sensorState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                ZWaveMultiChannelInfoTable.CONTENT_URI,
                                contentValues,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveChannelCursor.close();
        }
    }

    /**
     * Merges a supported-scale report into the channel row's static_state_data under
     * sensorMultilevelSupportedScaleReport, keyed by the sensorType removed from data. It skips
     * the write when the row, data or sensorType is missing.
     */
    private static void processSensorMultiLevelChannelScaleReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Cursor zwaveChannelCursor = contentResolver.query(
                ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)},
                null);

        if (zwaveChannelCursor != null){

            if (zwaveChannelCursor.moveToFirst()){

                String stateDataStr = zwaveChannelCursor.getString(zwaveChannelCursor.getColumnIndexOrThrow("static_state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject supportedScaleState = stateData.optJSONObject("sensorMultilevelSupportedScaleReport");

                    if (supportedScaleState == null){
                        supportedScaleState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)){
                            zwaveChannelCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        supportedScaleState.put(sensorType, dataObj);

                        stateData.put("sensorMultilevelSupportedScaleReport", supportedScaleState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("static_state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                ZWaveMultiChannelInfoTable.CONTENT_URI,
                                contentValues,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId), String.valueOf(channelNumber)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveChannelCursor.close();
        }
    }

    /**
     * Also reached from the temperature branches of processZwaveMessage after renaming. A reading
     * without sensorType is not stored.
     */
    private static void processSensorMultiLevelReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber > 0){
            processSensorMultiLevelChannelReport(helixId, nodeId, channelNumber, json);
            return;
        }

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String stateDataStr = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject sensorState = stateData.optJSONObject("sensorMultilevelReport");

                    if (sensorState == null){
                        sensorState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)){
                            zwaveNodesCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        sensorState.put(sensorType, dataObj);

                        stateData.put("sensorMultilevelReport", sensorState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                zwaveNodeUri,
                                contentValues,
                                "device_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * Reached both from generalGetValue and from the sensorMultilevelSupportedScaleGet branch.
     * Channel numbers above 0 go to the channel row; otherwise the node row's static_state_data is
     * updated.
     */
    private static void processSensorMultilevelSupportedScaleReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber > 0){
            processSensorMultiLevelChannelScaleReport(helixId, nodeId, channelNumber, json);
            return;
        }

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                zwaveNodeUri,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String stateDataStr = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("static_state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject supportedScaleState = stateData.optJSONObject("sensorMultilevelSupportedScaleReport");

                    if (supportedScaleState == null){
                        supportedScaleState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String sensorType = dataObj.optString("sensorType");

                        if (TextUtils.isEmpty(sensorType)){
                            zwaveNodesCursor.close();
                            return;
                        }

                        // remove sensorType
                        dataObj.remove("sensorType");

                        supportedScaleState.put(sensorType, dataObj);

                        stateData.put("sensorMultilevelSupportedScaleReport", supportedScaleState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("static_state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                zwaveNodeUri,
                                contentValues,
                                "device_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * Turns a switch-binary report into a basic report before storing it. cmd is removed,
     * commandClass becomes basic and command becomes basicReport. currentValue off, or a missing
     * value, becomes 0, and any other value becomes 255, so on gives 255. currentUnknown is set to
     * false. Both json and its data object are modified in place.
     */
    private static void processSwitchBinaryReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        try {
            json.remove("cmd");
            json.put("commandClass", "basic");
            json.put("command", "basicReport");

            JSONObject data = json.optJSONObject("data");

            if (data == null){
                return;
            }

            // The "off" default makes a report without currentValue count as off.
            String currentValue = data.optString("currentValue", "off");

            // binary is in on/off form
            if (currentValue.equals("off")){
                data.put("currentValue", 0);
            }
            else{
                data.put("currentValue", 255);
            }

            data.put("currentUnknown", false);
            ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one color component value per report under switchColorReport in the node's
     * state_data, keyed by colorComponentId. A component red with value 200 sets red:200 and
     * leaves the other components. Reports for channels above 0 return at once. Each write also
     * clears error_data and replaces desired_state_data.
     */
    private static void processSwitchColorReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        if (channelNumber > 0){
            return;
        }

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String stateDataStr = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject colorState = stateData.optJSONObject("switchColorReport");

                    if (colorState == null){
                        colorState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String colorComponentId = dataObj.optString("colorComponentId");
                        // Read before the component check; a missing currentValue stores 0.
                        int currentValue = dataObj.optInt("currentValue");

                        if (TextUtils.isEmpty(colorComponentId)){
                            zwaveNodesCursor.close();
                            return;
                        }

                        // Computed before the new component is written and saved in the same
                        // update as the new state, so both columns change together.
                        String desiredStateData = ZWaveResponseUtil.updateDesiredStateElement(helixId, nodeId, channelNumber, "switchColorReport");

                        // put component
                        colorState.put(colorComponentId, currentValue);

                        stateData.put("switchColorReport", colorState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", stateData.toString());
                        contentValues.putNull("error_data");
                        contentValues.put("desired_state_data", desiredStateData);

                        contentResolver.update(
                                zwaveNodeUri,
                                contentValues,
                                "device_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * Renames a switch-multilevel report to a basic report and stores it. Unlike the binary
     * variant, currentValue is passed on as sent.
     */
    private static void processSwitchMultilevelReport(String helixId, int nodeId, int channelNumber, JSONObject json){

        try {
            json.remove("cmd");
            json.put("commandClass", "basic");
            json.put("command", "basicReport");
            ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one user slot of a lock into the user codes table and broadcasts the change. Reports
     * without userIdentifier, with an empty userIdStatus, or with reservedByAdministrator are
     * dropped. Occupied with a code stores the code. availableNotSet without a code clears it.
     * Occupied without a code clears the stored code and asks the hub for that slot's code. Any
     * other combination clears the code. Each case except the request case sends
     * ACTION_ZWAVE_DOORLOCK_NOTIFICATION with its own type number.
     */
    private static void processUserCodeReport(String helixId, int nodeId, JSONObject data){

        int userIdentifier = data.optInt("userIdentifier", -1);

        if (userIdentifier == -1){
            return;
        }

        // get userIdStatus
        String userIdStatus = data.optString("userIdStatus");

        // user_status is written in every case that gets past this check, so the slot's status is
        // kept even when no code is known.
        if (TextUtils.isEmpty(userIdStatus) || userIdStatus.equals("reservedByAdministrator")){
            return;
        }

        String userCode = data.optString("userCode");

        ContentValues contentValues = new ContentValues();

        contentValues.put("user_status", userIdStatus);

        // For userIdentifier 3, occupied and userCode 1234, the code 1234 is stored for slot 3 and
        // a broadcast is sent. The same slot with an empty code instead calls
        // requestZwaveDoorLockUserCode for slot 3 and sends no broadcast.
        if (!TextUtils.isEmpty(userCode) && userIdStatus.equals("occupied")){

            // store usercode
            contentValues.put("user_code", userCode);

            Intent broadcastIntent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
            broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
            broadcastIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 112);

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
        }
        else if (TextUtils.isEmpty(userCode) && userIdStatus.equals("availableNotSet")){

            // clear usercode
            contentValues.put("user_code", "");

            Intent broadcastIntent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
            broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
            broadcastIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 113);

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
        }
        else if (TextUtils.isEmpty(userCode) && userIdStatus.equals("occupied")){

            // usercode is missing, request it
            contentValues.put("user_code", "");
            // The reply to this request arrives later through the doorLockUserCodeGet branch of
            // processZwaveMessage, or as a userCodeReport, and runs this method again.
            HelixRequest.requestZwaveDoorLockUserCode(helixId, nodeId, userIdentifier);
        }
        else{

            // clear usercode
            contentValues.put("user_code", "");

            Intent broadcastIntent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
            broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
            broadcastIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 33);

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
        }

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        int rowCount = contentResolver.update(
                ZWaveDeviceUserCodesTable.CONTENT_URI,
                contentValues,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                new String[] {helixId, String.valueOf(nodeId), String.valueOf(userIdentifier)});

        // No row exists yet for this helix, node and user, so the key columns are added and the
        // row is inserted, keeping one row per slot.
        if (rowCount == 0){

            contentValues.put("user_id", userIdentifier);
            contentValues.put("device_id_fkey", helixId);
            contentValues.put("zwave_node_id_fkey", nodeId);

            contentResolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, contentValues);
        }
    }

    /**
     * Keeps one version entry per command class under versionCommandClassReport in the node's
     * static_state_data. requestedCommandClass is removed from data and used as the key:
     * {"requestedCommandClass":"battery","commandClassVersion":2} becomes
     * battery:{"commandClassVersion":2}. Only the node row is updated; there is no channel
     * variant.
     */
    private static void processVersionCommandClassReport(String helixId, int nodeId, JSONObject json){

        ContentResolver contentResolver = App.getInstance().getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId);

        Cursor zwaveNodesCursor = contentResolver.query(
                zwaveNodeUri,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {helixId, String.valueOf(nodeId)},
                null);

        if (zwaveNodesCursor != null){

            if (zwaveNodesCursor.moveToFirst()){

                String stateDataStr = zwaveNodesCursor.getString(zwaveNodesCursor.getColumnIndexOrThrow("static_state_data"));

                try{
                    JSONObject stateData = TextUtils.isEmpty(stateDataStr) ? new JSONObject() : new JSONObject(stateDataStr);

                    JSONObject versionCmdClassState = stateData.optJSONObject("versionCommandClassReport");

                    if (versionCmdClassState == null){
                        versionCmdClassState = new JSONObject();
                    }

                    JSONObject dataObj = json.optJSONObject("data");

                    if (dataObj != null){

                        String requestedCommandClass = dataObj.optString("requestedCommandClass");

                        if (TextUtils.isEmpty(requestedCommandClass)){
                            zwaveNodesCursor.close();
                            return;
                        }

                        // remove requestedCommandClass
                        dataObj.remove("requestedCommandClass");

                        versionCmdClassState.put(requestedCommandClass, dataObj);

                        stateData.put("versionCommandClassReport", versionCmdClassState);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("static_state_data", stateData.toString());
                        contentValues.putNull("error_data");

                        contentResolver.update(
                                zwaveNodeUri,
                                contentValues,
                                "device_id_fkey = ? AND _id = ?",
                                new String[] {helixId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            zwaveNodesCursor.close();
        }
    }

    /**
     * The entry point for every Z-Wave message from a helix. Messages without cmd or status are
     * ignored. Inclusion, exclusion and optimize commands turn statuses into broadcasts. Any other
     * command whose status is error or failed goes to handleCmdError. The remaining commands are
     * matched by name, and most rename commandClass and command before a shared report handler
     * stores them. Branch order matters: the inclusion branches come before the general error
     * branch, so their failed and error statuses produce broadcasts.
     */
    public static void processZwaveMessage(String helixId, JSONObject json){

        if (json == null){
            return;
        }

        String cmd = json.optString("cmd");
        // channelNumber defaults to 0, which the handlers treat as the node itself; values above 0
        // address an endpoint row.
        int channelNumber = json.optInt("channelNumber", 0);

        if (TextUtils.isEmpty(cmd)){
            return;
        }

        String status = json.optString("status");

        if (TextUtils.isEmpty(status)){
            return;
        }

        // add and learn commands
        if (cmd.equals("addDevice") ||
                cmd.equals("replaceFailedNode") ||
                cmd.equals("controllerLearnModeNwi") ||
                cmd.equals("controllerLearnModeClassic")){

            if (TextUtils.isEmpty(status)){
                return;
            }

            // send broadcast
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

            // One intent is reused for all statuses. Its action is set per status, and
            // EXTRA_DEVICE_ID is always attached. A status not listed below sends nothing.
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);

            if (status.equals("waiting")){
                broadcastIntent.setAction("ACTION_ZWAVE_WAITING");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("waitingS2Dsk")){

                broadcastIntent.setAction("ACTION_ZWAVE_WAITING_S2_DSK");

                // forward dsk
                JSONObject data = json.optJSONObject("data");

                // A missing data object still sends the broadcast, with dskLen 0, mode false and
                // the text [] as dsk.
                if (data == null){

                    broadcastIntent.putExtra("dskLen", 0);
                    broadcastIntent.putExtra("mode", false);
                    broadcastIntent.putExtra("dsk", "[]");
                }
                else{

                    // When mode is false, dskLen and mode are sent without a dsk extra; only mode
                    // true formats the array.
                    boolean mode = data.optBoolean("mode", false);
                    broadcastIntent.putExtra("dskLen", data.optInt("dskLen", 0));
                    broadcastIntent.putExtra("mode", mode);

                    if (mode){

                        JSONArray dsk = data.optJSONArray("dsk");

                        if (dsk != null){

                            StringBuilder dskStr = new StringBuilder();

                            // Each pair of bytes becomes one five-digit decimal group, and the
                            // groups are joined by dashes. Bytes 0x12,0x34,0x56,0x78 give 4660 and
                            // 22136, so dsk becomes 04660-22136. With an odd length, the missing
                            // second byte reads as 0 through optInt.
                            for (byte i = 0; i < dsk.length(); i+=2) {

                                // convert 2 bytes to base 10
                                int value = Integer.parseInt(String.format("%02X", dsk.optInt(i) & 0xFF) + String.format("%02X", dsk.optInt(i + 1) & 0xFF), 16);

                                if (dskStr.length() > 0){
                                    dskStr.append("-");
                                }

                                dskStr.append(String.format("%05d", value));
                            }

                            broadcastIntent.putExtra("dsk", dskStr.toString());
                        }
                    }
                }

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("inProgress")){
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("inProgressS2Learn")){
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG_S2_LEARN");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("inProgressS2Dsk")){
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG_S2_DSK");

                JSONObject data = json.optJSONObject("data");

                if (data == null){

                    broadcastIntent.putExtra("dskLen", 0);
                    broadcastIntent.putExtra("dsk", "[]");
                }
                else{

                    JSONArray dsk = data.optJSONArray("dsk");

                    // A data object without a dsk array ends here and sends no broadcast, whereas
                    // a missing data object still sends an empty dsk.
                    if (dsk == null){
                        return;
                    }

                    // dskLen falls back to the array's length when the hub omits it. An empty
                    // array sends dskLen 0 with no dsk extra.
                    broadcastIntent.putExtra("dskLen", data.optInt("dskLen", dsk.length()));

                    if (dsk.length() > 0){

                        StringBuilder dskStr = new StringBuilder();

                        for (byte i = 0; i < dsk.length(); i+=2) {

                            // convert 2 bytes to base 10
                            int value = Integer.parseInt(String.format("%02X", dsk.optInt(i) & 0xFF) + String.format("%02X", dsk.optInt(i + 1) & 0xFF), 16);

                            if (dskStr.length() > 0){
                                dskStr.append("-");
                            }

                            dskStr.append(String.format("%05d", value));
                        }

                        broadcastIntent.putExtra("dsk", dskStr.toString());
                    }
                }

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("inProgressS0Warning")){
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("canceled")){

                broadcastIntent.setAction("ACTION_ZWAVE_CANCELED");
                broadcastManager.sendBroadcast(broadcastIntent);

            }
            else if (status.equals("failed") || status.equals("error")){

                broadcastIntent.setAction("ACTION_ZWAVE_FAILED");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("complete") || status.equals("data")){

                // complete and data are handled the same way; nodeId defaults to 0 when absent.
                int nodeId = json.optInt("nodeId");

                if (cmd.equals("addDevice")){

                    // data holds the info of the added node
                    JSONObject data = json.optJSONObject("data");

                    // For addDevice, a missing data object returns early, so ACTION_ZWAVE_COMPLETE
                    // is not broadcast.
                    if (data == null){
                        return;
                    }

                    ZWaveResponseUtil.processAddedDevice(helixId, nodeId, data);
                }
                else if (cmd.equals("replaceFailedNode")){

                    // the new device's info, as for addDevice (an empty object when none came)
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object is replaced by an empty one, so replaceFailedNode
                    // still reaches the complete broadcast.
                    ZWaveResponseUtil.processAddedDevice(helixId, nodeId, data == null ? new JSONObject() : data);

                }
                else if (cmd.equals("controllerLearnModeClassic")){

                    // delete all zwave devices for helix
                    App.getInstance().getContentResolver().delete(
                            ZWaveDevicesTable.CONTENT_URI,
                            "device_id_fkey = ?",
                            new String[] {helixId});

                    // With this helix's node rows already deleted, the requested node list refills
                    // the table through processNodeList.
                    HelixRequest.requestZwaveNodes(helixId);
                }
                else{
                    // Reached for controllerLearnModeNwi; node rows are kept, and the fresh node
                    // list reconciles them.
                    HelixRequest.requestZwaveNodes(helixId);
                }

                broadcastIntent.setAction("ACTION_ZWAVE_COMPLETE");
                broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (cmd.equals("optimizeNetwork") || cmd.equals("optimizeSingle")){

            // Only inProgress and complete produce broadcasts; other statuses of the optimize
            // commands, including error, end without effect.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);

            if (status.equals("inProgress")){

                broadcastIntent.setAction("ACTION_ZWAVE_OPTIMIZE_IN_PROG");
                broadcastManager.sendBroadcast(broadcastIntent);

            }
            else if (status.equals("complete")){

                broadcastIntent.setAction("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (cmd.equals("removeDevice") || cmd.equals("controllerLearnModeNwe")){

            // send broadcast
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);

            // The exclusion and NWE learn statuses map to the same actions as inclusion, except
            // that no S2 statuses are handled.
            if (status.equals("waiting")){
                broadcastIntent.setAction("ACTION_ZWAVE_WAITING");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("inProgress")){
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("canceled")){

                broadcastIntent.setAction("ACTION_ZWAVE_CANCELED");
                broadcastManager.sendBroadcast(broadcastIntent);

            }
            else if (status.equals("failed") || status.equals("error")){

                broadcastIntent.setAction("ACTION_ZWAVE_FAILED");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (status.equals("complete") || status.equals("data")){

                // controllerLearnModeNwe wipes the helix's node rows. removeDevice removes the one
                // node and its scene references before broadcasting.
                ContentResolver contentResolver = App.getInstance().getContentResolver();

                // controllerLearnModeNwe deletes all zwave devices of this helix
                if (cmd.equals("controllerLearnModeNwe")){

                    contentResolver.delete(
                            ZWaveDevicesTable.CONTENT_URI,
                            "device_id_fkey = ?",
                            new String[] {helixId});

                    // Returning here means no ACTION_ZWAVE_COMPLETE is broadcast for
                    // controllerLearnModeNwe.
                    return;
                }

                int nodeId = json.optInt("nodeId");

                // After the node is removed, its scene triggers and actions are found by matching
                // its nodeId inside the stored JSON. For node 5 the GLOB is *"nodeId":5[^0-9]*,
                // which matches "nodeId":5, but not "nodeId":52, because the character after 5
                // must not be a digit.
                ZWaveResponseUtil.processRemoveDevice(helixId, nodeId);

                // delete zwave triggers
                Cursor triggersCursor = contentResolver.query(
                        HelixSceneTriggersTable.CONTENT_URI,
                        new String[]{ "_id" },
                        "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data GLOB '*\"nodeId\":" + nodeId + "[^0-9]*'",
                        new String[] {helixId},
                        null);

                if (triggersCursor != null) {

                    // Ids are collected before the cursor is closed so that it can be released
                    // before the delete request is sent.
                    JSONArray ids = new JSONArray();

                    if (triggersCursor.moveToFirst()) {

                        do {
                            ids.put(triggersCursor.getInt(triggersCursor.getColumnIndexOrThrow("_id")));
                        }
                        while (triggersCursor.moveToNext());
                    }

                    triggersCursor.close();

                    // A request goes out only when something matched. Triggers use SharedWebSocket
                    // here, and actions below use HelixRequest.
                    if (ids.length() > 0){
                        SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(helixId, 255, ids);
                    }
                }

                // delete zwave actions
                Cursor actionsCursor = contentResolver.query(
                        HelixSceneActionsTable.CONTENT_URI,
                        new String[]{ "_id" },
                        "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data GLOB '*\"nodeId\":" + nodeId + "[^0-9]*'",
                        new String[] {helixId},
                        null);

                if (actionsCursor != null) {

                    JSONArray ids = new JSONArray();

                    if (actionsCursor.moveToFirst()) {

                        do {
                            ids.put(actionsCursor.getInt(actionsCursor.getColumnIndexOrThrow("_id")));
                        }
                        while (actionsCursor.moveToNext());
                    }

                    actionsCursor.close();

                    if (ids.length() > 0){
                        HelixRequest.requestLocalSceneDeleteActions(helixId, 255, ids);
                    }
                }

                // Broadcast after both delete requests have been sent, carrying the removed node's
                // id.
                broadcastIntent.setAction("ACTION_ZWAVE_COMPLETE");
                broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (status.equals("error") || status.equals("failed")){

            // Reached for any other command whose status is error or failed. It precedes the
            // per-command branches below, so those branches never see these statuses. Node ids 0
            // and 1 are ignored, as is an error without a data object.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (json.optJSONObject("data") == null){
                return;
            }

            handleCmdError(helixId, nodeId, channelNumber, json);
        }
        else if (cmd.equals("checkOnlineStatus") || cmd.equals("getLastKnownOnlineStatus")){

            // Online status replies are renamed to an onlineStatusReport of class onlineStatus and
            // stored with the node's other state reports.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                // This check on data.errorType, repeated in the branches below, sends
                // device-reported errors to handleCmdError before any renaming happens.
                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "onlineStatus");
                    json.put("command", "onlineStatusReport");
                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("sensorMultilevelSupportedScaleGet")) {

            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            // Statuses other than data, such as complete, end this branch without a write; the
            // branches below follow the same rule.
            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {

                    json.remove("cmd");
                    json.put("commandClass", "sensorMultilevel");
                    json.put("command", "sensorMultilevelSupportedScaleReport");

                    // After renaming, the reply is merged keyed by sensorType, on the channel row
                    // when channelNumber is above 0 or on the node row otherwise.
                    processSensorMultilevelSupportedScaleReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("sensorMultilevelSupportedGet")) {

            // The supported-sensor list is renamed to sensorMultilevelSupportedSensorReport and
            // goes to static state, as the generalGetValue form of this report does.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "sensorMultilevel");
                    json.put("command", "sensorMultilevelSupportedSensorReport");
                    ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatSetpointGet") ||
                cmd.equals("thermostatSetpointSet") ||
                cmd.equals("thermostatHeatSetpointGet") ||
                cmd.equals("thermostatHeatSetpointGetState") ||
                cmd.equals("thermostatCoolSetpointGet") ||
                cmd.equals("thermostatCoolSetpointGetState")){

            // Replies to setpoint get and set commands alike are renamed to
            // thermostatSetpointReport and stored through the dedicated setpoint routine.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatSetpoint");
                    json.put("command", "thermostatSetpointReport");

                    ZWaveResponseUtil.processThermostatSetpointReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("doorLockUserCodeSet") ||
                cmd.equals("doorLockUserCodeGet")){

            // Set and get replies for user codes are both renamed to userCodeReport.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {

                    json.remove("cmd");
                    json.put("commandClass", "userCode");
                    json.put("command", "userCodeReport");

                    // Passes this whole message with channel 0. processGeneralGetValue then
                    // matches userCodeReport and reads data from this message directly.
                    processGeneralGetValue(helixId, nodeId, 0, status, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatModeGetState") ||
                cmd.equals("thermostatModeGet") ||
                cmd.equals("thermostatModeSet")){

            // Mode get, get-state and set replies are all stored as thermostatModeReport state.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatMode");
                    json.put("command", "thermostatModeReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatModeSupportedGet")){

            // The list of supported modes is capability data, so it goes to static state through
            // processCompoundStaticStateReport.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatMode");
                    json.put("command", "thermostatModeSupportedReport");

                    ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatFanSupportedGet")){

            // Supported fan modes are renamed to thermostatFanModeSupportedReport and also stored
            // as static state.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatFanMode");
                    json.put("command", "thermostatFanModeSupportedReport");

                    ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatSetpointSupportedGet")){

            // Supported setpoints are renamed to thermostatSetpointSupportedReport and stored as
            // static state.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatSetpoint");
                    json.put("command", "thermostatSetpointSupportedReport");

                    ZWaveResponseUtil.processCompoundStaticStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatStateGetState") ||
                cmd.equals("thermostatStateGet") ||
                cmd.equals("thermostatStateSet")){

            // The thermostat state commands are stored as thermostatOperatingStateReport under the
            // thermostatOperatingState class.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatOperatingState");
                    json.put("command", "thermostatOperatingStateReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatFanModeGetState") ||
                cmd.equals("thermostatFanModeSet") ||
                cmd.equals("thermostatFanModeGet")){

            // Fan mode get, get-state and set replies are all stored as thermostatFanModeReport.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatFanMode");
                    json.put("command", "thermostatFanModeReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("thermostatFanStateGetState") ||
                cmd.equals("thermostatFanStateGet")){

            // Fan state replies become thermostatFanStateReport state.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "thermostatFanState");
                    json.put("command", "thermostatFanStateReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("temperatureGetState") ||
                cmd.equals("temperatureGet")){

            // Temperature replies are stored as a multilevel sensor reading keyed by the
            // sensorType in data, on the node or on the channel. A reply without sensorType stores
            // nothing.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "sensorMultilevel");
                    json.put("command", "sensorMultilevelReport");

                    processSensorMultiLevelReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("doorLockGetState") ||
                cmd.equals("doorLockSet") ||
                cmd.equals("doorLockGet")){

            // Door-lock replies take the same shape and name as the lock state that
            // processNotificationData writes, so both update the same doorLockOperationReport
            // entry.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {

                    json.remove("cmd");
                    json.put("commandClass", "doorLock");
                    json.put("command", "doorLockOperationReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("garageDoorGetState") ||
                cmd.equals("garageDoorSet") ||
                cmd.equals("garageDoorGet")){

            // Garage door replies are stored under the barrierOperator class as
            // barrierOperatorReport.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "barrierOperator");
                    json.put("command", "barrierOperatorReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("batteryGetState") ||
                cmd.equals("batteryGet")){

            // Battery replies become batteryReport state.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){
                    handleCmdError(helixId, nodeId, channelNumber, json);
                    return;
                }

                try {
                    json.remove("cmd");
                    json.put("commandClass", "battery");
                    json.put("command", "batteryReport");

                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("switchBinaryGet") ||
                cmd.equals("switchBinaryGetState") ||
                cmd.equals("switchBinarySet") ||
                cmd.equals("switchMultilevelGet") ||
                cmd.equals("switchMultilevelGetState") ||
                cmd.equals("switchMultilevelSet") ||
                cmd.equals("basicSet") ||
                cmd.equals("basicGet")){

            // Switch and basic replies are all normalised to a numeric basicReport before storing.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            // dataMultichannel is accepted here as well as data.
            if (status.equals("data") || status.equals("dataMultichannel")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                if (jsonData.has("errorType")){

                    // Errors on endpoints are dropped; only channel 0 errors reach handleCmdError
                    // and get recorded on the node.
                    if (channelNumber == 0){
                        handleCmdError(helixId, nodeId, channelNumber, json);
                    }

                    return;
                }

                try  {

                    json.remove("cmd");
                    json.put("commandClass", "basic");
                    json.put("command", "basicReport");

                    // jsonData is the same object held under json's data key, so these puts change
                    // what processCompoundStateReport receives. off or a missing value becomes 0,
                    // on becomes 255, and anything else is parsed as an integer, so "37" becomes
                    // 37. A non-numeric value throws NumberFormatException, which the broad catch
                    // prints, and nothing is stored.
                    String currentValue = jsonData.optString("currentValue", "off");

                    // binary is in on/off form, multi-level is a number
                    if (currentValue.equals("off")){
                        jsonData.put("currentValue", 0);
                    }
                    else if (currentValue.equals("on")){
                        jsonData.put("currentValue", 255);
                    }
                    else{
                        jsonData.put("currentValue", Integer.parseInt(currentValue));
                    }

                    jsonData.put("currentUnknown", false);
                    ZWaveResponseUtil.processCompoundStateReport(helixId, nodeId, channelNumber, json);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (cmd.equals("multichannelCapsGet")){

            // These replies go to processMultiChannelCapsGet, which keeps only switch or sensor
            // endpoints.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                processMultiChannelCapsGet(helixId, nodeId, jsonData);
            }
        }
        else if (cmd.equals("multichannelFindEndpoints")){

            // jsonData is checked only to make sure a data object exists;
            // processMultiChannelFindEndpoints reads it again from the whole message.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                processMultiChannelFindEndpoints(helixId, nodeId, json);
            }
        }
        else if (cmd.equals("multichannelNumEndpointsGet")){

            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                // Unlike the capabilities branch above, this one passes the whole message.
                // processMultiChannelNumEndpointsGet reads the "data" object from it itself.
                processMultiChannelNumEndpointsGet(helixId, nodeId, json);
            }
        }
        else if (cmd.equals("getS2Dsk")){

            // Only the data status is stored; the dsk array is read from the data object.
            if (status.equals("data")){

                JSONObject jsonData = json.optJSONObject("data");

                if (jsonData == null){
                    return;
                }

                processGetS2Dsk(helixId, jsonData);
            }
        }
        else if (cmd.equals("hardReset")){

            // delete zwave triggers and actions of this helix
            if (status.equals("complete")) {

                // Only a hard reset asks the hub to delete the helix's Z-Wave scene triggers and
                // actions; both resets then broadcast ACTION_ZWAVE_RESET_COMPLETE.
                deleteZwaveTriggersAndActions(helixId);

                // send broadcast
                Intent broadcastIntent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
            }
        }
        else if (cmd.equals("softReset")){

            // A soft reset broadcasts completion without touching any rows or scenes.
            if (status.equals("complete")){

                // send broadcast
                Intent broadcastIntent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcastIntent);
            }
        }
        else if (cmd.equals("getNetworkInfo")){

            // Copies the controller's network info onto the helix row, whatever the status.
            // Missing numbers are stored as 0 and missing flags as false, because the optInt and
            // optBoolean defaults apply.
            JSONObject networkInfoData = json.optJSONObject("data");

            if (networkInfoData == null){
                return;
            }

            // update helix
            ContentValues contentValues = new ContentValues();
            contentValues.put("zwave_node_id", networkInfoData.optInt("controllerNodeId"));
            contentValues.put("zwave_suc_id", networkInfoData.optInt("sucNodeId"));
            contentValues.put("zwave_seondary", networkInfoData.optBoolean("isSecondary"));
            contentValues.put("zwave_other_work", networkInfoData.optBoolean("otherNetwork"));
            contentValues.put("zwave_suc_present", networkInfoData.optBoolean("sucPresent"));
            contentValues.put("zwave_primary", networkInfoData.optBoolean("isPrimary"));
            contentValues.put("zwave_suc", networkInfoData.optBoolean("isSuc"));
            contentValues.put("zwave_no_nodes", networkInfoData.optBoolean("noNodes"));

            App.getInstance().getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, helixId), contentValues, null, null);
        }
        else if (cmd.equals("nodeList")){

            // A missing or empty node list returns before processNodeList, so no rows are deleted
            // in that case.
            JSONObject listData = json.optJSONObject("data");

            if (listData == null){
                return;
            }

            JSONArray nodeIds = listData.optJSONArray("nodeIds");

            if (nodeIds == null || nodeIds.length() == 0){
                return;
            }

            // processNodeList sleeps for seconds, and this call blocks the caller until it
            // returns.
            processNodeList(helixId, nodeIds);
        }
        else if (cmd.equals("generalGetValue")){

            // ignore invalid channel numbers
            if (channelNumber < 0) {
                return;
            }

            JSONObject jsonResponse = json.optJSONObject("data");

            if (jsonResponse == null){
                return;
            }

            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            // Passes the inner data object, which carries its own commandClass, command and data,
            // so processGeneralGetValue works one level down from this message.
            processGeneralGetValue(helixId, nodeId, channelNumber, status, jsonResponse);
        }
        else if (cmd.equals("generalSetValue")){

            // Only a complete status, in any letter case, is broadcast. nodeId defaults to 0 and
            // is not range-checked here.
            int nodeId = json.optInt("nodeId");

            if (status.equalsIgnoreCase("complete")){

                // send broadcast
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("EXTRA_NODE_ID", nodeId);
                broadcastIntent.putExtra("EXTRA_DEVICE_ID", helixId);
                broadcastIntent.setAction("ACTION_ZWAVE_COMPLETE");
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (cmd.equals("getProtocolInfo")){

            // The device types from the reply are written through processProtocolInfo; only the
            // data status is handled.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                processProtocolInfo(helixId, nodeId, data);
            }
        }
        else if (cmd.equals("getNodeCmdClasses")){

            // Command classes are written only when the reply's data object is present and its
            // array is non-empty.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equals("data")){

                JSONObject data = json.optJSONObject("data");

                if (data == null){
                    return;
                }

                processCommandClasses(helixId, nodeId, data);
            }
        }
        else if (cmd.equals("removeFailedNode")) {

            // Only the node row is deleted, from the table resolved for it. Unlike removeDevice,
            // no scene cleanup or broadcast follows.
            int nodeId = json.optInt("nodeId", 0);

            if (nodeId <= 1){
                return;
            }

            if (status.equalsIgnoreCase("complete")){

                ContentResolver contentResolver = App.getInstance().getContentResolver();

                contentResolver.delete(
                        ZWaveResponseUtil.getZwaveNodeUri(contentResolver, helixId, nodeId),
                        "device_id_fkey = ? AND _id = ?",
                        new String[] {helixId, String.valueOf(nodeId)});
            }
        }
    }
}
