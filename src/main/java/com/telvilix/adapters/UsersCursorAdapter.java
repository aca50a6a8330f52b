/*
 * Binds a users cursor to list rows showing the full name, the username, and whether the user is
 * keypad-only or remote. An orange dot is appended to the name when checkForMissingPins flags the
 * user. Section headers split primary users from subusers using the user_type_alt column. Holders
 * are inflated from list_item_user and given the click listeners. Subclasses override
 * checkForMissingPins and reuse the package-visible context and resolver.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class UsersCursorAdapter extends CursorRecyclerViewAdapter<UserViewHolder> implements
        RecyclerSectionItemDecoration.SectionCallback {
    private final LayoutInflater mInflater;
    final Context mContext;
    /**
     * Package-visible so subclasses can run their own queries against the same provider.
     */
    final ContentResolver mResolver;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    public UsersCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mListener = listener;
        mLongListener = longListener;

        mResolver = context.getContentResolver();
    }

    /**
     * Checks the user across all devices. The loop walks the user's helix-user rows with a null
     * pin and stops at the first SIMON_CONNECT or BAT_CONNECT device that is not a key switch.
     * Only null pins count here, not empty strings. An account owner is also flagged when they
     * have fewer helix-user rows than there are non-suspended devices with program_id 32, 33 or
     * 34. Example: 3 such devices but 2 rows gives 2 < 3, which is true.
     */
    boolean checkForMissingPins(String userId) {
        boolean pinIssue = false;

        Cursor helixUsers = mResolver.query(HelixUsersTable.CONTENT_URI,
                new String[]{"device_id_fkey"},
                "api_user_id = ? AND pin IS NULL", new String[]{userId}, null);
        if (helixUsers != null) {
            if (helixUsers.moveToFirst()) {
                String deviceId;
                DeviceType type;
                do {
                    deviceId = helixUsers.getString(helixUsers.getColumnIndexOrThrow("device_id_fkey"));
                    type = DeviceType.determineDeviceType(deviceId);
                }
                while (!((type == DeviceType.SIMON_CONNECT || type == DeviceType.BAT_CONNECT) &&
                        !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId))) && helixUsers.moveToNext());

                // The loop ends either on a match or when rows run out, so the condition is tested
                // again on the last row read to tell the two cases apart.
                pinIssue = (type == DeviceType.SIMON_CONNECT || type == DeviceType.BAT_CONNECT) && !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId));
            }

            helixUsers.close();
        }

        boolean accessIssue = false;
        AccountUser user = AccountUser.getUser(userId);

        if (user.isAccountOwner()) {
            int devices = 0;

            Cursor devicesCursor = mResolver.query(DevicesTable.CONTENT_URI, new String[]{"device_id"},
                    "program_id IN (32, 33, 34) AND suspended = 0", null, null);
            if (devicesCursor != null) {
                devices = devicesCursor.getCount();
                devicesCursor.close();
            }

            int helixMatches = 0;
            Cursor helixUsersCursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ?", new String[]{userId}, null);

            if (helixUsersCursor != null) {
                helixMatches = helixUsersCursor.getCount();
                helixUsersCursor.close();
            }

            accessIssue = helixMatches < devices;
        }

        return pinIssue || accessIssue;
    }

    /**
     * Returns -1 when there is no cursor or the position has no row; otherwise returns the row's
     * _id.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();

        return cursor != null && cursor.moveToPosition(position) ?
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")) :
                -1;
    }

    /**
     * A user_type_alt of "user", matched without regard to case, goes under primary users;
     * anything else, including null, goes under subusers.
     */
    @Override
    public CharSequence getSectionHeader(int position) {
        CharSequence section = "";

        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            section = "user".equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow("user_type_alt"))) ?
                    mContext.getString(R.string.primary_users) :
                    mContext.getString(R.string.subusers);
        }

        return section;
    }

    /**
     * Position 0 always starts a section; any later row starts one when its type differs from the
     * previous row's type.
     */
    @Override
    public boolean isSection(int position) {
        if (position == 0) {
            return true;
        }

        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // Prefixing with "" turns null into the string "null", so two null types compare equal
            // instead of throwing.
            String current = "" + cursor.getString(cursor.getColumnIndexOrThrow("user_type_alt"));
            cursor.moveToPosition(position - 1);
            String previous = "" + cursor.getString(cursor.getColumnIndexOrThrow("user_type_alt"));

            return !current.equalsIgnoreCase(previous);
        }

        return false;
    }

    @Override
    public void onBindViewHolder(UserViewHolder userHolder, Cursor cursor) {
        // The name is first and last joined by one space, using whichever parts are present, and
        // falls back to the anonymous label when both are empty.
        StringBuilder userName = new StringBuilder();

        String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        if (!TextUtils.isEmpty(firstName)) {
            userName.append(firstName);
        }

        String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        if (!TextUtils.isEmpty(lastName)) {
            if (userName.length() > 0) {
                userName.append(" ");
            }

            userName.append(lastName);
        }

        if (userName.length() == 0) {
            userName.append(mContext.getString(R.string.anonymous));
        }

        String username = cursor.getString(cursor.getColumnIndexOrThrow("user"));

        userHolder.mUserId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));
        if (checkForMissingPins(userHolder.mUserId)) {
            // Two spaces are appended; the image span replaces the last one, leaving a one-space
            // gap before the dot.
            SpannableString icon = new SpannableString(userName.toString() + "  ");
            icon.setSpan(new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE),
                    icon.length() - 1, icon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            userHolder.mName.setText(icon);
        } else {
            userHolder.mName.setText(userName.toString());
        }

        // Bit 0x0100 of user_type marks a keypad-only user, whose username is hidden.
        boolean isKeypadUser = (cursor.getInt(cursor.getColumnIndexOrThrow("user_type")) & 0x0100) == 0x0100;

        if (isKeypadUser) {
            userHolder.mAccessType.setText(R.string.keypad_only_user);

            userHolder.mUsername.setVisibility(View.GONE);
        } else {
            userHolder.mAccessType.setText(R.string.remote_user);

            userHolder.mUsername.setVisibility(View.VISIBLE);
        }

        userHolder.mUsername.setText(username);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_user, parent, false);

        return new UserViewHolder(view, mListener, mLongListener);
    }
}
