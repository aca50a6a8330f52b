package com.telvilix.content;

import android.net.Uri;

/**
 * Per-channel rows of a Z-Wave node. Each row refers through a composite foreign key to a (node
 * id, device id) pair in ZWaveDevicesTable and is deleted along with that node or with its device.
 */
public interface ZWaveMultiChannelInfoTable {

    /**
     * The name of this <code>Table</code>.
     */
    String TABLE_NAME = "zwave_multichannel_info";

    /**
     * The {@link Uri} that points to the root of the <code>Table</code>.
     */
    Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * The reference to primary key of the associated Z-Wave node in the {@link ZWaveDevicesTable#NODE_ID}
     * column of {@link ZWaveDevicesTable}.
     */
    String NODE_ID_FKEY = "node_id_fkey";

    /**
     * The reference to primary key of the associated device in the device id
     * column of {@link DevicesTable}.
     */
    String DEVICE_ID_FKEY = "device_id_fkey";

    /**
     * The channel number of this Z-Wave node.
     */
    String CHANNEL_NUMBER = "_id";

    /**
     * The friendly name assigned to this device by the user. This value can be <code>null</code>.
     */
    String FRIENDLY_NAME = "friendly_name";

    /**
     * A row inserted without a channel number gets channel 1. A repeated node, device and channel
     * triple is dropped by ON CONFLICT IGNORE rather than replacing the stored row.
     */
    String GENERIC_TYPE = "generic_type";

    String SPECIFIC_TYPE = "specific_type";

    String STATE_DATA = "state_data";

    String DESIRED_STATE_DATA = "desired_state_data";

    String STATIC_STATE_DATA = "static_state_data";

    String COMMAND_DATA = "command_data";

    String ERROR_DATA = "error_data";

    /**
     * The SQL command to create this <code>Table</code>, note the default and unique constraints for channel number.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            NODE_ID_FKEY + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
            DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
            CHANNEL_NUMBER + " INTEGER NOT NULL DEFAULT 1, " +
            FRIENDLY_NAME + " TEXT COLLATE NOCASE, " +
            GENERIC_TYPE + " TEXT, " +
            SPECIFIC_TYPE + " TEXT, " +
            STATE_DATA + " TEXT, " +
            DESIRED_STATE_DATA + " TEXT, " +
            STATIC_STATE_DATA + " TEXT, " +
            COMMAND_DATA + " TEXT, " +
            ERROR_DATA + " TEXT, " +
            "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + "devices" + " (" + "device_id" + ") ON DELETE CASCADE, " +
            "FOREIGN KEY (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, " +
            "UNIQUE (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + CHANNEL_NUMBER + ") ON CONFLICT IGNORE)";
}
