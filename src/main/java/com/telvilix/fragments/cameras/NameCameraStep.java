/*
 * Lets the user name a newly added camera and pushes that name to the remote service, the local
 * device and camera tables, EZGlobalSDK for non-JSW cameras, and a per-device notification
 * channel. Typing keeps a trimmed copy in mCameraName and enables Save only when it is non-empty;
 * Save runs SetNameTask on this step's own pool, or shows a not-connected snackbar when offline.
 * SetNameTask shows an indefinite progress snackbar, then swaps it for a success snackbar whose
 * action finishes the activity or a failure snackbar whose action retries. setDeviceId must supply
 * the id before Save is pressed; Skip finishes without renaming.
 */
package com.telvilix.fragments.cameras;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

public class NameCameraStep extends Fragment implements View.OnClickListener, TextWatcher {
    private CustomEditText mCameraNameField;
    /**
     * Trimmed field text; whitespace-only input leaves it empty.
     */
    private String mCameraName;
    private String mDeviceId;
    private Button mSave;
    // Kept by the step: the snackbar manager holds a snackbar queued behind another one weakly.
    private Snackbar mSnackbar;
    /**
     * Private pool for SetNameTask and the follow-up camera rename; shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    @Override
    public void afterTextChanged(Editable s) {
        // "  Porch " becomes "Porch", while "   " becomes "" and disables Save.
        mCameraName = s.toString();
        if (!TextUtils.isEmpty(mCameraName)) {
            mCameraName = mCameraName.trim();
        }

        mSave.setEnabled(!TextUtils.isEmpty(mCameraName));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* unused */
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                getActivity().finish();
                break;
            case R.id.save_name:
                // Connectivity is checked only at click time; a drop during the task shows up as a
                // failed rename.
                if (App.isConnected()) {
                    new SetNameTask().execute(true);
                }
                else {
                    StyledSnackbar.make(mCameraNameField, R.string.not_connected_to_service,
                            Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_camera_step, container, false);
    }

    @Override
    public void onDestroy() {
        // shutdown() lets submitted work finish but rejects new submissions.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* unused */
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mCameraNameField = view.findViewById(R.id.text_input_box);
        mCameraNameField.addTextChangedListener(this);

        view.findViewById(R.id.skip).setOnClickListener(this);
        mSave = view.findViewById(R.id.save_name);
        mSave.setOnClickListener(this);
    }

    public void setDeviceId(final String deviceId) {
        mDeviceId = deviceId;
    }

    private class SetNameTask extends com.telvilix.util.AsyncTask<Void, Void, Boolean> {
        public SetNameTask() {
            // Binds the task to the fragment's pool instead of a shared executor.
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final Context context = App.getInstance();
            // Only a successful device rename lets any later step run; on false nothing local
            // changes and the failure snackbar appears.
            final boolean ret = AlulaRequest.renameDevice(mDeviceId, mCameraName);
            if (ret) {
                // Camera rename runs as separate work on the same pool; its result is not awaited
                // or checked.
                mTaskExecutor.execute(() -> {
                    CameraRequest.renameCamera(mDeviceId, mCameraName);
                });

                boolean doorbell = false;

                ContentValues values = new ContentValues();
                values.put("name", mCameraName);
                ContentResolver resolver = context.getContentResolver();
                // Each row is addressed by appending the device id to the table URI; the devices
                // row and camera row get the same name.
                resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);

                values.clear();
                values.put("name", mCameraName);
                resolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                // After a successful rename, read back the camera's serial number and hardware id
                Cursor cursor = resolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId),
                        new String[]{"serial_number", "hardware_id"},
                        null, null, null);
                // A null or empty cursor leaves doorbell false and skips the SDK call, so the
                // video channel is used.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                        doorbell = CameraUtils.isDoorbell(cursor.getString(cursor.getColumnIndexOrThrow("hardware_id")));
                        // Only non-JSW serials are renamed through EZGlobalSDK; any exception
                        // there is printed and does not fail the task.
                        if (!CameraUtils.isJSWCam(serialNumber)) {
                            try {
                                EZGlobalSDK.getInstance().setDeviceName(serialNumber, mCameraName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }

                // Doorbells get a channel at IMPORTANCE_MAX in the doorbell group; every other
                // camera gets IMPORTANCE_DEFAULT in the video group, keyed by device id and named
                // after the camera.
                if (doorbell) {
                    NotificationUtils.createChannel(context.getString(R.string.notif_channel_group_id_doorbell),
                            mDeviceId, mCameraName, NotificationManager.IMPORTANCE_MAX);
                }
                else {
                    NotificationUtils.createChannel(context.getString(R.string.notif_channel_group_id_video),
                            mDeviceId, mCameraName, NotificationManager.IMPORTANCE_DEFAULT);
                }
            }

            return ret;
        }

        @Override
        protected void onCanceled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onCanceled();

            // result comes from a primitive boolean in doInBackground, so unboxing it here never
            // meets null.
            if (result) {
                mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name_success,
                        Snackbar.LENGTH_INDEFINITE);

                mSnackbar.setAction(R.string.keypad_done, (view -> getActivity().finish()));
            }
            else {
                mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name_fail,
                        Snackbar.LENGTH_INDEFINITE);

                // Retry starts a fresh SetNameTask using the current mCameraName, which may have
                // been edited since.
                mSnackbar.setAction(R.string.retry, (view -> new SetNameTask().execute(true)));
            }
            mSnackbar.show();
        }

        @Override
        protected void onPreExecute() {
            // Any earlier snackbar, such as a failure message, is dismissed before the progress
            // one replaces it.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }

            mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name,
                    Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
