/*
 * Shows one lock node's push-notification settings as three checkbox rows (locked, unlocked,
 * jammed) backed by the notifications content provider. processCursor stores the node id and calls
 * configureRows, which detaches the listeners, loads each checkbox from the first matching table
 * row, keeps that row's id in the checkbox tag, and then reattaches the listener. A toggle writes
 * the choice to the table at once and, outside demo mode, calls AlulaRequest on App.sMainExecutor
 * to create or enable the notification, writing the reply back to the table. Each toggle and each
 * finished server call schedules mUpdateRunner, which reruns configureRows so the rows match the
 * table again.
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
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.HandledRunnable;

import java.util.UUID;

import org.json.JSONObject;

/**
 * One instance listens to all three checkboxes and tells them apart only by the JSON tag that
 * configureCheckbox puts on each.
 */
public class LockNotificationViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
    private final Context mContext;
    private final String mDeviceId;
    private final ContentResolver mResolver;
    private final TextView mLockName;
    private final LinearLayout mRow1, mRow2, mRow3;
    private final CheckBox mRow1Push, mRow2Push, mRow3Push;
    private final TextView mRow1EventType, mRow2EventType, mRow3EventType;
    /**
     * Zero until processCursor runs; the table query and the create request both read it, so rows
     * must not be configured before a node is bound.
     */
    private int mNodeId;

    public LockNotificationViewHolder(View itemView, String deviceId) {
        super(itemView);

        mContext = itemView.getContext();
        mDeviceId = deviceId;
        mResolver = mContext.getContentResolver();

        mLockName = itemView.findViewById(R.id.sensor_name);

        // INVISIBLE rather than GONE keeps the space the email controls take in the layout while
        // only the push column is usable.
        itemView.findViewById(R.id.email_label).setVisibility(View.INVISIBLE);

        mRow1 = itemView.findViewById(R.id.row_1);
        mRow1.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        mRow1EventType = mRow1.findViewById(R.id.event_type);
        mRow1Push = mRow1.findViewById(R.id.push);

        mRow2 = itemView.findViewById(R.id.row_2);
        mRow2.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        mRow2EventType = mRow2.findViewById(R.id.event_type);
        mRow2Push = mRow2.findViewById(R.id.push);

        mRow3 = itemView.findViewById(R.id.row_3);
        mRow3.findViewById(R.id.email).setVisibility(View.INVISIBLE);
        mRow3EventType = mRow3.findViewById(R.id.event_type);
        mRow3Push = mRow3.findViewById(R.id.push);
    }

    /**
     * Finds the row for this device, node and option, then sets the checkbox and its tag from it;
     * without a match the box is unchecked and the tag has no notifId, which sends the next check
     * down the create path.
     */
    private void configureCheckbox(CheckBox checkBox, PushNoticeOptions option) {
        // The event column holds the option's JSON text, so a row matches when that text contains
        // both the option's name string and its value.
        String selection = "event LIKE '%" + option.getJsonString() + "%'"
                + " AND event LIKE '%" + option.getValue() + "%'";

        // A fresh tag on each call drops any isNew or notifId left over from an earlier binding of
        // this checkbox.
        checkBox.setTag(new JSONObject());
        // The event_type pattern has only a leading wildcard, so it matches values ending in the
        // locks endpoint; mNodeId is matched against device_type_id.
        Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, new String[]{"_id", "push_enabled", "desired_push", "is_new"},
                "device_id_fkey = ? AND event_type LIKE '%" + PushNoticeType.LOCKS.getEndpoint() + "' AND device_type_id = ? AND " + selection, new String[]{mDeviceId, String.valueOf(mNodeId)}, null);

        JSONObject tag = (JSONObject) checkBox.getTag();
        boolean checked = false;

        try {
            // Putting a null value removes the key in org.json, so optString("notifId") later
            // returns an empty string unless a row overwrites it.
            tag.put("notifId", null);

            if (cursor != null) {
                // Only the first matching row is read; further duplicates are ignored.
                if (cursor.moveToFirst()) {
                    boolean isNew = cursor.getInt(cursor.getColumnIndexOrThrow("is_new")) == 1;
                    String notifId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    checked = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
                    String desiredValue = cursor.getString(cursor.getColumnIndexOrThrow("desired_push"));

                    // a pending desired value overrides the stored push state
                    if (!TextUtils.isEmpty(desiredValue)) {
                        checked = "enabled".equalsIgnoreCase(desiredValue);
                    }

                    // is_new marks a local placeholder that the server has not confirmed yet,
                    // which decides between create and delete on the next toggle.
                    if (isNew) {
                        tag.put("isNew", true);
                    }

                    tag.put("notifId", notifId);
                }

                cursor.close();
            }

            // name and on are the only keys left once onCheckedChanged strips notifId and isNew,
            // so they become the event JSON that is stored and sent.
            tag.put("name", option.getJsonString());
            tag.put("on", option.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is detached while this runs (resetOptions clears it and configureRows sets
        // it afterwards), so this call writes nothing.
        checkBox.setChecked(checked);
        // Re-enables the box that onCheckedChanged disabled, ending the wait for the refresh.
        checkBox.setEnabled(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton offer, boolean isChecked) {
        // Stays disabled until the scheduled configureRows re-enables it, so the user cannot
        // toggle again while the last change is in flight.
        offer.setEnabled(false);

        JSONObject tag = (JSONObject) offer.getTag();
        String notifId = tag.optString("notifId");
        boolean isNew = tag.optBoolean("isNew");

        // Leaves only name and on in the tag, which is stored and sent as the event payload.
        tag.remove("notifId");
        tag.remove("isNew");

        ContentValues values = new ContentValues();

        // With no row, only checking does anything: a random UUID becomes a placeholder _id that
        // createNotification later swaps for the server's id. Unchecking with no row only
        // schedules the refresh.
        if (TextUtils.isEmpty(notifId)) {
            // create noti
            if (isChecked) {
                // create
                notifId = UUID.randomUUID().toString();
                values.put("_id", notifId);
                values.put("device_id_fkey", mDeviceId);
                values.put("device_type_id", mNodeId);
                values.put("event", tag.toString());
                values.put("event_type", PushNoticeType.LOCKS.getEndpoint());
                // In demo mode push_enabled is final and createNotification returns at once;
                // otherwise the wish is kept in desired_push and the row is flagged as a new
                // placeholder.
                if (App.sDemoMode) {
                    values.put("push_enabled", isChecked);
                } else {
                    values.put("desired_push", isChecked ? "enabled" : "disabled");
                    values.put("is_new", true);
                }
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
                createNotification(tag, notifId);
            }
        } else {
            if (App.sDemoMode) {
                values.put("push_enabled", isChecked);
            } else {
                values.put("desired_push", isChecked ? "enabled" : "disabled");
            }
            // Records the new choice on the existing row before any server call, so the refreshed
            // checkbox shows it at once.
            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{notifId});

            // A placeholder never reached the server: checking retries the create, unchecking just
            // drops the local row. A confirmed row goes through enableNotification instead.
            if (isNew) {
                if (isChecked) {
                    // create
                    createNotification(tag, notifId);
                } else {
                    // delete
                    mResolver.delete(NotificationsTable.CONTENT_URI, "_id = ?", new String[]{notifId});
                }
            } else {
                // enable/disable
                enableNotification(notifId, isChecked);
            }
        }

        // mUpdateRunner reruns configureRows, which rereads the table and re-enables the checkbox.
        mUpdateRunner.executeSingular(2000L);
    }

    /**
     * Binds the node at c's current position. An empty friendly_name falls back to unknown_device
     * with the node id.
     */
    public void processCursor(Cursor c) {
        // Must be set before configureRows, whose query filters on this node id.
        mNodeId = c.getInt(c.getColumnIndexOrThrow("_id"));
        String name = c.getString(c.getColumnIndexOrThrow("friendly_name"));

        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.unknown_device, String.valueOf(mNodeId));
        }

        mLockName.setText(name);
        configureRows();
    }

    /**
     * Sets the three rows from the notifications table for the bound node; mUpdateRunner runs it
     * again (the list's loader may have closed the cursor the node was bound from by then).
     */
    private void configureRows() {
        // Listeners must be off before configureCheckbox calls setChecked, or restoring the stored
        // state would fire onCheckedChanged and write it back.
        resetOptions();

        // event type 1
        mRow1EventType.setText(PushNoticeOptions.ZWAVE_LOCK_LOCKED.getStringResourceId());
        configureCheckbox(mRow1Push, PushNoticeOptions.ZWAVE_LOCK_LOCKED);
        // Attached only after the state is restored, so only user taps reach onCheckedChanged.
        mRow1Push.setOnCheckedChangeListener(this);
        mRow1.setVisibility(View.VISIBLE);

        // event type 2
        mRow2EventType.setText(PushNoticeOptions.ZWAVE_LOCK_UNLOCKED.getStringResourceId());
        configureCheckbox(mRow2Push, PushNoticeOptions.ZWAVE_LOCK_UNLOCKED);
        mRow2Push.setOnCheckedChangeListener(this);
        mRow2.setVisibility(View.VISIBLE);

        // event type 3
        mRow3EventType.setText(PushNoticeOptions.ZWAVE_LOCK_JAMMED.getStringResourceId());
        configureCheckbox(mRow3Push, PushNoticeOptions.ZWAVE_LOCK_JAMMED);
        mRow3Push.setOnCheckedChangeListener(this);
        mRow3.setVisibility(View.VISIBLE);
    }

    private void resetOptions() {
        mRow1.setVisibility(View.GONE);
        mRow2.setVisibility(View.GONE);
        mRow3.setVisibility(View.GONE);

        // Detaching comes before unchecking; in the opposite order each setChecked(false) would
        // fire the listener and write a disabled choice.
        mRow1Push.setOnCheckedChangeListener(null);
        mRow2Push.setOnCheckedChangeListener(null);
        mRow3Push.setOnCheckedChangeListener(null);

        mRow1Push.setChecked(false);
        mRow2Push.setChecked(false);
        mRow3Push.setChecked(false);
    }

    /**
     * Outside demo mode, sends the change on App.sMainExecutor; an empty reply leaves desired_push
     * pending, so the checkbox keeps showing the wish.
     */
    private void enableNotification(String alertId, boolean enable) {
        if (App.sDemoMode) {
            return;
        }

        App.sMainExecutor.execute(() -> {
            String response = AlulaRequest.enableNotification(alertId, enable, PushNoticeType.LOCKS);

            if (TextUtils.isEmpty(response)) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("push_enabled", enable);
            // Clearing desired_push makes configureCheckbox fall back to the confirmed
            // push_enabled value.
            values.putNull("desired_push");

            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{alertId});
            mUpdateRunner.executeSingular(2000L);
        });
    }

    /**
     * The node id is copied before the background task starts, so a rebind through processCursor
     * in the meantime does not change the node sent.
     */
    private void createNotification(JSONObject o, String proxyId) {
        if (App.sDemoMode) {
            return;
        }

        final int nodeId = mNodeId;
        App.sMainExecutor.execute(() -> {
            String response = AlulaRequest.createNotification(mDeviceId, nodeId, o, PushNoticeType.LOCKS);

            // On an empty reply the placeholder stays flagged is_new, so the next check retries
            // the create and the next uncheck deletes it locally.
            if (TextUtils.isEmpty(response)) {
                return;
            }

            try {
                JSONObject data = new JSONObject(response).getJSONObject("data");
                JSONObject attributes = data.getJSONObject("attributes");

                ContentValues values = new ContentValues();
                values.put("device_id_fkey", attributes.getString("deviceId"));
                values.put("device_type_id", attributes.getInt("nodeId"));
                values.put("event_type", data.getString("type"));
                values.put("event", o.toString());
                values.put("_id", data.getString("id"));
                // The replacement row has no is_new or desired_push, so later toggles take the
                // enable/disable path with the server's id.
                values.put("push_enabled", attributes.getBoolean("pushEnabled"));

                // replace the local placeholder row with the server-created one. The delete comes
                // first: both hold the same status, and the table ignores a second row with it. A
                // parse failure above skips both and keeps the placeholder.
                mResolver.delete(NotificationsTable.CONTENT_URI, "_id = ?", new String[]{proxyId});
                mResolver.insert(NotificationsTable.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure, so the checkbox is re-enabled either way.
            mUpdateRunner.executeSingular(2000L);
        });
    }

    /**
     * Runs configureRows for whatever node is bound when it fires, which may not be the node that
     * was toggled if the holder was reused.
     */
    private final HandledRunnable mUpdateRunner = new HandledRunnable() {
        @Override
        public void run() {
            configureRows();
        }
    };
}
