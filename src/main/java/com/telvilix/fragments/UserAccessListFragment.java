/*
 * Lists the users under the signed-in account's parent id for one device, and checks the device's
 * state before letting the user add a person or open a user's options. Four cursor loaders feed
 * it. Loader 1 watches the device's user-link rows and restarts loader 0, which fills the list
 * adapter. Loaders 2 and 3 copy the device's online flag and user limit into fields that the
 * add-user click checks. The device type, set in onViewCreated, decides how loader 0 filters the
 * list and whether clicks do anything. The device id is kept in the saved-state bundle across
 * recreation.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.UsersAccessCursorAdapter;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.StyledSnackbar;

public class UserAccessListFragment extends UsersFragment {

    private final static String TAG = "UserAccessListFragment";

    /**
     * Copied from loader 2; stays false until that loader delivers a row.
     */
    private boolean mOnline;
    /**
     * Number of user-link rows for this device, taken from loader 1 and compared against
     * mMaxUsers.
     */
    private int mUserCount;
    /**
     * Taken from loader 3 and left at 0 until it arrives, so 0 users against 0 allowed still
     * counts as full and blocks adding.
     */
    private int mMaxUsers;
    private DeviceType mDeviceType;

    @Override
    protected void createAdapter() {
        mAdapter = new UsersAccessCursorAdapter(getActivity(), mDeviceId, this, this,
                mTaskExecutor);
    }

    /**
     * Returns true when there is room; when full, shows a snackbar and returns false. For example,
     * 5 linked users with a limit of 5 is blocked, while 4 with a limit of 5 passes.
     */
    private boolean maybeShowNoRoom() {
        if (mUserCount >= mMaxUsers) {
            StyledSnackbar.make(mSwipe, R.string.no_more_room_for_users,
                    Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The checks run in order: connection and online state, then device family, then room. The
        // first one that fails returns without starting AddUserActivity.
        if (v.getId() == R.id.add_user) {
            if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                return;
            }

            if (!DeviceType.isHelixFamily(mDeviceType)) {
                return;
            }

            if (!maybeShowNoRoom()) {
                return;
            }

            Intent intent = new Intent(getActivity(), AddUserActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved id overrides whatever mDeviceId held before super.onCreate returned.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("deviceId")) {
            mDeviceId = savedInstanceState.getString("deviceId");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids: 0 is the user list, 1 is this device's user links, 2 is the device's online
        // column, and 3 is the max_users column; any other id gets the max_users query.
        if (id == 0) {
            String userId = AccountUser.getSelf().getParentId();
            if (DeviceType.isHelixFamily(mDeviceType)) {
                return new CursorLoader(getActivity(), UsersTable.CONTENT_URI,
                        null,
                        "parent_id = ? AND updated = 1",
                        new String[] {
                                userId
                        },
                        "user_type_alt DESC, user_type ASC, last_name, first_name");
            } else {
                // Non-helix devices also drop users whose user_type is 320 or higher; both
                // branches use the same sort order.
                return new CursorLoader(getActivity(), UsersTable.CONTENT_URI,
                        null,
                        "parent_id = ? AND updated = 1 AND user_type < 320",
                        new String[] {
                                userId
                        },
                        "user_type_alt DESC, user_type ASC, last_name, first_name");
            }
        } else if (id == 1) {
            return new CursorLoader(getActivity(), DeviceUsersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ?",
                    new String[] {
                            mDeviceId
                    },
                    null);
        } else if (id == 2) {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] {
                            "online"
                    },
                    null,
                    null,
                    null);
        } else {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[] {
                            "max_users"
                    },
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onItemClick(View view, int position, long rowId) {
        if (!DeviceType.isHelixFamily(mDeviceType)) {
            return;
        }

        // The position refers to loader 0's cursor held by the adapter, and the cursor must sit on
        // that row before its columns are read.
        Cursor cursor = ((UsersCursorAdapter) mAdapter).getCursor();
        cursor.moveToPosition(position);

        String userId = cursor.getString(cursor.getColumnIndexOrThrow(
                "api_id"));
        String parentId = cursor.getString(cursor.getColumnIndexOrThrow(
                "parent_id"));

        Intent intent = new Intent(getActivity(), UserOptionsActivity.class);
        intent.putExtra("deviceId", mDeviceId);
        intent.putExtra("userId", userId);
        intent.putExtra("parentId", parentId);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        // Only loader 0 supplies rows for display; the other loaders only set fields.
        if (id == 0) {
            ((UsersAccessCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            updateEmptyStatus();
        } else if (id == 1) {
            // Device users changed...
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            // The count is reset first so that a null cursor leaves 0 rather than a stale value.
            mUserCount = 0;
            if (cursor != null) {
                mUserCount = cursor.getCount();
            }
        } else if (id == 2) {
            mOnline = false;
            // Online is true only when the first row's online value equals 1; a missing row means
            // offline.
            if (cursor != null && cursor.moveToFirst()) {
                mOnline = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "online")) == 1;
            }
        } else if (id == 3) {
            mMaxUsers = 0;
            if (cursor != null && cursor.moveToFirst()) {
                mMaxUsers = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "max_users"));
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only loader 0's cursor is handed to the adapter, so it is the only one to release.
        if (loader.getId() == 0) {
            ((UsersAccessCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The device id is written before the super call so it is saved alongside the base class
        // state, and onCreate reads it back.
        outState.putString("deviceId", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must be set before loader 0 is created, because onCreateLoader reads it to choose
        // the filter and onItemClick reads it to decide whether to react.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);

        mSearchWrapper.setVisibility(View.GONE);

        // Loader 0 is not started here. Its first query comes from restartLoader when loader 1
        // delivers its result.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(3, null, this);
    }
}
