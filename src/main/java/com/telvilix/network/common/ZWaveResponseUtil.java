/*
 * Stores Z-Wave device reports in content-provider rows, keyed by a client id and a node id and,
 * for sub-channels, a channel id. A root node's row lives under one of several category URIs
 * picked from its generic and specific type strings, so most methods first look that URI up from
 * the stored row before reading or writing it. Report handlers follow one pattern: read a JSON
 * column, merge the report's "data" object under its command name, clear error_data, and write the
 * merged JSON back. State reports also drop the matching command from desired_state_data. Channel
 * rows sit in a separate multi-channel table.
 */
package com.telvilix.network.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWaveResponseUtil
{
    /**
     * Picks the category URI by substring match on the lower-cased concatenation of both type
     * strings, checked in the order thermostat, switch, lock, so a type mentioning both a switch
     * and a thermostat lands in thermostats. Example: "Entry Control" + "Door Lock" gives "entry
     * controldoor lock", which matches only "lock". The base URI comes back only when both strings
     * are empty; a null argument concatenates as the text "null", so two nulls yield "nullnull"
     * and fall through to the other category.
     */
    public static Uri getZwaveNodeUri(String pGenericType, String pSpecificType)
    {
        Uri            nodeUri  = ZWaveDevicesTable.CONTENT_URI;
        String         subType  = pGenericType + pSpecificType;

        if( !TextUtils.isEmpty(subType) )
        {
            subType = subType.toLowerCase();

            if( subType.contains("thermostat") )
            {
                nodeUri = ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
            }
            else if( subType.contains("switch") )
            {
                nodeUri = ZWaveDevicesTable.CONTENT_URI_LIGHTS;
            }
            else if( subType.contains("lock") )
            {
                nodeUri = ZWaveDevicesTable.CONTENT_URI_LOCKS;
            }
            else
            {
                nodeUri = ZWaveDevicesTable.CONTENT_URI_OTHER;
            }
        }

        return nodeUri;
    }

    /**
     * Reads the stored type columns of the root row matched by client id and node id and
     * classifies them with the overload above. With no matching row, or a null cursor, the base
     * URI is returned, so callers still query and update with the same selection but without a
     * category.
     */
    public static Uri getZwaveNodeUri(ContentResolver pResolver, String pClientId, int pNodeId)
    {
        Uri         nodeUri = ZWaveDevicesTable.CONTENT_URI;
        // The base URI is queried so the row is found whatever its category; the lookup needs no
        // type knowledge up front.
        Cursor      cursor  = pResolver.query(nodeUri, new String[] {"generic_type", "specific_type"}, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)}, null);

        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                // Both columns are in the projection above, so getColumnIndexOrThrow finds them
                // here.
                nodeUri = getZwaveNodeUri(cursor.getString(cursor.getColumnIndexOrThrow("generic_type")), cursor.getString(cursor.getColumnIndexOrThrow("specific_type")));
            }

            cursor.close();
        }

        return nodeUri;
    }

    /**
     * Writes the type strings and supported command classes of a newly added node, and resets
     * every state, name, tag and error column to null so a node added again starts empty. Missing
     * JSON keys read as empty strings through optString, so a report with neither generic nor
     * specific type targets the base URI.
     */
    public static void processAddedDevice(String pClientId, int pNodeId, JSONObject pRawResponseData)
    {
        String              basic_type   = pRawResponseData.optString("basicDeviceType");
        String              generic_type = pRawResponseData.optString("genericDeviceType");
        String              specific_type = pRawResponseData.optString("specificDeviceType");
        JSONArray           command_data = pRawResponseData.optJSONArray("supportedCommandClasses");
        ContentValues         values = new ContentValues();
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri                   nodeUri;

        values.put("basic_type", basic_type);
        values.put("generic_type", generic_type);
        values.put("specific_type", specific_type);
        // The command class array is stored as its JSON text; a missing array stores SQL null
        // rather than the text "null".
        values.put("command_data", command_data == null ? null : command_data.toString());
        
        values.putNull("desired_state_data");
        values.putNull("friendly_name");
        values.putNull("state_data");
        values.putNull("static_state_data");
        values.putNull("tags");
        values.putNull("error_data");
        
        
        nodeUri = getZwaveNodeUri(generic_type, specific_type);

        // Update first and insert only when no row matched, so repeating the add for the same
        // client and node never creates a second row. The key columns are added only on the insert
        // path because the update already selects on them.
        if( resolver.update(nodeUri, values, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)}) == 0 )
        {
            values.put("_id", pNodeId);
            values.put("device_id_fkey", pClientId);

            resolver.insert(nodeUri, values);
        }
    }

    /**
     * Channels 0 and 1 both describe the root endpoint, so such a report is written twice: into
     * channel 1 of the multi-channel table and into the root node row. Higher channels touch only
     * their own multi-channel row.
     */
    public static void processCompoundStateReport(String pClientId,
                                                  int     pNodeId,
                                                  int     pChannelId,
                                                  JSONObject pRawResponseData)
    {
        //If its assigned to channel 0 or 1, it should be processed as if its for root node.
        if(pChannelId < 2)
        {
            //--------------------------------------------------------------------------------------
            //Process it as multi-channel report, on channel 1.
            processMultiChannelStateReport(pClientId, pNodeId, 1, pRawResponseData);
        
            //--------------------------------------------------------------------------------------
            //Process it as regular device report on root node
            ContentResolver    resolver = App.getInstance().getContentResolver();
            // The category URI comes from the stored row, not from the report, so the update
            // reaches the row wherever processAddedDevice placed it.
            Uri                nodeUri  = getZwaveNodeUri(resolver, pClientId, pNodeId);
            Cursor             cursor  = resolver.query(nodeUri, new String[] {"state_data"}, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)}, null);
        
            if( cursor != null )
            {
                if( cursor.moveToFirst() )
                {
                    String  state_data      = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                    JSONObject rawStateData = null;
        
                    try
                    {
                        if( TextUtils.isEmpty(state_data) )
                        {
                            rawStateData = new JSONObject();
                        }
                        else
                        {
                            rawStateData = new JSONObject(state_data);
                        }
        
                        String command = pRawResponseData.optString("command");
        
                        // Unlike the channel path, the root row is rewritten even when the report
                        // has no data object: the state JSON is stored unchanged while error_data
                        // and the pending desired entry are still cleared.
                        if( !TextUtils.isEmpty(command) )
                        {
                            // Returns the stored desired state minus this command, so the report
                            // clears the matching pending request. Channel 0 is passed so it reads
                            // the root row. It yields "{}" when no row
                            // is found or the stored JSON fails to parse.
                            String desiredData        = updateDesiredStateElement(pClientId, pNodeId, 0, command);
                            JSONObject data              = pRawResponseData.optJSONObject("data");
                            ContentValues values = new ContentValues();
        
                            if( data != null )
                            {
                                // Put replaces any earlier value for the same command, so
                                // state_data holds only the latest report per command.
                                rawStateData.put(command, data);
                            }
        
                            values.put("state_data", rawStateData.toString());
                            values.putNull("error_data");
                            values.put("desired_state_data", desiredData);
        
                            resolver.update(nodeUri, values, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)});
                        }
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                    }
                }
        
                cursor.close();
            }
        }
        //====================================================================================
        //    This report is for one of the sub-channels of the multi-channel node, process it as such.
        //------------------------------------------------------------------------------------
        else
        {
            processMultiChannelStateReport(pClientId, pNodeId, pChannelId, pRawResponseData);
        }
    }

    /**
     * Merges a static-state report into one multi-channel row. Nothing is written unless the
     * report has both a non-empty "command" and a "data" object, and unlike the dynamic state path
     * the desired state is left alone. Only the "command" key is read here, not "cmd".
     */
    private static void processCompoundStaticStateChannelReport(String pClientId,
                                                                int     pNodeId,
                                                                int     pChannelId,
                                                                JSONObject pRawResponseData)
    {
        ContentResolver                resolver = App.getInstance().getContentResolver();
        Cursor                           cursor  = resolver.query(ZWaveMultiChannelInfoTable.CONTENT_URI, new String[] {"static_state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId), String.valueOf(pChannelId)}, null);
    
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                String   static_state_data      = cursor.getString(cursor.getColumnIndexOrThrow("static_state_data"));
                JSONObject rawStaticStateData = null;
    
                try
                {
                    // An empty or null column starts a fresh object, so the first report for a
                    // channel creates the JSON rather than failing to parse.
                    if( TextUtils.isEmpty(static_state_data) )
                    {
                        rawStaticStateData = new JSONObject();
                    }
                    else
                    {
                        rawStaticStateData = new JSONObject(static_state_data);
                    }
    
                    String   command = pRawResponseData.optString("command");
                    JSONObject data    = pRawResponseData.optJSONObject("data");
    
                    if( !TextUtils.isEmpty(command) && (data != null) )
                    {
                        ContentValues values = new ContentValues();
    
                        rawStaticStateData.put(command, data);
    
                        values.put("static_state_data", rawStaticStateData.toString());
                        values.putNull("error_data");
    
                        resolver.update(ZWaveMultiChannelInfoTable.CONTENT_URI, values, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId), String.valueOf(pChannelId)});
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
    
            cursor.close();
        }
    }

    /**
     * Same channel split as processCompoundStateReport, for static state. The root path accepts
     * the command name under "command" or, failing that, "cmd", while the channel-1 copy made
     * first recognises only "command".
     */
    public static void processCompoundStaticStateReport(String pClientId,
                                                        int     pNodeId,
                                                        int     pChannelId,
                                                        JSONObject pRawResponseData)
    {
        //If its assigned to channel 0 or 1, it should be processed as if its for root node.
        if(pChannelId < 2)
        {
            //--------------------------------------------------------------------------------------
            //Process it as multi-channel report, on channel 1.
            processCompoundStaticStateChannelReport(pClientId, pNodeId, 1, pRawResponseData);
        
            //--------------------------------------------------------------------------------------
            //Process it as regular device report, on root node.
            ContentResolver    resolver = App.getInstance().getContentResolver();
            Uri                nodeUri  = getZwaveNodeUri(resolver, pClientId, pNodeId);
            Cursor             cursor  = resolver.query(nodeUri, new String[] {"static_state_data"}, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)}, null);
        
            if( cursor != null )
            {
                if( cursor.moveToFirst() )
                {
                    String static_state_data = cursor.getString(cursor.getColumnIndexOrThrow("static_state_data"));
                    JSONObject rawStaticStateData = null;
        
                    try
                    {
                        if( TextUtils.isEmpty(static_state_data) )
                        {
                            rawStaticStateData = new JSONObject();
                        }
                        else
                        {
                            rawStaticStateData = new JSONObject(static_state_data);
                        }
        
                        String command = null;
                        // has is checked instead of relying on optString alone so a report
                        // carrying "cmd" but no "command" key still gets a name; when both keys
                        // exist "command" wins.
                        if( pRawResponseData.has("command") )
                        {
                            command = pRawResponseData.optString("command");
                        }
                        else if( pRawResponseData.has("cmd") )
                        {
                            command = pRawResponseData.optString("cmd");
                        }
        
                        if( TextUtils.isEmpty(command) )
                        {
                            // The cursor is closed before each early return because returning here
                            // skips the close after the if block.
                            cursor.close();
                            return;
                        }
        
                        JSONObject data    = pRawResponseData.optJSONObject("data");
                        if( data == null )
                        {
                            cursor.close();
                            return;
                        }
        
                        ContentValues values = new ContentValues();
        
                        rawStaticStateData.put(command, data);
        
                        values.put("static_state_data", rawStaticStateData.toString());
                        values.putNull("error_data");
        
                        resolver.update(nodeUri, values, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)});
        
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                    }
        
                }
        
                cursor.close();
            }
        }
        //====================================================================================
        //    This report is for one of the sub-channels of the multi-channel node, process it as such.
        //------------------------------------------------------------------------------------
        else
        {
            processCompoundStaticStateChannelReport(pClientId, pNodeId, pChannelId, pRawResponseData);
        }
    }

    /**
     * Merges a state report into one multi-channel row under its command name and removes that
     * command from the same row's desired_state_data. A report lacking a command or a data object
     * writes nothing, so the pending desired entry stays.
     */
    private static void processMultiChannelStateReport(String pClientId,
                                                      int     pNodeId,
                                                      int     pChannelId,
                                                      JSONObject pRawResponseData)
    {
        ContentResolver                resolver = App.getInstance().getContentResolver();
        Cursor                           cursor  = resolver.query(ZWaveMultiChannelInfoTable.CONTENT_URI, new String[] {"state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId), String.valueOf(pChannelId)}, null);
    
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                String   state_data      = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                JSONObject rawStateData = null;
    
                try
                {
                    if( TextUtils.isEmpty(state_data) )
                    {
                        rawStateData = new JSONObject();
                    }
                    else
                    {
                        rawStateData = new JSONObject(state_data);
                    }
    
                    String   command = pRawResponseData.optString("command");
                    JSONObject data    = pRawResponseData.optJSONObject("data");
    
                    if( !TextUtils.isEmpty(command) && (data != null) )
                    {
                        // The channel id is passed on unchanged; any value above zero makes
                        // updateDesiredStateElement read this multi-channel row rather than the
                        // root row.
                        String desiredData        = updateDesiredStateElement(pClientId, pNodeId, pChannelId, command);
                        ContentValues values = new ContentValues();
    
                        rawStateData.put(command, data);
    
                        values.put("state_data", rawStateData.toString());
                        values.putNull("error_data");
                        values.put("desired_state_data", desiredData);
    
                        resolver.update(ZWaveMultiChannelInfoTable.CONTENT_URI, values, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId), String.valueOf(pChannelId)});
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
    
            cursor.close();
        }
    }


    /**
     * Deletes the root node row. The category URI must be resolved before the delete because it is
     * read from the very row being removed.
     */
    public static void processRemoveDevice(String pClientId, int pNodeId)
    {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri             nodeUri  = getZwaveNodeUri(resolver, pClientId, pNodeId);

        resolver.delete(nodeUri, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)});
    }

    /**
     * Setpoints are kept nested by type under "thermostatSetpointReport". For example, data
     * {"setpointType":"heating","value":70} becomes state_data.thermostatSetpointReport.heating =
     * {"value":70}. Other setpoint types already stored are preserved. The state and the cleared
     * desired entry always go to the root row.
     */
    public static void processThermostatSetpointReport(String pClientId,
                                                       int     pNodeId,
                                                       int     pChannelId,
                                                       JSONObject pRawResponseData)
    {
        ContentResolver    resolver = App.getInstance().getContentResolver();
        Uri                nodeUri  = getZwaveNodeUri(resolver, pClientId, pNodeId);
        Cursor             cursor  = resolver.query(nodeUri, new String[] {"state_data"}, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)}, null);

        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                String  state_data      = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                JSONObject rawStateData = null;

                try
                {
                    String command = "thermostatSetpointReport";

                    if( TextUtils.isEmpty(state_data) )
                    {
                        rawStateData = new JSONObject();
                    }
                    else
                    {
                        rawStateData = new JSONObject(state_data);
                    }

                    // Existing setpoints are kept in this nested object, so a report for one
                    // setpoint type leaves the other stored types in place.
                    JSONObject desiredSetPointReport = rawStateData.optJSONObject(command);

                    if( desiredSetPointReport == null )
                    {
                        desiredSetPointReport = new JSONObject();
                    }

                    JSONObject data = pRawResponseData.optJSONObject("data");

                    if( data != null )
                    {
                        String setPointType = data.optString("setpointType");

                        // Reports with no setpoint type or the type "n/a" are dropped without
                        // clearing the desired entry or the errors.
                        if( (TextUtils.isEmpty(setPointType) == false) && (setPointType.equalsIgnoreCase("n/a") == false) )
                        {
                            // The desired entry is cleared for the whole thermostatSetpointReport
                            // key, not per setpoint type, so a report of any type removes any
                            // pending setpoint request.
                            String desiredData = updateDesiredStateElement(pClientId, pNodeId, 0, command);

                            // The type is removed from the report's own data object before storing
                            // it, since the type is already the key; this changes the caller's
                            // JSON object.
                            data.remove("setpointType");
                            desiredSetPointReport.put(setPointType, data);
                            rawStateData.put(command, desiredSetPointReport);

                            ContentValues values = new ContentValues();

                            values.put("state_data", rawStateData.toString());
                            values.putNull("error_data");
                            values.put("desired_state_data", desiredData);

                            resolver.update(nodeUri, values, "device_id_fkey = ? AND _id = ?", new String[] {pClientId, String.valueOf(pNodeId)});
                        }
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
    }
    
    
    /**
     * Returns the channel row's desired_state_data as JSON text with pCommand removed, without
     * writing it; the caller stores the result alongside the new state. It returns "{}" when there
     * is no row, the cursor is null or the stored text fails to parse, and an empty command
     * returns the stored object unchanged.
     */
    private static String updateChannelDesiredStateElement(String pClientId, int pNodeId, int pChannelId, String pCommand)
    {
        ContentResolver resolver = App.getInstance().getContentResolver();
        String          data = "{}";
        Cursor          cursor   = resolver.query(ZWaveMultiChannelInfoTable.CONTENT_URI, new String[] { "desired_state_data" }, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[] { pClientId, String.valueOf(pNodeId), String.valueOf(pChannelId) }, null);
    
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                JSONObject desiredStateData = null;
                String     jsonData         = cursor.getString(cursor.getColumnIndexOrThrow("desired_state_data"));
    
                try
                {
                    if( TextUtils.isEmpty(jsonData) )
                    {
                        desiredStateData = new JSONObject();
                    }
                    else
                    {
                        desiredStateData = new JSONObject(jsonData);
                    }
    
                    if( !TextUtils.isEmpty(pCommand) )
                    {
                        desiredStateData.remove(pCommand);
                    }
    
                    data = desiredStateData.toString();
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
    
            cursor.close();
        }
    
        return data;
    }


    /**
     * Dispatches on the channel: any id above zero reads the multi-channel row, while zero or
     * below reads the root row through its category URI. Example: processCompoundStateReport with
     * channel 0 calls this with 0 for the root row, and its channel-1 copy calls it with 1 for the
     * multi-channel row. The return rules match the channel variant.
     */
    public static String updateDesiredStateElement(String pClientId, int pNodeId, int pChannelId, String pCommand)
    {
        if(pChannelId > 0)
        {
            return updateChannelDesiredStateElement(pClientId, pNodeId, pChannelId, pCommand);
        }
        //------------------------------------------------------------------------------------------
        String         data     = "{}";
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri             nodeUri  = getZwaveNodeUri(resolver, pClientId, pNodeId);
        Cursor          cursor   = resolver.query(nodeUri, new String[] { "desired_state_data" }, "device_id_fkey = ? AND _id = ?", new String[] { pClientId, String.valueOf(pNodeId) }, null);

        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                JSONObject desiredStateData = null;
                String     jsonData         = cursor.getString(cursor.getColumnIndexOrThrow("desired_state_data"));

                try
                {
                    if( TextUtils.isEmpty(jsonData) )
                    {
                        desiredStateData = new JSONObject();
                    }
                    else
                    {
                        desiredStateData = new JSONObject(jsonData);
                    }

                    if( !TextUtils.isEmpty(pCommand) )
                    {
                        desiredStateData.remove(pCommand);
                    }

                    data = desiredStateData.toString();
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        return data;
    }

    /**
     * Private so the static-only helper cannot be instantiated.
     */
    private ZWaveResponseUtil()
    {

    }

    /**
     * Maps a numeric lock state code to "jammed", "secured" or "unsecured" through grouped case
     * labels; any code not listed yields null, so callers must handle a null result. Example: 0x12
     * gives "secured", while 0x10 gives null.
     */
    public static String getLockState(int pStateId)
    {
        String returnVal = null;

        switch( pStateId )
        {

            case 0x09:
            case 0x11:
            case 0x14:
            case 0x17:
            case 0x1A:
                returnVal = "jammed";
                break;

            case 0x12:
            case 0x15:
            case 0x18:
            case 0x1B:
                returnVal = "secured";
                break;

            case 0x13:
            case 0x16:
            case 0x19:
                returnVal = "unsecured";
                break;

            default:

                break;
        }

        return returnVal;
    }
}
