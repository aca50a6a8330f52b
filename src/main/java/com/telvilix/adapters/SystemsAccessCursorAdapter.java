/*
 * Binds a sectioned list of systems to switches that grant or remove one user's access to each
 * system, reading access state from the content provider on every bind. The constructor fixes the
 * user being edited (mUserId, mClickedUser) and the viewing user. onBindViewHolder queries the
 * device-user, helix-user and helix tables for each row, sets the switch state, marks rows whose
 * helix PIN or user entry is missing, and installs a toggle listener. In demo mode a toggle edits
 * the provider directly; otherwise it calls the remote service on mTaskExecutor, mirrors the
 * result in the provider, and then refreshes the list. getSectionHeader and isSection split the
 * rows into camera and security-system groups by the camera bit of program_id.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class SystemsAccessCursorAdapter extends CursorRecyclerViewAdapter<SystemAccessViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final OnItemClickListener mListener;
    private final LayoutInflater mInflater;
    /**
     * Id of the user whose access is shown; it is used both as user_id_fkey in device-user rows
     * and as api_user_id in helix-user queries.
     */
    private final String mUserId;
    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * User being edited, looked up from mUserId; its account-owner status forces rows to granted
     * and locks granted switches.
     */
    private final AccountUser mClickedUser;
    /**
     * Signed-in user; switches can be toggled only when this is an account user.
     */
    private final AccountUser mViewingUser;
    private final ThreadPoolExecutor mTaskExecutor;

    /**
     * Switch labels are loaded once so that each bind reuses them.
     */
    private final String mGranted;
    private final String mDenied;

    public SystemsAccessCursorAdapter(Context context, OnItemClickListener listener, String userId, ThreadPoolExecutor taskExecutor) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mUserId = userId;
        mResolver = context.getContentResolver();
        mClickedUser = AccountUser.getUser(userId);
        mTaskExecutor = taskExecutor;
        mGranted = context.getString(R.string.granted);
        mDenied = context.getString(R.string.denied);
        mViewingUser = AccountUser.getSelf();
    }

    /**
     * Decides whether a row gets the orange marker. For SIMON_CONNECT or BAT_CONNECT systems that
     * are not key switches, it reads mUserId's helix-user row and flags a missing PIN when the
     * first row's pin is empty; with no row, the PIN is not flagged. Separately, when the edited
     * user is the account owner and the device is in the helix family, having no helix-user row
     * counts as a missing user. Either flag makes the result true.
     */
    private boolean checkForMissingPins(DeviceType deviceType, String deviceId) {
        boolean missingPin = false;
        boolean missingUser = false;
        if ((deviceType == DeviceType.SIMON_CONNECT || deviceType == DeviceType.BAT_CONNECT) && !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId))) {
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"pin"}, "device_id_fkey = ? AND api_user_id = ?", new String[] {deviceId, mUserId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    missingPin = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("pin")));
                }
                cursor.close();
            }
        }
        if (mClickedUser.isAccountOwner() && DeviceType.isHelixFamily(deviceType)) {
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, deviceId}, null);
            int helixes = 0;
            if (cursor != null) {
                helixes = cursor.getCount();
                cursor.close();
            }
            if (helixes < 1) {
                missingUser = true;
            }
        }
        return (missingPin || missingUser);
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // A row with the camera bit set gets the cameras header; any other value gets the
            // security-systems header.
            int programFlags = cursor.getInt(cursor.getColumnIndexOrThrow("program_id"));
            // 0x1000 marks camera programs
            if ((programFlags & 0x1000) != 0) {
                return mContext.getString(R.string.cameras);
            } else {
                return mContext.getString(R.string.security_systems);
            }
        } else {
            // There is no header when the cursor is null or the position is out of range.
            return "";
        }
    }

    @Override
    public boolean isSection(int position) {
        // The first row always opens a section.
        if (position == 0) {
            return true;
        }
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // Compares this row's camera bit with the row above, so a change starts a new section:
            // a row with flag 0 followed by a row with the bit set returns true. The shared cursor
            // is left on position - 1.
            int currentFlags = (cursor.getInt(cursor.getColumnIndexOrThrow("program_id")) & 0x1000);
            cursor.moveToPosition(position - 1);
            int previousFlags = (cursor.getInt(cursor.getColumnIndexOrThrow("program_id")) & 0x1000);
            return currentFlags != previousFlags;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(final SystemAccessViewHolder holder, Cursor cursor) {
        // Detach the old listener before setChecked below; otherwise a recycled holder would fire
        // its previous row's grant or remove action.
        holder.mAccess.setOnCheckedChangeListener(null);
        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        holder.mDeviceId = deviceId;
        // Cleared so that a recycled holder never keeps an earlier row's device-user id; it stays
        // null when no device-user row matches.
        holder.mDeviceUserApiId = null;
        final DeviceType deviceType = DeviceType.determineDeviceType(holder.mDeviceId);
        holder.mName.setOnClickListener(null);
        boolean checked = false;
        // Any device-user row linking this device and user means access is granted, and the first
        // row's _id is kept for a later removal.
        Cursor userCursor = mResolver.query(DeviceUsersTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ? AND user_id_fkey = ?", new String[]{holder.mDeviceId, mUserId}, null);
        if (userCursor != null) {
            if (userCursor.getCount() > 0) {
                checked = true;
            }
            if (userCursor.moveToFirst()) {
                holder.mDeviceUserApiId = userCursor.getString(userCursor.getColumnIndexOrThrow("_id"));
            }
            userCursor.close();
        }
        // Account owners show as granted on every row, unless the helix check below replaces the
        // value.
        checked = checked | mClickedUser.isAccountOwner();
        if (DeviceType.isHelixFamily(deviceType)) {
            if (checkForMissingPins(deviceType, holder.mDeviceId)) {
                // Two trailing spaces are added: the last one is covered by the dot image, and the
                // other keeps a gap after the name.
                SpannableString spannableName = new SpannableString(name + "  ");
                ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
                spannableName.setSpan(imageSpan, spannableName.length() - 1, spannableName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mName.setText(spannableName);
            } else {
                holder.mName.setText(name);
            }
            // For helix-family devices the switch instead follows whether the edited user's API id
            // has a helix-user row on this device, overriding both earlier results.
            Cursor cursor2 = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ? AND device_id_fkey = ?", new String[]{mClickedUser.getApiUserId(), deviceId}, null);
            if (cursor2 != null) {
                checked = cursor2.getCount() > 0;
                cursor2.close();
            }
        } else {
            holder.mName.setText(name);
        }
        String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
        // The MAC text is set even when the view is hidden, so a recycled view never keeps another
        // row's value.
        if (TextUtils.isEmpty(mac)) {
            holder.mMac.setVisibility(View.GONE);
        } else {
            holder.mMac.setVisibility(View.VISIBLE);
        }
        holder.mMac.setText(mac);
        if (deviceType == DeviceType.CAMERA) {
            holder.mIcon.setImageResource(R.drawable.cctv);
        } else {
            holder.mIcon.setImageResource(R.drawable.alarm_panel_outline);
        }
        holder.mAccess.setChecked(checked);
        if (mViewingUser.isAccountUser()) {
            // Net effect: the switch starts disabled only when the edited user is the account
            // owner and the row is granted; in every other case it starts enabled, and the
            // user-limit check below may still disable it.
            if (checked && mClickedUser.isAccountOwner()) {
                holder.mAccess.setEnabled(false);
            } else if (!checked && mClickedUser.isAccountOwner()) {
                holder.mAccess.setEnabled(true);
            } else {
                holder.mAccess.setEnabled(!mClickedUser.isAccountOwner());
            }
            holder.mAccess.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Demo mode edits the provider directly. Granting inserts a row with a random UUID
                // as _id; removing deletes by the _id read at bind time, plus the helix-user row.
                if (App.sDemoMode) {
                    if (isChecked) {
                        ContentValues values = new ContentValues();
                        values.put("_id", UUID.randomUUID().toString());
                        values.put("device_id_fkey", holder.mDeviceId);
                        values.put("user_id_fkey", mUserId);
                        mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                        if (DeviceType.isHelixFamily(deviceType)) {
                            Demo.createHelixUsers(mResolver);
                        }
                    } else {
                        mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{holder.mDeviceUserApiId});
                        if (DeviceType.isHelixFamily(deviceType)) {
                            mResolver.delete(HelixUsersTable.CONTENT_URI, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, deviceId});
                        }
                    }
                    // Rebinding every row re-reads its state from the provider.
                    notifyDataSetChanged();
                } else if (App.isConnected()) {
                    if (isChecked) {
                        // Grant path: it runs on mTaskExecutor, shows progress, and on success
                        // opens UserOptionsActivity for helix-family devices.
                        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                            @Override
                            protected void onPreExecute() {
                                StyledSnackbar.make(holder.mAccess, R.string.toast_granting_access, Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // An empty id from the service means the grant failed, and nothing
                                // is stored locally.
                                String id = AlulaRequest.grantUserAccess(deviceId, mUserId);
                                if (!TextUtils.isEmpty(id)) {
                                    ContentValues values = new ContentValues();
                                    values.put("_id", id);
                                    values.put("device_id_fkey", deviceId);
                                    values.put("user_id_fkey", mUserId);
                                    mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                                    if (DeviceType.isHelixFamily(deviceType)) {
                                        // Waits 250 ms before fetching the helix user record. For
                                        // helix devices the task succeeds only if that record
                                        // comes back non-empty, even though the device-user row
                                        // has already been inserted.
                                        SystemClock.sleep(250);
                                        String helixUser = AlulaRequest.getHelixUser(deviceId, mUserId);
                                        if (!TextUtils.isEmpty(helixUser)) {
                                            AlulaResponse.handleHelixUsers(mResolver, deviceId, helixUser, false);
                                            return true;
                                        }
                                    } else {
                                        return true;
                                    }
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Refreshes in both outcomes, so after a failure the switch
                                // returns to the state held in the provider.
                                notifyDataSetChanged();
                                if (result) {
                                    if (DeviceType.isHelixFamily(deviceType)) {
                                        Intent intent = new Intent(mContext, UserOptionsActivity.class);
                                        intent.putExtra("deviceId", deviceId);
                                        intent.putExtra("userId", mUserId);
                                        intent.putExtra("parentId", mViewingUser.getParentId());
                                        intent.putExtra("master", mClickedUser.isAccountUser());
                                        mContext.startActivity(intent);
                                    }
                                } else {
                                    StyledSnackbar.make(holder.mAccess, R.string.toast_could_not_grant_access, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }.execute(true);
                    } else {
                        // Copied at click time so that the background removal uses this row's id
                        // even if the holder is rebound in the meantime.
                        final String deviceUserApiId = holder.mDeviceUserApiId;
                        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                            @Override
                            protected void onPreExecute() {
                                StyledSnackbar.make(holder.mAccess, R.string.toast_denying_access, Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Local rows are deleted only after the service confirms the
                                // removal.
                                boolean success = AlulaRequest.removeUserAccess(deviceUserApiId);
                                if (success) {
                                    mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{deviceUserApiId});
                                    if (DeviceType.isHelixFamily(deviceType)) {
                                        mResolver.delete(HelixUsersTable.CONTENT_URI, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, deviceId});
                                    }
                                }
                                return success;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                notifyDataSetChanged();
                                if (!result) {
                                    StyledSnackbar.make(holder.mAccess, R.string.toast_could_not_deny_access, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }.execute(true);
                    }
                } else {
                    // When offline outside demo mode, the switch flips on screen but nothing is
                    // sent or stored until the next bind re-reads the provider.
                    StyledSnackbar.make(holder.mAccess, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            // Viewers who are not account users see the state read-only.
            holder.mAccess.setEnabled(false);
        }
        if (holder.mAccess.isChecked()) {
            holder.mAccess.setText(mGranted);
        } else {
            holder.mAccess.setText(mDenied);
            // A denied helix switch that is still enabled stays enabled only while the device has
            // free user slots: with max_users 4 and 4 helix-user rows, it is disabled. A missing
            // helixes row leaves maxUsers at 0, which also disables it.
            if (holder.mAccess.isEnabled() && DeviceType.isHelixFamily(deviceType)) {
                int maxUsers = 0;
                Cursor helixes = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, holder.mDeviceId), new String[]{"max_users"}, null, null, null);
                if (helixes != null) {
                    if (helixes.moveToFirst()) {
                        maxUsers = helixes.getInt(helixes.getColumnIndexOrThrow("max_users"));
                    }
                    helixes.close();
                }
                int userCount = 0;
                Cursor users = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"api_user_id"}, "device_id_fkey = ?", new String[]{holder.mDeviceId}, null);
                if (users != null) {
                    userCount = users.getCount();
                    users.close();
                }
                holder.mAccess.setEnabled(userCount < maxUsers);
            }
        }
    }

    @Override
    public SystemAccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_system_access, parent, false);
        return new SystemAccessViewHolder(view, mListener);
    }
}
