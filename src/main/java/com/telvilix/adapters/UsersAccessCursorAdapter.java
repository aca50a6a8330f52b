/*
 * Adds a per-device access toggle to each row of the user list and keeps the device-user and
 * helix-user tables in step with it through the content resolver. Binding reads whether the user
 * already has a device-user row for this device, stores that row's id on the holder, and attaches
 * a checked-change listener. In demo mode the listener writes local rows directly; otherwise it
 * calls the remote grant or remove request on the supplied executor and mirrors the result
 * locally. Each finished change calls notifyDataSetChanged, so rows rebind from the updated
 * tables. The missing-pin check covers only the one device the adapter was built for.
 */
package com.telvilix.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class UsersAccessCursorAdapter extends UsersCursorAdapter {
    /**
     * Labels are resolved once here because every bind needs one of them.
     */
    private final String mGranted;
    private final String mDenied;
    /**
     * The single device whose access is shown; every query and request below is filtered by it.
     */
    private final String mDeviceId;
    private final DeviceType mDeviceType;
    /**
     * The signed-in user, captured at construction; it decides whether toggles are editable and
     * supplies the parent id passed to the options screen.
     */
    private final AccountUser mMe;

    /**
     * Runs the remote grant and remove tasks so network calls stay off the UI thread.
     */
    private final ThreadPoolExecutor mTaskExecutor;

    public UsersAccessCursorAdapter(Context context, String deviceId, OnItemClickListener listener, OnItemLongClickListener longListener, ThreadPoolExecutor taskExecutor) {
        super(context, listener, longListener);

        mDeviceId = deviceId;
        // The type is derived once from the id and reused by every helix-family and pin check.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);

        mGranted = context.getString(R.string.granted);
        mDenied = context.getString(R.string.denied);

        mTaskExecutor = taskExecutor;

        mMe = AccountUser.getSelf();
    }

    /**
     * Flags a user when either check finds a problem on this device. The pin check applies only to
     * SIMON_CONNECT or BAT_CONNECT devices whose sub panel is not a key switch. The access check
     * applies only to an account owner on a helix-family device. Example: an owner with no
     * helix-user row for a helix device gives count 0, so 0 < 1 returns true.
     */
    @Override
    boolean checkForMissingPins(String userId) {
        boolean pinIssue;

        if ((mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) &&
                !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(mDeviceId))) {
            boolean missingPin;
            Cursor usersCursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"pin"},
                    "device_id_fkey = ? AND api_user_id = ?",
                    new String[]{mDeviceId, userId}, null);

            if (usersCursor != null) {
                // No matching row leaves moveToFirst false, so that case counts as no missing pin;
                // TextUtils.isEmpty treats both null and an empty string as missing.
                missingPin = usersCursor.moveToFirst() && TextUtils.isEmpty(usersCursor.getString(usersCursor.getColumnIndexOrThrow("pin")));
                usersCursor.close();
            } else {
                // A null cursor is treated as no pin problem rather than as an error.
                missingPin = false;
            }

            pinIssue = missingPin;
        } else {
            pinIssue = false;
        }

        boolean accessIssue;
        AccountUser user = AccountUser.getUser(userId);

        if (user.isAccountOwner() && DeviceType.isHelixFamily(mDeviceType)) {
            boolean missingAccess;
            Cursor usersCursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"},
                    "api_user_id = ? AND device_id_fkey = ?",
                    new String[]{userId, mDeviceId}, null);

            int count = 0;
            if (usersCursor != null) {
                count = usersCursor.getCount();

                usersCursor.close();
            }

            // Any helix-user row for this user and device counts as access, so duplicates are
            // treated the same as one.
            missingAccess = count < 1;

            accessIssue = missingAccess;
        } else {
            accessIssue = false;
        }

        return pinIssue || accessIssue;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder userHolder, Cursor cursor) {
        // The parent bind sets mUserId, which every lookup below depends on.
        super.onBindViewHolder(userHolder, cursor);

        userHolder.mAccess.setVisibility(View.VISIBLE);

        // The listener is cleared before setChecked so that rebinding a recycled holder cannot
        // fire the previous row's listener and send a grant or remove request.
        userHolder.mAccess.setOnCheckedChangeListener(null);

        // Reset so a recycled holder never keeps another user's device-user id when this user has
        // no row.
        userHolder.mDeviceUserApiId = null;

        final AccountUser user = AccountUser.getUser(userHolder.mUserId);

        // Account owners are always shown as granted and cannot be toggled.
        if (user.isAccountOwner()) {
            userHolder.mAccess.setChecked(true);
            userHolder.mAccess.setEnabled(false);
            userHolder.mAccess.setText(mGranted);
        } else {
            Cursor usersCursor = mResolver.query(DeviceUsersTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND user_id_fkey = ?",
                    new String[]{mDeviceId, userHolder.mUserId}, null);

            if (usersCursor != null) {
                // Access counts as granted when at least one device-user row exists; the first
                // row's _id is kept for a later removal.
                userHolder.mAccess.setChecked(usersCursor.getCount() > 0);

                if (usersCursor.moveToFirst()) {
                    userHolder.mDeviceUserApiId = usersCursor.getString(usersCursor.getColumnIndexOrThrow("_id"));
                }

                usersCursor.close();
            } else {
                userHolder.mAccess.setChecked(false);
            }

            // Only an account user may change access; for anyone else the toggle stays disabled.
            if (mMe.isAccountUser()) {
                userHolder.mAccess.setEnabled(true);

                userHolder.mAccess.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (App.sDemoMode) {
                        if (isChecked) {
                            ContentValues values = new ContentValues();
                            // Demo rows get a random UUID because no server supplies an id.
                            values.put("_id", UUID.randomUUID().toString());
                            values.put("device_id_fkey", mDeviceId);
                            values.put("user_id_fkey", userHolder.mUserId);

                            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);

                            // Also add the matching helix user rows
                            if (DeviceType.isHelixFamily(mDeviceType)) {
                                Demo.createHelixUsers(mResolver);
                            }
                        } else {
                            // Removal uses the device-user id read at bind time, so it targets the
                            // row shown when the toggle was drawn.
                            mResolver.delete(DeviceUsersTable.CONTENT_URI,
                                    "_id = ?",
                                    new String[]{userHolder.mDeviceUserApiId});

                            if (DeviceType.isHelixFamily(mDeviceType)) {
                                mResolver.delete(HelixUsersTable.CONTENT_URI,
                                        "api_user_id = ? AND device_id_fkey = ?",
                                        new String[]{userHolder.mUserId, mDeviceId});
                            }
                        }

                        // Rebinding redraws the toggle and the pin marker from the changed tables.
                        notifyDataSetChanged();
                    } else if (App.isConnected()) {
                        // The ids are copied before the task starts, so a rebind that recycles
                        // this holder cannot change which user or row the task acts on.
                        final String userId = userHolder.mUserId;
                        final String deviceUserApiId = userHolder.mDeviceUserApiId;
                        if (isChecked) {
                            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // An empty id from the grant request is treated as failure,
                                    // and no local row is written.
                                    String apiId = AlulaRequest.grantUserAccess(mDeviceId, userId);
                                    if (TextUtils.isEmpty(apiId)) {
                                        return false;
                                    }

                                    ContentValues values = new ContentValues();
                                    values.put("_id", apiId);
                                    values.put("device_id_fkey", mDeviceId);
                                    values.put("user_id_fkey", userId);

                                    // Once this insert succeeds, a later failed helix fetch still
                                    // returns false but leaves the device-user row in place.
                                    mResolver.insert(DeviceUsersTable.CONTENT_URI, values);

                                    // Also add the matching helix user row
                                    if (DeviceType.isHelixFamily(mDeviceType)) {
                                        // Short pause before the next request
                                        SystemClock.sleep(250);

                                        // Fetch the helix user for this device and store it
                                        String response = AlulaRequest.getHelixUser(mDeviceId, userId);
                                        if (TextUtils.isEmpty(response)) {
                                            return false;
                                        }

                                        AlulaResponse.handleHelixUsers(mResolver, mDeviceId, response, false);
                                    }

                                    return true;
                                }

                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(userHolder.mAccess, R.string.toast_granting_access, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // This runs on success and on failure, so after a failure the
                                    // toggle returns to the state stored in the tables.
                                    notifyDataSetChanged();

                                    // After a successful grant on a helix-family device, the
                                    // options screen opens with the device, the user, the parent
                                    // id, and whether the user is an account user.
                                    if (result) {
                                        if (DeviceType.isHelixFamily(mDeviceType)) {
                                            Intent intent = new Intent(mContext, UserOptionsActivity.class);
                                            intent.putExtra("deviceId", mDeviceId);
                                            intent.putExtra("userId", userId);
                                            intent.putExtra("parentId", mMe.getParentId());
                                            intent.putExtra("master", user.isAccountUser());

                                            mContext.startActivity(intent);
                                        }
                                    } else {
                                        StyledSnackbar.make(userHolder.mAccess, R.string.toast_could_not_grant_access, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }.execute(true);
                        } else {
                            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Local rows are deleted only after the server reports
                                    // success; otherwise the tables stay as they were.
                                    boolean success = AlulaRequest.removeUserAccess(deviceUserApiId);

                                    if (success) {
                                        mResolver.delete(DeviceUsersTable.CONTENT_URI,
                                                "_id = ?",
                                                new String[]{deviceUserApiId});

                                        if (DeviceType.isHelixFamily(mDeviceType)) {
                                            mResolver.delete(HelixUsersTable.CONTENT_URI,
                                                    "api_user_id = ? AND device_id_fkey = ?",
                                                    new String[]{userId, mDeviceId});
                                        }
                                    }

                                    return success;
                                }

                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(userHolder.mAccess, R.string.toast_denying_access, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // A failed removal therefore leaves the toggle checked again
                                    // once the row rebinds.
                                    notifyDataSetChanged();

                                    if (!result) {
                                        StyledSnackbar.make(userHolder.mAccess, R.string.toast_could_not_deny_access, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }.execute(true);
                        }
                    } else {
                        // When offline, nothing is sent and the adapter is not refreshed, so the
                        // toggle keeps its flipped state until the next rebind.
                        StyledSnackbar.make(userHolder.mAccess, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    }
                });
            } else {
                userHolder.mAccess.setEnabled(false);
            }
        }

        // The label is chosen after every branch has settled the checked state, so owners and
        // other users are both labelled here.
        if (userHolder.mAccess.isChecked()) {
            userHolder.mAccess.setText(mGranted);
        } else {
            userHolder.mAccess.setText(mDenied);

            // A denied, still-editable row on a helix-family device stays enabled only while the
            // device has free slots. Example: max_users 4 with 4 helix-user rows gives 4 < 4,
            // which is false, so the toggle is disabled.
            if (userHolder.mAccess.isEnabled() && DeviceType.isHelixFamily(mDeviceType)) {
                Cursor hub = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), new String[]{"max_users"}, null, null, null);

                int maxUsers = 0;
                if (hub != null) {
                    if (hub.moveToFirst()) {
                        // If the hub row is missing, maxUsers stays 0 and the toggle ends up
                        // disabled.
                        maxUsers = hub.getInt(hub.getColumnIndexOrThrow("max_users"));
                    }
                    hub.close();
                }

                // Only allow granting access while the device has free user slots
                int rows = 0;
                Cursor helixUsers = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"api_user_id"},
                        "device_id_fkey = ?", new String[]{mDeviceId}, null);
                if (helixUsers != null) {
                    rows = helixUsers.getCount();
                    helixUsers.close();
                }

                boolean enabled = rows < maxUsers;

                userHolder.mAccess.setEnabled(enabled);
            }
        }
    }
}
