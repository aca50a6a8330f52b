/*
 * Supplies the provisioning task for a JSW camera setup step. The background step registers the
 * scanned QR string with the server, reads the new device id from result.vsData, queues rename,
 * notification and timezone requests on mTaskExecutor, writes device and camera rows through the
 * content resolver, then connects to the P2P camera with a one-shot listener that applies defaults
 * once authorized. onPreExecute starts the progress animation and the cancel runner, and
 * completion goes through onCanceled, which stops both, logs analytics and offers the next step, a
 * retry or a restart. The task and the UI callbacks share fields held by ProvisionCameraStep, such
 * as mDeviceId, mSnackbar and mRetryCount.
 */
package com.telvilix.fragments.cameras.jsw;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.telvilix.R;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.cameras.NameCameraStep;
import com.telvilix.fragments.cameras.ProvisionCameraStep;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.CameraDetailsWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.NotificationRetrievalWorker;

import java.util.TimeZone;

import org.json.JSONObject;

public class JSWProvisionCameraStep extends ProvisionCameraStep
{
	@Override
	protected AsyncTask<Void, Boolean, Boolean> getProvisionTask()
	{
		return new AsyncTask<Void, Boolean, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				//* Register the camera.
				final String response = CameraRequest.register(mQrString);
				// A null or empty reply means registration failed; returning false leads to the
				// failure snackbar with retry.
				if (TextUtils.isEmpty(response))
				{
					return false;
				}

				try
				{
					final JSONObject registerResponse = new JSONObject(response);
					// getJSONObject throws when "result" or "vsData" is missing, which reaches the
					// outer catch and returns false, while optString leaves mDeviceId as "" if
					// "id" is absent.
					final JSONObject result = registerResponse.getJSONObject("result");
					final JSONObject vsData = result.getJSONObject("vsData");

					mDeviceId = vsData.optString("id");
					final JSONObject encoderObject = vsData.optJSONObject("serverConfig");

					// These requests run on the executor, so their outcome never changes the
					// returned result; each lambda reads the mDeviceId field when it runs.
					mTaskExecutor.execute(() ->  AlulaRequest.renameDevice(mDeviceId, mSerial));

					mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.CAMERAS));
					// A failure creating the video channel is swallowed, but the doorbell channel
					// below has no such guard, so an exception there fails the whole provisioning.
					try
					{
						//* Create system notification channels
						NotificationUtils.createChannel(getString(R.string.notif_channel_group_id_video), mDeviceId, mSerial, NotificationManager.IMPORTANCE_DEFAULT);
					}
					catch (Exception ex) { }

					if (CameraUtils.isDoorbell(mSerial))
					{
						mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.DOORBELLS));

						//* Create system notification channels
						NotificationUtils.createChannel(getString(R.string.notif_channel_group_id_doorbell), mDeviceId, mSerial, NotificationManager.IMPORTANCE_MAX);
					}

					final ContentValues deviceValues = new ContentValues();
					deviceValues.put("auto_cfg", 127);
					deviceValues.put("program_id", 4096);
					deviceValues.put("accessed", System.currentTimeMillis());
					deviceValues.put("device_id", mDeviceId);
					deviceValues.put("suspended", false);
					deviceValues.put("timezone", TimeZone.getDefault().getID());
					deviceValues.put("name", mSerial);

					final ContentResolver contentResolver = getActivity().getContentResolver();
					// The device row is keyed by appending mDeviceId to the devices URI, and its
					// name starts as the serial.
					Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
					contentResolver.insert(deviceUri, deviceValues);
					deviceValues.clear();

					// Captured once so the camera row, the first server timezone request and the
					// P2P listener all use the same zone id.
					TimeZone timeZone = TimeZone.getDefault();
					//* Set the timezone
					mTaskExecutor.execute(() -> CameraRequest.setTimezone(mDeviceId, timeZone.getID()));

					//* Insert the camera into the Local dataStore.
					final ContentValues cameraValues = new ContentValues();

					cameraValues.put("alarm_sound_mode", 2);
					cameraValues.put("device_id_fkey", mDeviceId);
					cameraValues.put("brand", vsData.optString("brand"));
					cameraValues.put("channel_number", vsData.optString("channelNo"));
					cameraValues.put("detect_enabled", 3);
					cameraValues.put("detect_sensitivity", 3);
					cameraValues.put("microphone", true);
					cameraValues.put("ir_light", true);
					cameraValues.put("alarm_sound_mode", 2);
					cameraValues.put("hardware_id", vsData.optString("hardwareId"));
					// Only an isEncrypt value of 1 marks the camera encrypted; a missing field
					// reads as 0 and gives false.
					boolean isEncrypted = vsData.optInt("isEncrypt") == 1;
					cameraValues.put("encrypted", isEncrypted);
					cameraValues.put("key_code", vsData.optString("verificationCode"));
					cameraValues.put("manuf", vsData.optString("manufacturer"));
					cameraValues.put("online", true);
					cameraValues.put("serial_number", mSerial);
					cameraValues.put("timezone_id", timeZone.getID());
					cameraValues.put("time_format", 1);
					cameraValues.put("chime_duration", 5);
					cameraValues.put("chime_mode", 3);
					cameraValues.put("video_level", vsData.optInt("videoLevel"));

					// Stores serverConfig as JSON text, or an explicit null when the reply has
					// none.
					if (encoderObject == null)
					{
						cameraValues.putNull("server_creds");
					}
					else
					{
						cameraValues.put("server_creds", encoderObject.toString());
					}

					contentResolver.insert(CamerasTable.CONTENT_URI, cameraValues);

					// Blocks this background step for two seconds between the local inserts and
					// the second timezone push and camera connection.
					SystemClock.sleep(2000);

					//* Set the timezone
					mTaskExecutor.execute(() -> {
						// This id is read again when the lambda runs, while the device update uses
						// the captured zone, so the two match only if the default zone has not
						// changed meanwhile.
						final String id = TimeZone.getDefault().getID();
						CameraRequest.setTimezone(mDeviceId, id);
						AlulaRequest.updateDeviceTimezone(mDeviceId, timeZone.getID());
					});

					//* Set defaults and connect to camera.
					final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerial);
					camera.addCameraListener(JSWCameraResponseListener.getInstance());
					camera.addCameraListener(new SimpleCameraResponseListener()
						{
							// Other statuses leave the listener attached, so defaults wait until
							// the first successful authorization.
							@Override
							public synchronized void onP2PDeviceStatus(String deviceId, int status)
							{
								// Defaults are applied once. The listener removes itself after the
								// first authorization.
								if (status == Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL)
								{
									//* Set timezone
									camera.setTimezone(timeZone);

									//* Set the default doorbell rings to none.
									if (camera.isDoorbell())
									{
										camera.setDoorbellChime(JswP2PCamera.DoorbellChime.NONE, 0);
									}

									//* Set the motion detection mode.
									camera.setMotionDetectionMode(JswP2PCamera.MotionMode.SOFTWARE);

									//* Make sure privacy is disabled
									camera.setPrivacyMode(false);

									//* Update firmware check URL.
									final String fwCheckUrl = "https://camera-integrations.vendor.example/v1/manufacturers/jsw/devices/[DEVICEID]/firmware/latest".replace("[DEVICEID]", mDeviceId);
									camera.setFirmwareUpgradeUrl(fwCheckUrl);

									camera.removeCameraListener(this);
								}
							}
						});
					// Both listeners are added before connecting, so they are in place before any
					// status arrives.
					camera.connect(mVerifyCode);

					//* Sync camera associations for the user.
					mTaskExecutor.execute(() -> {
						try
						{
							// A failed association sync is only logged and does not affect the
							// result.
							AlulaResponse.handleAssociations(contentResolver, AlulaRequest.getDeviceUsers(mDeviceId));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					});

					NotificationRetrievalWorker.enqueueWork();
					// Success means the local rows are written and the connection has started;
					// camera authorization is not awaited.
					return true;
				}
				catch (Exception e)
				{
					// Any JSON, resolver or channel exception ends here and yields false.
					e.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onCanceled(Boolean result)
			{
				// The same bundle of QR code, dealer id and user id is logged for success and
				// failure; failure adds a reason.
				final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
				final Bundle bundle = new Bundle();
				bundle.putString("qrCode", mQrString);
				AccountUser self = AccountUser.getSelf();
				bundle.putString("dealerId", self.getDealerId());
				bundle.putString("userId", self.getApiUserId());

				// Stops the timeout runner and animation and dismisses the progress snackbar
				// before showing the outcome; clearing mProvisionTask marks no task as running.
				mCancelRunner.cancel();
				mAnimDrawable.stop();
				if (mSnackbar != null)
				{
					mSnackbar.dismiss();
				}
				mProvisionTask = null;
				if (result)
				{
					analytics.logEvent("camera_provisioning_success", bundle);
					mImageView.setImageResource(R.drawable.camera_success);
					mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_complete, BaseTransientBottomBar.LENGTH_INDEFINITE);
					// The action replaces the detail pane with NameCameraStep carrying the device
					// id; commitAllowingStateLoss avoids an exception if it is tapped after state
					// has been saved.
					mSnackbar.setAction(R.string.next_step, view ->
					{
						//* Next step is to name the camera.
						NameCameraStep nameCameraStep = new NameCameraStep();
						nameCameraStep.setDeviceId(mDeviceId);
						getParentFragmentManager().beginTransaction()
							.replace(R.id.content_detail, nameCameraStep, "name_camera")
							.addToBackStack("name_camera")
							.commitAllowingStateLoss();
					});
					CameraStatusWorker.enqueueWork();
					CameraDetailsWorker.enqueueWork();
				}
				else
				{
					bundle.putString("reason", "unknown");
					analytics.logEvent("camera_provisioning_failed", bundle);
					mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, BaseTransientBottomBar.LENGTH_INDEFINITE);

					// Starting from 0, the first and second failures offer a retry and raise the
					// count to 1 and 2; the third failure offers only start over.
					if (mRetryCount < 2)
					{
						mSnackbar.setAction(R.string.retry, view ->
						{
							mRetryCount++;
							mProvisionTask = getProvisionTask();
							mProvisionTask.execute(mTaskExecutor, true);
						});
					}
					else
					{
						mSnackbar.setAction(R.string.wifi_config_startover, view ->
						{
							// Starting over relaunches setup with the same QR string and finishes
							// the current activity.
							Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
							intent.putExtra("qr_string", mQrString);
							startActivity(intent);
							getActivity().finish();
						});
					}
				}
				mSnackbar.show();
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				// Normal completion reuses the cancel handler, so both paths share one cleanup and
				// result display.
				onCanceled(result);
			}

			@Override
			protected void onPreExecute()
			{
				//* After 90 seconds, if we are still provisioning, timeout.
				mCancelRunner.executeSingular(90000);

				mImageView.setImageResource(R.drawable.provision);
				// The cast requires the provision drawable to be an AnimationDrawable, otherwise
				// it throws a ClassCastException.
				mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
				mAnimDrawable.start();
				mSnackbar = StyledSnackbar.make(mImageView, R.string.provisioning_camera, BaseTransientBottomBar.LENGTH_INDEFINITE);
				mSnackbar.show();
			}
		};
	}
}
