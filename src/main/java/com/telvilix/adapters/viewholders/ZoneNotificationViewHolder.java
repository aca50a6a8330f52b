/*
 * Shows one zone's push-notification settings as up to two rows, each with a push checkbox, and
 * keeps a local notifications table and a remote service in step when a box is toggled.
 * processCursor reads the zone from a cursor row, clears both rows and calls configureRows, which
 * picks the rows that apply to the zone type. configureRow1 and configureRow2 map the type to a
 * PushNoticeOptions value, and configureCheckbox looks up the matching stored notification to set
 * the box and its JSON tag. onCheckedChanged reads that tag and records the user's choice in the
 * table. Outside demo mode it also sends a create or enable request on App.sMainExecutor. Each
 * path then passes mUpdateRunner to executeSingular, and its run rebuilds the rows from mZoneType
 * and mInputIndex.
 */
package com.telvilix.adapters.viewholders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.HandledRunnable;

import java.util.UUID;

import org.json.JSONObject;

public class ZoneNotificationViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

    private final Context mContext;
    private final ContentResolver mResolver;
    private final TextView mZoneName;
    private final LinearLayout mRow1;
    private final TextView mRow1EventType;
    private final CheckBox mRow1Push;
    private final LinearLayout mRow2;
    private final TextView mRow2EventType;
    private final CheckBox mRow2Push;
    /**
     * Written as device_id_fkey in queries and local rows, and passed to every request.
     */
    private final String mDeviceId;
    /**
     * Fixed once per holder in the constructor; when true, cursor names go through
     * ZoneTextToken.getZoneName.
     */
    private final boolean mIsSimonConnect;
    /**
     * Set on each bind and stored as the device_type_id column, so it ties table rows to this
     * zone.
     */
    private int mZoneIndex;
    /**
     * Kept with mZoneType so mUpdateRunner can rebuild the rows without the cursor.
     */
    private int mInputIndex;
    private ZoneDeviceType mZoneType;

    /**
     * Re-reads the table through configureRows with the last bound zone, so the boxes show rows
     * changed by onCheckedChanged or the background requests; resetOptions is not called, so rows
     * already shown stay visible.
     */
    private final HandledRunnable mUpdateRunner = new HandledRunnable() {
        @Override
        public void run() {
            configureRows(mZoneType, mInputIndex);
        }
    };

    /**
     * Both rows share the ids event_type, push and email, so each lookup is scoped to its row's
     * LinearLayout.
     */
    public ZoneNotificationViewHolder(View itemView, String deviceId) {
        super(itemView);
        mContext = itemView.getContext();
        mDeviceId = deviceId;
        mResolver = mContext.getContentResolver();

        DeviceType type = DeviceType.determineDeviceType(mDeviceId);
        mIsSimonConnect = (type == DeviceType.SIMON_CONNECT);

        mZoneName = itemView.findViewById(R.id.sensor_name);

        // hide unused email label
        itemView.findViewById(R.id.email_label).setVisibility(View.INVISIBLE);

        mRow1 = itemView.findViewById(R.id.row_1);
        // hide unused email checkbox
        mRow1.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        mRow1EventType = mRow1.findViewById(R.id.event_type);
        mRow1Push = mRow1.findViewById(R.id.push);

        mRow2 = itemView.findViewById(R.id.row_2);
        // hide unused email checkbox
        mRow2.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        mRow2EventType = mRow2.findViewById(R.id.event_type);
        mRow2Push = mRow2.findViewById(R.id.push);
    }

    /**
     * The fresh tag is attached before any early return, so onCheckedChanged always finds a
     * JSONObject, even an empty one.
     */
    private void configureCheckbox(CheckBox push, PushNoticeOptions options) {

        boolean pushEnabled = false;
        String whereClause = null;
        JSONObject jo = new JSONObject();
        push.setTag(jo);

        switch (options) {
            case ZONE_CO:
            case ZONE_HEAT:
            case ZONE_HIGH_TEMP:
            case ZONE_LOW_TEMP:
            case ZONE_PANIC:
            case ZONE_OPEN:
            case ZONE_SMOKE:
            case ZONE_LEAK:
            case ZONE_GLASSBREAK:
            case ZONE_MOTION:
            case ZONE_CLOSED:
                // The event column holds JSON text, as written from the tag in onCheckedChanged,
                // so matching is textual: the quoted JSON name must appear, and the value must
                // appear anywhere.
                whereClause = "event LIKE '%\"" + options.getJsonString() + "\"%'" +
                        " AND event LIKE '%" + options.getValue() + "%'";
                break;
        }

        // Options outside the zone set get no query; the box is unchecked and its enabled state is
        // left as it was.
        if (TextUtils.isEmpty(whereClause)) {
            push.setChecked(false);
            return;
        }

        // The first matching row decides the state; a missing table or no match leaves the box
        // unchecked with no notifId in the tag.
        Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI,
                new String[]{"_id", "push_enabled", "desired_push", "is_new"},
                "device_id_fkey = ? AND event_type LIKE '%" + PushNoticeType.ZONES.getEndpoint() +
                        "' AND device_type_id = ? AND " + whereClause,
                new String[]{mDeviceId, String.valueOf(mZoneIndex)}, null);

        try {
            // With Android's JSONObject, putting null removes the key, so optString later returns
            // an empty string and onCheckedChanged treats the notification as not yet stored.
            jo.put("notifId", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean isNew = cursor.getInt(cursor.getColumnIndexOrThrow("is_new")) == 1;
                    String notifId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    boolean enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1);
                    String desiredPush = cursor.getString(cursor.getColumnIndexOrThrow("desired_push"));
                    // A non-empty desired_push is the pending choice written by onCheckedChanged;
                    // it overrides push_enabled until enableNotification clears it after a reply.
                    if (!TextUtils.isEmpty(desiredPush)) {
                        enabled = "enabled".equalsIgnoreCase(desiredPush);
                    }
                    pushEnabled = enabled;
                    // is_new marks a row made locally that the server has not created yet;
                    // onCheckedChanged uses it to choose between creating and enabling.
                    if (isNew) {
                        jo.put("isNew", true);
                    }
                    jo.put("notifId", notifId);
                }
                cursor.close();
            }
            // name and on become the request payload and the stored event text.
            jo.put("name", options.getJsonString());
            jo.put("on", options.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        push.setChecked(pushEnabled);
        // Re-enables a box that onCheckedChanged disabled while its change was pending.
        push.setEnabled(true);
    }

    /**
     * HOME_DISASTER and FLOOD_SENSOR with any input other than 16 or 128, e.g. 32, get ZONE_LEAK.
     * TEMPERATURE with 16 gets ZONE_HIGH_TEMP and any other input ZONE_LOW_TEMP. Types without a
     * case leave the row as it was.
     */
    private void configureRow1(ZoneDeviceType zoneType, int inputIndex) {

        PushNoticeOptions options = null;

        switch (zoneType) {
            // ZONE_CO
            case EI_CO:
            case CO:
                options = PushNoticeOptions.ZONE_CO;
                break;
            // ZONE_HIGH_TEMP, ZONE_LOW_TEMP, ZONE_LEAK
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // input 16 is the high temperature input, 128 the low temperature input
                if (inputIndex == 16) {
                    options = PushNoticeOptions.ZONE_HIGH_TEMP;
                } else if (inputIndex == 128) {
                    options = PushNoticeOptions.ZONE_LOW_TEMP;
                } else {
                    options = PushNoticeOptions.ZONE_LEAK;
                }
                break;
            // ZONE_HIGH_TEMP, ZONE_LOW_TEMP
            case TEMPERATURE:
                if (inputIndex == 16) {
                    options = PushNoticeOptions.ZONE_HIGH_TEMP;
                } else {
                    options = PushNoticeOptions.ZONE_LOW_TEMP;
                }
                break;
            // ZONE_MOTION
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                options = PushNoticeOptions.ZONE_MOTION;
                break;
            // ZONE_SMOKE
            case SMOKE:
                options = PushNoticeOptions.ZONE_SMOKE;
                break;
            // ZONE_GLASSBREAK
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                options = PushNoticeOptions.ZONE_GLASSBREAK;
                break;
            // ZONE_HEAT
            case HEAT_SENSOR:
                options = PushNoticeOptions.ZONE_HEAT;
                break;
            // ZONE_OPEN
            case DWS:
            case LL_DWS:
            case OUTDOOR_DWS:
            case EIGHT_ZONE:
            case MICRO:
            case TILT:
            case MEMS_TILT:
                options = PushNoticeOptions.ZONE_OPEN;
                break;
            // ZONE_PANIC
            case PENDANT_PANIC:
                options = PushNoticeOptions.ZONE_PANIC;
                break;
        }

        if (null == options) {
            return;
        }

        mRow1EventType.setText(options.getStringResourceId());
        configureCheckbox(mRow1Push, options);
        // The listener is attached only after configureCheckbox has set the checked state, so that
        // setChecked does not count as a user toggle.
        mRow1Push.setOnCheckedChangeListener(this);
        mRow1.setVisibility(View.VISIBLE);
    }

    /**
     * Only the contact-style types that get ZONE_OPEN in row one also get a ZONE_CLOSED row.
     */
    private void configureRow2(ZoneDeviceType zoneType) {

        PushNoticeOptions options = null;

        switch (zoneType) {
            case DWS:
            case LL_DWS:
            case OUTDOOR_DWS:
            case EIGHT_ZONE:
            case MICRO:
            case TILT:
            case MEMS_TILT:
                options = PushNoticeOptions.ZONE_CLOSED;
                break;
        }

        if (null == options) {
            return;
        }

        mRow2EventType.setText(options.getStringResourceId());
        configureCheckbox(mRow2Push, options);
        mRow2Push.setOnCheckedChangeListener(this);
        mRow2.setVisibility(View.VISIBLE);
    }

    /**
     * The cases fall through, so each single-event type reaches one configureRow1 call; types not
     * listed leave both rows untouched.
     */
    private void configureRows(ZoneDeviceType zoneType, int inputIndex) {
        // show or hide rows depending on zone type
        switch (zoneType) {
            // ZONE_CO
            case EI_CO:
            case CO:
                // ZONE_HIGH_TEMP, ZONE_LOW_TEMP, ZONE_LEAK
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // ZONE_HIGH_TEMP, ZONE_LOW_TEMP
            case TEMPERATURE:
                // ZONE_MOTION
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                // ZONE_SMOKE
            case SMOKE:
                // ZONE_GLASSBREAK
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                // ZONE_HEAT
            case HEAT_SENSOR:
                // ZONE_PANIC
            case PENDANT_PANIC:
                configureRow1(zoneType, inputIndex);
                break;
            // ZONE_OPEN, ZONE_CLOSED
            case DWS:
            case LL_DWS:
            case OUTDOOR_DWS:
            case EIGHT_ZONE:
            case MICRO:
            case TILT:
            case MEMS_TILT:
                configureRow1(zoneType, inputIndex);
                configureRow2(zoneType);
                break;
        }
    }

    /**
     * Demo mode never contacts the server, so the local row keeps its temporary id.
     */
    private void createNotification(JSONObject jo, String notifId) {
        if (App.sDemoMode) {
            return;
        }

        // Copied before the background task because processCursor may rebind the holder to another
        // zone first.
        final int zoneIndex = mZoneIndex;
        App.sMainExecutor.execute(() -> {
            String response = AlulaRequest.createNotification(mDeviceId, zoneIndex, jo, PushNoticeType.ZONES);
            // With no reply, the local row stays with is_new set, so a later toggle tries creation
            // again.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                JSONObject responseObject = new JSONObject(response);
                JSONObject dataObject = responseObject.getJSONObject("data");
                JSONObject object = dataObject.getJSONObject("attributes");

                ContentValues values = new ContentValues();
                values.put("device_id_fkey", object.getString("deviceId"));
                values.put("device_type_id", object.getInt("zoneIndex"));
                values.put("event_type", dataObject.getString("type"));
                values.put("event", object.getJSONObject("zoneStatus").toString());
                // The server's id replaces notifId, which may be a random UUID made in
                // onCheckedChanged.
                values.put("_id", dataObject.getString("id"));
                values.put("push_enabled", object.getBoolean("pushEnabled"));
                // remove the local entry that the server entry replaces first: both hold the same
                // status, and the table ignores a second row with it
                mResolver.delete(NotificationsTable.CONTENT_URI, "_id = ?", new String[]{notifId});
                mResolver.insert(NotificationsTable.CONTENT_URI, values);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a parse failure, so the row is redrawn from whatever the table now
            // holds.
            mUpdateRunner.executeSingular(2000);
        });
    }

    /**
     * A reply confirms the state: push_enabled takes it and desired_push is cleared, so
     * configureCheckbox falls back to push_enabled. An empty reply leaves the choice pending with
     * no redraw.
     */
    private void enableNotification(String notifId, final boolean checked) {
        if (App.sDemoMode) {
            return;
        }
        App.sMainExecutor.execute(() -> {
            String response = AlulaRequest.enableNotification(notifId, checked, PushNoticeType.ZONES);
            if (TextUtils.isEmpty(response)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("push_enabled", checked);
            values.putNull("desired_push");
            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{notifId});
            mUpdateRunner.executeSingular(2000);
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Stays disabled until configureCheckbox re-enables it on a redraw.
        buttonView.setEnabled(false);
        JSONObject jo = (JSONObject) buttonView.getTag();
        String notifId = jo.optString("notifId");
        boolean isNew = jo.optBoolean("isNew");
        // Removing these leaves only name and on in the tag, which is both the stored event text
        // and the create payload.
        jo.remove("notifId");
        jo.remove("isNew");
        ContentValues values = new ContentValues();
        // With no stored row, only a check creates one; an uncheck stores nothing.
        if (TextUtils.isEmpty(notifId)) {
            if (isChecked) {
                notifId = UUID.randomUUID().toString();
                values.put("_id", notifId);
                values.put("device_id_fkey", mDeviceId);
                values.put("device_type_id", mZoneIndex);
                values.put("event", jo.toString());
                values.put("event_type", PushNoticeType.ZONES.getEndpoint());
                // Demo mode sends no request, so the state goes straight into push_enabled and the
                // row is never marked new.
                if (App.sDemoMode) {
                    values.put("push_enabled", isChecked);
                } else {
                    values.put("desired_push", isChecked ? "enabled" : "disabled");
                    values.put("is_new", true);
                }
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
                createNotification(jo, notifId);
            }
        } else {
            if (App.sDemoMode) {
                values.put("push_enabled", isChecked);
            } else {
                values.put("desired_push", isChecked ? "enabled" : "disabled");
            }
            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{notifId});
            // A new row unchecked before the server knew it is simply deleted; a checked one is
            // created remotely. Rows the server already has get an enable or disable request.
            if (isNew) {
                if (isChecked) {
                    createNotification(jo, notifId);
                } else {
                    mResolver.delete(NotificationsTable.CONTENT_URI, "_id = ?", new String[]{notifId});
                }
            } else {
                enableNotification(notifId, isChecked);
            }
        }
        mUpdateRunner.executeSingular(2000);
    }

    /**
     * The cursor must be positioned on a row with zone_index, name, input_index and device_type.
     * An empty name falls back to unknown_zone formatted with the index; for zone 7 the argument
     * is "7".
     */
    public void processCursor(Cursor c) {
        mZoneIndex = c.getInt(c.getColumnIndexOrThrow("zone_index"));
        String name = c.getString(c.getColumnIndexOrThrow("name"));
        if (mIsSimonConnect) {
            name = ZoneTextToken.getZoneName(mContext, name);
        }
        name = TextUtils.isEmpty(name) ? mContext.getString(R.string.unknown_zone, String.valueOf(mZoneIndex)) : name;
        mZoneName.setText(name);
        mInputIndex = c.getInt(c.getColumnIndexOrThrow("input_index"));
        mZoneType = ZoneDeviceType.getFromValue(c.getString(c.getColumnIndexOrThrow("device_type")), mInputIndex);
        // Clearing first keeps rows and checks from the holder's previous zone from carrying over.
        resetOptions();
        configureRows(mZoneType, mInputIndex);
    }

    private void resetOptions() {
        mRow1.setVisibility(View.GONE);
        mRow2.setVisibility(View.GONE);
        // Listeners are cleared before setChecked(false), so resetting does not run
        // onCheckedChanged and send a request for the previous zone.
        mRow1Push.setOnCheckedChangeListener(null);
        mRow2Push.setOnCheckedChangeListener(null);
        mRow1Push.setChecked(false);
        mRow2Push.setChecked(false);
    }
}
