/*
 * Binds one card per device and turns checkbox taps into pending rows in the notifications table.
 * onBindViewHolder clears the recycled card, then takes the security path (bindSecurityRows) or
 * the camera path (bindPushRow, once for motion and again for doorbells). On the security path one
 * SecuritySettings object per bind holds the parsed JSON and row id for every checkbox of that
 * card, so each toggle edits the same object and the first toggle's insert is followed by updates.
 * On the camera path each row keeps its own id in a one-element array for the same purpose.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.activities.ZoneLockNotificationActivity;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.PanelUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One card per devices row (_id, device_id, name, notifications). A security system lists its
 * event kinds with an email, an SMS and a push checkbox each; a camera has one push checkbox for
 * motion, plus one for presses on a doorbell. Nothing is sent from here: a toggle is written into the
 * device's notifications row as desired_event (the whole settings JSON, security) or desired_push
 * ("enabled"/"disabled", cameras), and a device with no row yet gets a local row with is_new = 1.
 * NotificationsActivity loads those columns and sends the changes on save.
 */
public class NotificationsCursorAdapter extends CursorRecyclerViewAdapter<NotificationsCursorAdapter.NotificationViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ContentResolver mResolver;

    public NotificationsCursorAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResolver = context.getContentResolver();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, Cursor cursor) {
        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // Any value but 1 reads as false.
        final boolean notifications = cursor.getInt(cursor.getColumnIndexOrThrow("notifications")) == 1;

        holder.mName.setText(name);
        // Holders are recycled, so event rows and the zone/lock click handler left from another
        // device are cleared before this device is bound.
        holder.mEvents.removeAllViews();
        holder.mZoneLock.setOnClickListener(null);
        holder.mZoneLock.setVisibility(View.GONE);

        // The same test NotificationsActivity uses to pick desired_event or desired_push.
        final DeviceType type = DeviceType.determineDeviceType(deviceId);
        // Security devices get per-event email, SMS and push rows; every other type takes the
        // camera path.
        if (DeviceType.isSecurityDevice(type)) {
            holder.mEmailLabel.setVisibility(View.VISIBLE);
            holder.mSmsLabel.setVisibility(View.VISIBLE);
            // Devices listed only for their locks have no security settings of their own.
            if (notifications) {
                bindSecurityRows(holder, deviceId);
            }
            // The header shows only when at least one event row was added; with notifications = 0
            // no rows are added and it is hidden.
            holder.mHeader.setVisibility(holder.mEvents.getChildCount() > 0 ? View.VISIBLE : View.GONE);

            // The zone/lock link appears only for Helix-family panels that have zones or locks;
            // otherwise it stays hidden from the reset above.
            if (DeviceType.isHelixFamily(type) &&
                    (PanelUtils.doesHelixHaveZones(deviceId) || PanelUtils.doesHelixHaveLocks(deviceId))) {
                // deviceId and name are captured at bind time, so the intent always carries the
                // device this card was bound to.
                holder.mZoneLock.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, ZoneLockNotificationActivity.class);
                    intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                    intent.putExtra("deviceName", name);
                    mContext.startActivity(intent);
                });
                holder.mZoneLock.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mHeader.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE hides the labels but keeps their space in the layout.
            holder.mEmailLabel.setVisibility(View.INVISIBLE);
            holder.mSmsLabel.setVisibility(View.INVISIBLE);
            bindPushRow(holder, deviceId, EventType.CAMERAS, NotificationEvent.MOTION);
            if (CameraUtils.isDoorbell(mResolver, deviceId)) {
                bindPushRow(holder, deviceId, EventType.DOORBELLS, NotificationEvent.DOORBELL);
            }
        }
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_notification_device, parent, false);
        return new NotificationViewHolder(view);
    }

    /**
     * Reads the device's security row; a pending desired_event is shown instead of the stored
     * event. The rows are every shown kind but the camera ones (motion, doorbell), whichever the
     * settings hold.
     */
    private void bindSecurityRows(NotificationViewHolder holder, String deviceId) {
        // Both stay null when the device has no security row, which makes the first toggle insert
        // one.
        String notifId = null;
        String settingsText = null;

        // Only the first matching row is read.
        Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, new String[]{"_id", "event", "desired_event"},
                "device_id_fkey = ? AND event_type = ?", new String[]{deviceId, EventType.SECURITY.toString()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notifId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                settingsText = cursor.getString(cursor.getColumnIndexOrThrow("desired_event"));
                if (TextUtils.isEmpty(settingsText)) {
                    settingsText = cursor.getString(cursor.getColumnIndexOrThrow("event"));
                }
            }
            cursor.close();
        }

        JSONObject settings;
        try {
            // Empty or unparsable text gives an empty object, so every checkbox starts unchecked
            // and the first toggle builds the entry.
            settings = TextUtils.isEmpty(settingsText) ? new JSONObject() : new JSONObject(settingsText);
        } catch (Exception e) {
            e.printStackTrace();
            settings = new JSONObject();
        }

        ArrayList<NotificationEvent> events = new ArrayList<>();
        for (NotificationEvent event : NotificationEvent.values()) {
            if (!event.shouldHide() && event != NotificationEvent.MOTION && event != NotificationEvent.DOORBELL) {
                events.add(event);
            }
        }

        // One instance per bind; all checkboxes of this card write through it, so their changes
        // build up in the same JSON.
        final SecuritySettings state = new SecuritySettings(deviceId, notifId, settings);
        for (NotificationEvent event : events) {
            // An event absent from the settings, or not an object there, leaves all three boxes
            // unchecked.
            JSONObject channels = settings.optJSONObject(event.getJsonString());

            View row = mInflater.inflate(R.layout.list_item_notification_event, holder.mEvents, false);
            ((TextView) row.findViewById(R.id.event_type)).setText(event.getStringResourceId());

            CheckBox email = row.findViewById(R.id.email);
            // setChecked runs before a listener is attached, so showing the stored state writes
            // nothing to the table.
            email.setChecked(channels != null && channels.optBoolean("email"));
            // Each lambda captures its own event, so a tap changes only that event's channel.
            email.setOnCheckedChangeListener((button, isChecked) -> state.set(event, "email", isChecked));

            CheckBox sms = row.findViewById(R.id.sms);
            sms.setChecked(channels != null && channels.optBoolean("sms"));
            sms.setOnCheckedChangeListener((button, isChecked) -> state.set(event, "sms", isChecked));

            CheckBox push = row.findViewById(R.id.push);
            push.setChecked(channels != null && channels.optBoolean("push"));
            push.setOnCheckedChangeListener((button, isChecked) -> state.set(event, "push", isChecked));

            holder.mEvents.addView(row);
        }
    }

    /**
     * One push checkbox for the device's row whose event_type ends in eventType; a pending
     * desired_push is shown instead of push_enabled.
     */
    private void bindPushRow(NotificationViewHolder holder, String deviceId, EventType eventType, NotificationEvent label) {
        String notifId = null;
        boolean checked = false;

        // The leading % lets stored types that merely end with the type text match, while a row
        // created here stores the text exactly.
        Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, new String[]{"_id", "push_enabled", "desired_push"},
                "device_id_fkey = ? AND event_type LIKE ?", new String[]{deviceId, "%" + eventType.toString()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notifId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                checked = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
                String desiredPush = cursor.getString(cursor.getColumnIndexOrThrow("desired_push"));
                if (!TextUtils.isEmpty(desiredPush)) {
                    // Any non-empty desired_push other than enabled (in any case) shows unchecked,
                    // so disabled overrides push_enabled = 1.
                    checked = "enabled".equalsIgnoreCase(desiredPush);
                }
            }
            cursor.close();
        }

        View row = mInflater.inflate(R.layout.list_item_notification_event, holder.mEvents, false);
        ((TextView) row.findViewById(R.id.event_type)).setText(label.getStringResourceId());
        // Hidden with INVISIBLE so they keep their space in the row.
        row.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        row.findViewById(R.id.sms).setVisibility(View.INVISIBLE);

        CheckBox push = row.findViewById(R.id.push);
        // The box is set before its listener exists, so binding writes nothing.
        push.setChecked(checked);
        // Keeps the row id once a first toggle has created the local row.
        final String[] id = {notifId};
        push.setOnCheckedChangeListener((button, isChecked) -> {
            ContentValues values = new ContentValues();
            values.put("desired_push", isChecked ? "enabled" : "disabled");

            // The first toggle on a device without a row inserts one with a new random id; later
            // toggles update that row by id.
            if (id[0] == null) {
                // The server creates it on save; NotificationsActivity maps the exact type text
                // "cameras" or "doorbells" to the notice type.
                id[0] = UUID.randomUUID().toString();
                values.put("_id", id[0]);
                values.put("device_id_fkey", deviceId);
                values.put("device_type_id", 0);
                values.put("event_type", eventType.toString());
                values.put("is_new", true);
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
            } else {
                mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{id[0]});
            }
        });

        holder.mEvents.addView(row);
    }

    /**
     * The security settings of one device as shown, written back whole as desired_event on each
     * toggle.
     */
    private final class SecuritySettings {
        private final String mDeviceId;
        private final JSONObject mSettings;
        /**
         * Not final: set fills it on the first insert so later toggles update instead of inserting
         * again.
         */
        private String mNotifId;

        SecuritySettings(String deviceId, String notifId, JSONObject settings) {
            mDeviceId = deviceId;
            mNotifId = notifId;
            mSettings = settings;
        }

        /**
         * Changes one channel of one event in the shared JSON, then writes the whole object to the
         * device's row.
         */
        void set(NotificationEvent event, String channel, boolean enabled) {
            try {
                JSONObject channels = mSettings.optJSONObject(event.getJsonString());
                // A missing entry is created with all three channels false, so turning on sms for
                // a fresh event stores push false, sms true, email false rather than a lone sms
                // key.
                if (channels == null) {
                    channels = new JSONObject();
                    channels.put("push", false);
                    channels.put("sms", false);
                    channels.put("email", false);
                    mSettings.put(event.getJsonString(), channels);
                }
                channels.put(channel, enabled);
            } catch (Exception e) {
                e.printStackTrace();
                // If the JSON cannot be changed, nothing is written to the table.
                return;
            }

            ContentValues values = new ContentValues();
            // Every toggle writes the whole settings object, including other events' unchanged
            // values.
            values.put("desired_event", mSettings.toString());

            if (mNotifId == null) {
                // Without "id" NotificationsActivity creates the settings on the server.
                mNotifId = UUID.randomUUID().toString();
                values.put("_id", mNotifId);
                values.put("device_id_fkey", mDeviceId);
                values.put("device_type_id", 0);
                values.put("event_type", EventType.SECURITY.toString());
                values.put("is_new", true);
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
            } else {
                mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{mNotifId});
            }
        }
    }

    /**
     * Holds the card's views; event rows are added to mEvents at bind time.
     */
    static final class NotificationViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final View mHeader;
        final TextView mEmailLabel;
        final TextView mSmsLabel;
        final LinearLayout mEvents;
        final TextView mZoneLock;

        NotificationViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            mHeader = itemView.findViewById(R.id.notification_header);
            mEmailLabel = itemView.findViewById(R.id.email_label);
            mSmsLabel = itemView.findViewById(R.id.sms_label);
            mEvents = itemView.findViewById(R.id.notification_events);
            mZoneLock = itemView.findViewById(R.id.zone_lock_notifications);
        }
    }
}
