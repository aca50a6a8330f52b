/*
 * Shows a device's scenes in a recycler list, each row with its name, an active switch, and counts
 * of triggers, conditions and actions. Binding reads scene columns from the cursor, parses the
 * trigger and action id arrays, and runs a content query per row to count conditional triggers.
 * The switch writes a desired state to the scenes table and, outside demo mode, sends a scene
 * modify request over the best communication path and re-reads the scene three seconds later; demo
 * mode instead sets the state after 2.5 seconds. setHelixUser and setOnline feed the rule that
 * enables the switch and rebind every row when either changes.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class ScenesCursorAdapter extends CursorRecyclerViewAdapter<SceneViewHolder> {

    /**
     * Status labels are looked up once here instead of on every bind.
     */
    private final String mActive, mActivating, mDeactivating, mInactive;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;
    private final Resources mResources;
    private final ContentResolver mResolver;
    /**
     * mUser and mOnline start as null and false, which keep every switch disabled until both
     * setters have been called.
     */
    private HelixUser mUser;
    private boolean mOnline;

    public ScenesCursorAdapter(final Context context,
                               final OnItemClickListener listener,
                               final OnItemLongClickListener onItemLongClickListener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mLongListener = onItemLongClickListener;
        this.mActive = context.getString(R.string.zone_active);
        this.mActivating = context.getString(R.string.activating);
        this.mDeactivating = context.getString(R.string.deactivating);
        this.mInactive = context.getString(R.string.inactive);
        this.mResolver = context.getContentResolver();
        this.mResources = context.getResources();
    }

    /**
     * Counts trigger rows that are conditional. For triggerIds "[4,7]" the loop builds
     * placeholders "?, ?" and args {deviceId, "4", "7"}, and the result is how many of those
     * triggers have conditional = 1. Bad JSON or any query failure is caught and yields 0.
     */
    private int getConditionsCount(final String deviceId, final String triggerIds) {
        int count = 0;
        try {
            // Bind each trigger id as a selection argument
            final JSONArray ids = new JSONArray(triggerIds);
            final StringBuilder placeholders = new StringBuilder();
            final String[] args = new String[ids.length() + 1];
            args[0] = deviceId;
            for (int i = 0; i < ids.length(); i++) {
                if (i > 0) {
                    placeholders.append(", ");
                }
                placeholders.append('?');
                args[i + 1] = ids.getString(i);
            }

            final Cursor cursor = mResolver.query(HelixSceneTriggersTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id IN (" + placeholders + ") AND conditional = 1",
                    args,
                    null);

            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    @Override
    public long getItemId(final int position) {
        // Returns -1 when there is no cursor or the position is outside it.
        long id = -1;

        final Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }

        return id;
    }

    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_scene, parent, false);
        return new SceneViewHolder(view, mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, Cursor cursor) {
        holder.mSceneId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        holder.mSceneAltId = cursor.getInt(cursor.getColumnIndexOrThrow("alt_id"));

        //Name
        final String sceneName = cursor.getString(cursor.getColumnIndexOrThrow("scene_name"));
        // A scene without a name is shown with the unknown_scene string filled with its id.
        final String name = TextUtils.isEmpty(sceneName)
                ? mContext.getString(R.string.unknown_scene, String.valueOf(holder.mSceneId))
                : sceneName;
        holder.mName.setText(name);

        //State
        boolean isActive = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1;

        // The desired active is what the user wanted the scene to be, but the app has to wait to update the active
        // field until it gets a response from the helix
        final int desiredActive = cursor.getInt(cursor.getColumnIndexOrThrow("desired_active"));
        // A desired_active of -1 means nothing is pending, so the stored active value is shown; 0
        // or 1 overrides it.
        if (desiredActive > -1) {
            isActive = desiredActive == 1;
        }

        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        holder.mSceneName = cursor.getString(cursor.getColumnIndexOrThrow("scene_name"));
        String triggers = cursor.getString(cursor.getColumnIndexOrThrow("trigger_ids"));
        String actions = cursor.getString(cursor.getColumnIndexOrThrow("action_ids"));
        // Missing id lists become "[]" so parsing and the condition query see an empty array
        // instead of failing.
        if (TextUtils.isEmpty(triggers)) {
            triggers = "[]";
        }
        if (TextUtils.isEmpty(actions)) {
            actions = "[]";
        }

        if (isActive) {
            holder.mState.setText(mActive);
        } else {
            holder.mState.setText(mInactive);
        }

        // If either array fails to parse, both lengths stay 0, which later marks the scene as
        // broken and disables the switch.
        int triggersLength = 0;
        int actionsLength = 0;
        try {
            holder.mTriggers = new JSONArray(triggers);
            holder.mActions = new JSONArray(actions);

            //Detail
            triggersLength = holder.mTriggers.length();
            actionsLength = holder.mActions.length();


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Conditional triggers are shown apart from ordinary ones: with 5 trigger ids of which 2
        // are conditional, the detail reads 3 triggers, 2 conditions.
        final int conditionCount = getConditionsCount(holder.mDeviceId, triggers);
        triggersLength -= conditionCount;
        final String detail = mResources.getQuantityString(R.plurals.triggers, triggersLength, triggersLength) + "\n" +
                              mResources.getQuantityString(R.plurals.conditions, conditionCount, conditionCount) + "\n" +
                              mResources.getQuantityString(R.plurals.actions, actionsLength, actionsLength);
        holder.mDetail.setText(detail);

        // Removes the recycled holder's previous listener so setChecked below does not fire it and
        // send a request for the wrong scene.
        holder.mState.setOnCheckedChangeListener(null);
        holder.mState.setChecked(isActive);
        // The switch is usable only when the device's best path is connected, the user is known
        // and a master user, and the adapter was told it is online.
        holder.mState.setEnabled(CommPathChooser.getBestPath(holder.mDeviceId).isConnected() &&
                                 mUser != null &&
                                 mUser.isMasterUser() &&
                                 mOnline);
        holder.mState.setOnCheckedChangeListener(((buttonView, isChecked) -> {

            if (isChecked) {
                holder.mState.setText(mActivating);
            } else {
                holder.mState.setText(mDeactivating);
            }

            // Ids are captured at click time because the holder may be rebound to another scene
            // before the scheduled task runs.
            final String deviceId = holder.mDeviceId;
            final int sceneId = holder.mSceneId;
            final ContentValues values = new ContentValues();
            values.put("desired_active", isChecked);
            final ContentResolver resolver = mContext.getContentResolver();
            // Demo mode sends nothing to a device; after 2.5 seconds it writes both desired_active
            // and active to the scenes table.
            if (App.sDemoMode) {
                App.sScheduledExecutor.schedule(() -> {
                    values.put("active", isChecked);
                    resolver.update(HelixScenesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{deviceId, String.valueOf(sceneId)});

                }, 2500, TimeUnit.MILLISECONDS);
            } else {
                values.put("desired_active", isChecked);
                // The "no_notice" path is appended to the content URI for this write, unlike the
                // plain URI used in demo mode.
                resolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"), values,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{holder.mDeviceId, String.valueOf(holder.mSceneId)});

                // Sends the new state together with the scene's name, actions and triggers as
                // parsed at bind time.
                CommPathChooser.getBestPath(holder.mDeviceId)
                        .requestLocalSceneModify(holder.mDeviceId, holder.mSceneId, isChecked, holder.mSceneName,
                                holder.mActions, holder.mTriggers);

                // Request the scene list again in three seconds.
                App.sScheduledExecutor.schedule(() -> {
                    // The scheduled request uses the ids read from the holder at click time.
                    CommPathChooser.getBestPath(deviceId)
                            .requestLocalScenes(deviceId, sceneId, sceneId);
                }, 3000, TimeUnit.MILLISECONDS);
            }
        }));

        // If a scene has no trigger or no action, it is broken, and should not be enabled.
        if (triggersLength == 0 || actionsLength == 0) {

            // If it is active, deactivate it
            if (isActive) {
                // triggersLength here excludes conditional triggers, so a scene whose triggers are
                // all conditions also counts as broken. performClick toggles the switch off, which
                // runs the listener above with isChecked false and requests deactivation.
                holder.mState.performClick();
            }

            // Then, disable the switch
            holder.mState.setEnabled(false);
        }
    }

    /**
     * Changing the user rebinds every row so each switch's enabled state is recomputed.
     */
    public void setHelixUser(final HelixUser user) {
        this.mUser = user;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows for the same reason as setHelixUser, since the online flag is part of the
     * switch's enable rule.
     */
    public void setOnline(final boolean online) {
        this.mOnline = online;
        notifyDataSetChanged();
    }
}
