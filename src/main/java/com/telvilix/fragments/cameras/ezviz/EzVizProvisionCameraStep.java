/*
 * Registers a camera from the scanned QR string on a background thread and, on success, queues
 * follow-up configuration requests and inserts a device row and a camera row through the content
 * resolver. The background step returns 0 for success, a server error code, -1 or null.
 * onPostExecute passes that value to onCanceled, so normal completion and cancellation end in the
 * same dispatch. That dispatch stops the timer and animation, logs an analytics event, and shows a
 * snackbar whose action retries, restarts setup, opens manual entry, advances to naming, or
 * contacts the dealer. State such as mQrString, mSerial, mDeviceId, mTaskExecutor and mRetryCount
 * is inherited from ProvisionCameraStep.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.R;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.cameras.NameCameraStep;
import com.telvilix.fragments.cameras.ProvisionCameraStep;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraDiscovery;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.CameraDetailsWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceVersion;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EzVizProvisionCameraStep extends ProvisionCameraStep
{
    @Override
    protected AsyncTask<Void, Boolean, Integer> getProvisionTask()
    {
        // Type arguments: no input, a Boolean progress value that is true when a firmware upgrade
        // is reported, and an Integer result code that onCanceled maps to an outcome.
        return new AsyncTask<Void, Boolean, Integer>()
        {
            @Override
            protected void onPreExecute()
            {
                // Schedules mCancelRunner with 90,000 ms (1000 × 90); onCanceled calls
                // mCancelRunner.cancel(), so the runner is stopped once any result is handled.
                mCancelRunner.executeSingular(1000L * 90);
                mImageView.setImageResource(R.drawable.provision);
                // The cast needs R.drawable.provision to be an animation drawable; the reference
                // is kept so onCanceled can stop it.
                mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
                mAnimDrawable.start();
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provisioning_camera, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }

            @Override
            protected void onProgressUpdate(Boolean... values)
            {
                // The firmware request runs on mTaskExecutor rather than the UI thread and reads
                // mDeviceId, which doInBackground assigned before calling publishProgress.
                if(values[0])
                {
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_updating_firmware, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                    mTaskExecutor.execute(() -> CameraRequest.updateFirmware(mDeviceId));
                }
            }

            @Override
            protected Integer doInBackground(Void... params)
            {
                // An empty or null response returns null, which onCanceled treats as a retryable
                // failure.
                String result = CameraRequest.register(mQrString);

                if(TextUtils.isEmpty(result))
                    return null;

                try
                {
                    JSONObject data = new JSONObject(result);
                    JSONObject mainObj = data.optJSONObject("result");

                    // The response carries either a "result" object on success or an "error"
                    // object whose code decides the outcome.
                    if(mainObj == null)
                    {
                        //the server reports the failure reason as an error code
                        JSONObject errorObj = data.optJSONObject("error");

                        if(errorObj == null)
                            return null;

                        // A missing code yields -1, which is in onCanceled's retryable failure
                        // set.
                        return errorObj.optJSONObject("data").optInt("code", -1);
                    }
                    else
                    {
                        // resultObj is only checked for presence; the device fields below are all
                        // read from vsData.
                        JSONObject resultObj = mainObj.optJSONObject("data");
                        JSONObject vsData = mainObj.optJSONObject("vsData");

                        if(resultObj == null)
                            return null;

                        // Each lambda below reads the mDeviceId field when it runs on the
                        // executor, so it must be assigned first; the naming step and firmware
                        // update also use it.
                        mDeviceId = vsData.optString("id");
                        // Each submission is independent and doInBackground never waits on them,
                        // so their success or failure does not change the returned code; calls
                        // inside one lambda run in order.
                        mTaskExecutor.execute(() -> {
                            CameraRequest.setTimezone(mDeviceId, TimeZone.getDefault().getID());
                            AlulaRequest.updateDeviceTimezone(mDeviceId, TimeZone.getDefault().getID());
                        });
                        // Format 1 matches the time_format column written to the camera row below.
                        mTaskExecutor.execute(() -> CameraRequest.setTimeFormat(mDeviceId, 1));
                        // Matches the microphone and ir_light columns stored as true in the camera
                        // row.
                        mTaskExecutor.execute(() -> {
                            CameraRequest.enableMicrophone(mDeviceId, true);
                            CameraRequest.enableIRLight(mDeviceId, true);
                    });
                        // The device is named after its serial, the same value stored in the
                        // device row's "name" column.
                        mTaskExecutor.execute(() -> AlulaRequest.renameDevice(mDeviceId, mSerial));

                        //create the default notification
                        mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.CAMERAS));
                        // Every camera gets a video channel at default importance; doorbells also
                        // get a doorbell notification and a channel at maximum importance.
                        NotificationUtils.createChannel(getString(R.string.notif_channel_group_id_video), mDeviceId, mSerial, NotificationManager.IMPORTANCE_DEFAULT);

                        String hwId = vsData.optString("hardwareId");
                        // hwId decides both the doorbell notification setup and which detection
                        // settings are applied below.
                        boolean isDoorbellCamera = CameraUtils.isDoorbell(hwId);

                        if(isDoorbellCamera)
                        {
                            mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.DOORBELLS));
                            NotificationUtils.createChannel(getString(R.string.notif_channel_group_id_doorbell), mDeviceId, mSerial, NotificationManager.IMPORTANCE_MAX);
                        }

                        //insert a device record
                        ContentValues values = new ContentValues();
                        values.put("auto_cfg", 0x7F);
                        values.put("program_id", 0x1000);
                        values.put("accessed", System.currentTimeMillis());
                        values.put("device_id", mDeviceId);
                        values.put("suspended", false);
                        values.put("timezone", TimeZone.getDefault().getID());
                        values.put("name", mSerial);

                        // The same resolver is reused for the camera insert and captured by the
                        // association lambda.
                        ContentResolver cr = getActivity().getContentResolver();
                        cr.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values);

                        //insert camera record
                        values.clear();
                        values.put("alarm_sound_mode", 2);
                        values.put("device_id_fkey", mDeviceId);
                        // Both branches store "alula", so the remote config flag does not change
                        // the stored value.
                        if(FirebaseRemoteConfig.getInstance().getBoolean("migrate_cameras"))
                            values.put("accountId", "alula");
                        else
                            values.put("accountId", "alula");
                        values.put("brand", vsData.optString("brand"));
                        values.put("channel_number", vsData.optString("channelNo"));
                        values.put("detect_enabled",  true);
                        values.put("detect_sensitivity", 3);
                        values.put("microphone", true);
                        values.put("ir_light", true);
                        values.put("alarm_sound_mode", 2);
                        values.put("hardware_id", hwId);
                        // Only an isEncrypt of exactly 1 gives true; 0 or a missing field gives
                        // false.
                        values.put("encrypted", vsData.optInt("isEncrypt") == 1);
                        values.put("key_code", vsData.optString("verificationCode"));
                        values.put("manuf", vsData.optString("manufacturer"));
                        values.put("online", true);
                        values.put("serial_number", mSerial);
                        values.put("timezone_id", TimeZone.getDefault().getID());
                        values.put("time_format", 1);
                        values.put("chime_duration", 5);
                        values.put("chime_mode", 3);
                        values.put("video_level", vsData.optInt("videoLevel"));

                        // Models are checked in order: isNewDoorbell, then isAlulaCam, otherwise
                        // older doorbells; each branch sends one request and stores the matching
                        // column so the local row reflects what was requested.
                        if(isDoorbellCamera)
                        {
                            if(CameraUtils.isNewDoorbell(hwId))
                            {
                                mTaskExecutor.execute(() -> CameraRequest.enablePersonDetection(mDeviceId, true));
                                values.put("person_detect", true);
                            }
                            else if(CameraUtils.isAlulaCam(hwId))
                            {
                                mTaskExecutor.execute(() -> CameraRequest.adjustPirRange(mDeviceId, 2));
                                values.put("pir_range", 2);
                            }
                            else //older doorbells
                            {
                                // Three rows of four cells; the stored "[0, 15, 15]" matches
                                // reading each row as four bits, so 0000 gives 0 and 1111 gives
                                // 1+2+4+8 = 15.
                                JSONArray radialDetectionArea = new JSONArray();
                                radialDetectionArea.put(new JSONArray().put(0).put(0).put(0).put(0));
                                radialDetectionArea.put(new JSONArray().put(1).put(1).put(1).put(1));
                                radialDetectionArea.put(new JSONArray().put(1).put(1).put(1).put(1));
                                mTaskExecutor.execute(() -> CameraRequest.adjustRadialMotionDetectionArea(mDeviceId, radialDetectionArea));
                                values.put("detect_area", "[0, 15, 15]");
                            }
                        }
                        else
                        {
                            //set the motion sensitivity
                            mTaskExecutor.execute(() -> CameraRequest.adjustMotionSensitivity(mDeviceId, 3));
                            // Non-doorbells store sensitivity 3 to match the
                            // adjustMotionSensitivity request above.
                            values.put("detect_sensitivity", 3);
                        }

                        // A null version leaves the firmware columns unset and publish false, so
                        // no firmware update is started.
                        EZDeviceVersion version = EZGlobalSDK.getInstance().getDeviceVersion(mSerial);
                        boolean publish = false;

                        if(version != null)
                        {
                            // Any value of getIsNeedUpgrade above zero counts as an available
                            // update.
                            publish = version.getIsNeedUpgrade() > 0;
                            values.put("firmware_version", version.getCurrentVersion());
                            values.put("update_available", publish);
                        }

                        // The camera row is inserted before publishProgress, so it already exists
                        // when the firmware update is requested.
                        cr.insert(CamerasTable.CONTENT_URI, values);
                        publishProgress(publish);

                        // Association failures are printed and swallowed so they cannot change the
                        // returned success code.
                        mTaskExecutor.execute(() -> {

                            try
                            {
                                AlulaResponse.handleAssociations(cr, AlulaRequest.getDeviceUsers(mDeviceId));
                            }
                            catch(Exception ex)
                            { ex.printStackTrace(); }
                        });

                        // Returning 0 selects the success branch of onCanceled.
                        CameraDetailsWorker.enqueueWork();
                        NotificationRetrievalWorker.enqueueWork();
                        return 0;
                    }

                }
                catch(Exception ex)
                { ex.printStackTrace(); }

                // Reached after an exception or an unmatched path; null is handled as a retryable
                // failure.
                return null;
            }

            // Completion and cancellation both go through onCanceled, so outcome handling lives in
            // one place.
            @Override
            protected void onPostExecute(Integer result) { onCanceled(result); }

            @Override
            protected void onCanceled(Integer integer)
            {
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
                // These parameters are shared by every success and failure event logged below.
                Bundle params = new Bundle();
                if(FirebaseRemoteConfig.getInstance().getBoolean("migrate_cameras"))
                    params.putString("accountId", "alula");
                else
                    params.putString("accountId", "alula");
                params.putString("qrCode", mQrString);
                AccountUser self = AccountUser.getSelf();
                params.putString("dealerId", self.getDealerId());
                params.putString("userId", self.getApiUserId());

                // The timer, animation and current snackbar are cleared before the outcome is
                // shown.
                mCancelRunner.cancel();
                mAnimDrawable.stop();
                if(mSnackbar != null)
                    mSnackbar.dismiss();

                // The finished task is dropped; the retry actions assign a fresh one from
                // getProvisionTask().
                mProvisionTask = null;

                // This check runs first, so any code above 20029 lands here even if it would match
                // a later branch; for example, 20030 fails here while 20029 falls through to the
                // success branch.
                if(integer == null
                || integer == -1
                || integer == 20002
                || integer == 20003
                || integer == 20004
                || integer == 20005
                || integer == 20006
                || integer == 20009
                || integer == 20010
                || integer == 20011
                || integer == 20012
                || integer == 20014
                || integer == 20021
                || integer == 20023
                || integer > 20029)
                {
                    // A null result is logged as "failed: null".
                    params.putString("reason", "failed: " + integer);
                    analytics.logEvent("camera_provisioning_failed", params);
                    mImageView.setImageResource(R.drawable.failure_provision);
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);

                    // Retry is offered until mRetryCount reaches 2; each retry increments it, and
                    // after that only the start-over action is shown.
                    if(mRetryCount < 2)
                    {
                        mSnackbar.setAction(R.string.retry, view -> {
                            mRetryCount++;
                            mProvisionTask = getProvisionTask();
                            mProvisionTask.execute(mTaskExecutor, true);
                        });
                    }
                    else
                    {
                        mSnackbar.setAction(R.string.wifi_config_startover, view -> {
                            // Start over returns the QR string to SetupCameraActivity and finishes
                            // the current activity.
                            Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                            intent.putExtra("qr_string", mQrString);
                            startActivity(intent);
                            getActivity().finish();
                        });
                    }

                    mSnackbar.show();
                }
                else if(integer == 400)
                {
                    // A 400 result offers manual entry instead of retry, and mRetryCount is left
                    // unchanged.
                    params.putString("reason", "invalid qr code");
                    analytics.logEvent("camera_provisioning_failed", params);
                    mImageView.setImageResource(R.drawable.failure_provision);
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed_invalid_qr, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.setAction(R.string.manual_entry, view -> showDataInputDialog());

                    mSnackbar.show();
                }
                else if(integer == 0 || integer == 20007 || integer == 20008 || integer == 20017 || integer == 20020 || integer == 20024 || integer == 20029)
                {
                    // For non-zero codes in this set, doInBackground returned from the error path,
                    // so no rows were inserted and mDeviceId was not assigned in this run; the
                    // next step uses whatever value mDeviceId already held.
                    analytics.logEvent("camera_provisioning_success", params);
                    mImageView.setImageResource(R.drawable.camera_success);
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_complete, Snackbar.LENGTH_INDEFINITE);

                    mSnackbar.setAction(R.string.next_step, view -> {
                        NameCameraStep nameStep = new NameCameraStep();
                        nameStep.setDeviceId(mDeviceId);
                        // commitAllowingStateLoss lets the transaction go through even when the
                        // snackbar action fires after the fragment's state has been saved.
                        getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_detail, nameStep, "name_camera")
                        .addToBackStack("name_camera")
                        .commitAllowingStateLoss();
                    });

                    mSnackbar.show();
                    // Discovery runs for 60,000 ms (1000 × 60) after a successful registration.
                    CameraDiscovery.getInstance(getActivity()).startDiscovery(1000L * 60);
                    CameraStatusWorker.enqueueWork();
                    CameraDetailsWorker.enqueueWork();
                }
                else if(integer == 20013 || integer == 20018 || integer == 20022)
                {
                    // The codes 20013, 20018 and 20022 are logged as owned by another user, and
                    // the action opens dealer info and finishes this activity.
                    params.putString("reason", "owned by another user");
                    analytics.logEvent("camera_provisioning_failed", params);
                    mImageView.setImageResource(R.drawable.failure_provision);
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.camera_provisioned_to_others, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.setAction(R.string.contact_dealer, view -> {
                        startActivity(new Intent(getActivity(), DealerInfoActivity.class));
                        getActivity().finish();
                    });

                    mSnackbar.show();
                }
                else
                {
                    // Remaining codes reach this branch, for example 20001, 20015, 20016, 20019,
                    // 20025 to 20028, and values below 20000 other than 0, -1 and 400. It uses the
                    // same retry limit as the first branch but logs the reason as "unknown".
                    params.putString("reason", "unknown");
                    analytics.logEvent("camera_provisioning_failed", params);
                    mImageView.setImageResource(R.drawable.failure_provision);
                    mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);

                    if(mRetryCount < 2)
                    {
                        mSnackbar.setAction(R.string.retry, view -> {
                            mRetryCount++;
                            mProvisionTask = getProvisionTask();
                            mProvisionTask.execute(mTaskExecutor, true);
                        });
                    }
                    else
                    {
                        mSnackbar.setAction(R.string.wifi_config_startover, view -> {
                            Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                            intent.putExtra("qr_string", mQrString);
                            startActivity(intent);
                            getActivity().finish();
                        });
                    }

                    mSnackbar.show();
                }

            }
        };
    }
}
