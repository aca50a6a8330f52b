/*
 * Settings screen for one legacy panel. It loads the panel's device row through a CursorLoader to
 * fill the title, panel type, firmware and online state, and it offers rename and notification
 * settings. The rename preference is enabled only when the row marks the panel online and the best
 * comm path reports connected; this is checked again on each load and on socket broadcasts
 * received between onStart and onStop. Renaming runs RenameTask, which calls the remote rename
 * and, on success, writes the name into the devices table and recreates the notification channel
 * before the title is updated on the UI thread.
 */
package com.telvilix.fragments.panels;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.activities.NotificationsActivity;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.PanelUtils;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class LegacySettingsFragment extends AppSettingsFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LegacySettingsFragment.class.getSimpleName();

    /**
     * Ignores broadcasts while the fragment is hidden or the activity is gone or finishing; a
     * subscribe broadcast counts only when its device id matches this one, ignoring case.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible()) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("ACTION_SOCKET_DISCONNECTED")) {
                onSocketDisconnected();
            }
            else if (action.equals("ACTION_SOCKET_SUBSCRIBED")) {
                String id = intent.getStringExtra("EXTRA_DEVICE_ID");
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(mDeviceId) &&
                        mDeviceId.equalsIgnoreCase(id)) {
                    onSocketConnected();
                }
            }
        }
    };

    /**
     * Enabled only through configureButtons; shown only to account users.
     */
    private Preference mRenamePanel;
    protected Preference mPanelType, mFirmware;

    protected String mPanelName;

    /**
     * Online flag from the last device row; false when the row is missing.
     */
    protected boolean mOnline;

    /**
     * Only the rename preference depends on online state; a preference that was not found is
     * skipped.
     */
    protected void configureButtons(boolean online) {
        if (mRenamePanel != null) {
            mRenamePanel.setEnabled(online);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id written in onSaveInstanceState, so the loader queries the same device
        // after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses the direction LegacyPanelFragment set before creating this fragment, with a 200 ms
        // move.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, 200L);
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single device row by id; onLoadFinished reads each column with
        // getColumnIndexOrThrow, so a missing column throws there.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[]{"name", "online", "versionId", "auto_cfg"},
                null, null, null);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.legacy_preferences, rootKey);
        mRootKey = rootKey;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            // Only a value of 1 counts as online.
            mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;

            String panelName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            mActionBar.setTitle(panelName);

            // For the legacy renaming
            mPanelName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            // The type of panel
            if (mPanelType != null) {
                int autocfg = cursor.getInt(cursor.getColumnIndexOrThrow("auto_cfg"));
                // An auto_cfg that maps to no type hides the preference; a known type shows only
                // when Features allows security for this device.
                DeviceType model = DeviceType.getTypeFromAutoCfg(autocfg);
                if (model == null) {
                    mPanelType.setVisible(false);
                }
                else {
                    mPanelType.setSummary(model.getStringResourceId());
                    mPanelType.setVisible(Features.getInstance().showSecurity(mDeviceId));
                }
            }

            // The firmware version
            if (mFirmware != null) {
                String firmware = cursor.getString(cursor.getColumnIndexOrThrow("versionId"));
                // A null or empty firmware value hides the row.
                if (TextUtils.isEmpty(firmware)) {
                    mFirmware.setVisible(false);
                }
                else {
                    mFirmware.setSummary(firmware);
                }
            }
        }
        else {
            mOnline = false;
        }

        // Example: row online but path not connected gives false, so rename stays disabled.
        boolean connected = CommPathChooser.getBestPath(mDeviceId).isConnected();
        configureButtons(mOnline && connected);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Do nothing
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        // Rename and notification settings are handled here; every other key goes to the parent.
        if (key.equals("rename_panel")) {
            showRenameDialog();
            return true;
        }
        else if (key.equals("notification_settings")) {
            Intent intent = new Intent(getActivity(), NotificationsActivity.class);
            // The notifications screen gets the device id under EXTRA_DEVICE_ID.
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    protected void onSocketConnected() {
        // Checks the path again instead of relying on the broadcast, and still needs mOnline from
        // the last load.
        boolean connected = CommPathChooser.getBestPath(mDeviceId).isConnected();
        configureButtons(connected && mOnline);
    }

    protected void onSocketDisconnected() {
        // Same check as on connect, so rename is disabled once the path reports it is not
        // connected.
        boolean connected = CommPathChooser.getBestPath(mDeviceId).isConnected();
        configureButtons(connected && mOnline);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SOCKET_SUBSCRIBED");
        intentFilter.addAction("ACTION_SOCKET_DISCONNECTED");
        // Registered in onStart and removed in onStop, so socket changes are seen only while the
        // fragment is started.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // To disable or enable as the socket connects/disconnects
        mRenamePanel = findPreference("rename_panel");
        if (mRenamePanel != null) {
            // Starts disabled until onLoadFinished finds the panel online and connected.
            mRenamePanel.setEnabled(false);
            mRenamePanel.setVisible(mAccountUser.isAccountUser());
        }

        mPanelType = findPreference("panel_type");

        mFirmware = findPreference("firmware_version");

        Preference preference = findPreference("notification_settings");
        if (preference != null) {
            // Shown for security notifications or when there are locks
            boolean show = Features.getInstance().showSecurityNotifications(mDeviceId);
            // Locks are checked only when security notifications are off; either one shows the
            // entry.
            if (!show) {
                show = PanelUtils.doesHelixHaveLocks(mDeviceId);
            }
            preference.setVisible(show);
        }

        // Started after the preferences above are found, since onLoadFinished fills them in.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private void showRenameDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View textEntryView = factory.inflate(R.layout.dialog_system_input, null);
        final EditText textBox = textEntryView.findViewById(R.id.text_input_box);
        // Prefilled with the name from the last load.
        textBox.setText(mPanelName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntryView);
        builder.setTitle(R.string.dialog_rename_system_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String text = textBox.getText().toString();
            // Blank or whitespace-only input closes the dialog without a request.
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
                return;
            }
            text = text.trim();

            // No actual change.
            if (!TextUtils.isEmpty(mPanelName)) {
                // Compared after trimming but before stripping, so for mPanelName Home the input "
                // Home " does nothing.
                if (text.equals(mPanelName)) {
                    return;
                }
            }

            // Strip characters not allowed in the name
            text = text.replace("\"", "");
            text = text.replace("<", "");
            text = text.replace(">", "");
            text = text.replace("^", "");

            // Example: My <Home> becomes My Home; input made only of stripped characters is sent
            // as an empty name.
            String newName = text;

            RenameTask task = new RenameTask(mTaskExecutor, newName);
            task.execute(true);
        });

        mAlert = builder.create();
        // Branding is applied once the dialog is shown.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private class RenameTask extends AsyncTask<Void, Void, Boolean> {
        private final String mNewName;
        /**
         * Progress snackbar owned by this task.
         */
        private Snackbar mSnackbar;

        RenameTask(ThreadPoolExecutor executor, String newName) {
            super(executor);
            mNewName = newName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = getActivity().getApplicationContext();
            boolean renamed = AlulaRequest.renameDevice(mDeviceId, mNewName);
            // The local row and notification channel change only after the server reports the
            // rename succeeded.
            if (renamed) {
                ContentValues values = new ContentValues();
                values.put("name", mNewName);
                // Writes the new name into the same device row the loader reads.
                context.getContentResolver().update(
                        Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);

                // Recreate the notification channel with the new name
                NotificationUtils.createChannel(context.getString(R.string.notif_channel_group_id_security),
                        mDeviceId, mNewName, NotificationManager.IMPORTANCE_DEFAULT);
            }
            return renamed;
        }

        @Override
        protected void onCanceled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The snackbar is dismissed on success and failure alike; a failed rename leaves the
            // title and mPanelName as they were.
            onCanceled();

            if (result) {
                mActionBar.setTitle(mNewName);
                mPanelName = mNewName;
            }
        }

        @Override
        protected void onPreExecute() {
            // Any snackbar this task already shows is dismissed before a new one is made.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            mSnackbar = StyledSnackbar.make(getView(), R.string.dialog_renaming_system, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
