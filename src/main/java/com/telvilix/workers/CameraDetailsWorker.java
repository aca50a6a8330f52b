/*
 * Refreshes camera details while the app is in the foreground, with the camera feature on and
 * outside demo mode. It runs in four passes in a fixed order. First, tags from device rows with
 * program_id 4096 are moved into the cameras table. Then the camera SDKs are started, and
 * Hikvision cameras with missing details get them from the SDK. Next, update and SD card state are
 * refreshed for every Hikvision camera, and last, JSW cameras are checked for new firmware. A
 * single ContentValues is shared by all passes and is cleared after each write, so each update
 * carries only that row's fields.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.Features;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class CameraDetailsWorker extends Worker implements CamerasTable {
	public static final String TAG = "CameraDetailsWorker";

	/**
	 * REPLACE with a 20 s delay means repeated calls push the run back instead of stacking runs.
	 */
	public static void enqueueWork() {
		Constraints constraints = new Constraints.Builder()
										.setRequiresBatteryNotLow(true)
										.setRequiredNetworkType(NetworkType.CONNECTED)
										.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CameraDetailsWorker.class)
												.setInitialDelay(20, TimeUnit.SECONDS)
												.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
												.setConstraints(constraints)
												.build();
		WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
	}

	public CameraDetailsWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public Result doWork() {
		if (App.sDemoMode || !Features.getInstance().showCameras() || !App.sIsInForeground.get()) {
			// Failure here is final for this request; a later enqueueWork call is needed to try
			// again.
			return Result.failure();
		}

		ContentResolver resolver = App.getInstance().getContentResolver();

		String cameraId;
		String tags;
		String serialNumber;

		// Move the tags of camera devices over to the cameras table
		Cursor cursor = resolver.query(DevicesTable.CONTENT_URI,
				new String[] {
						"device_id",
						"tags"
				},
				"program_id = 4096 AND tags != '[]'",
				null, null);

		ContentValues values = new ContentValues();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					cameraId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
					tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));

					values.put("tags", tags);

					resolver.update(Uri.withAppendedPath(CONTENT_URI, cameraId), values, null, null);
					// Clearing the values stops one camera's tags from being written to the next
					// row.
					values.clear();
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		// After the loop the values are empty, so this nulls tags on every device row. In SQL,
		// NULL != '[]' is not true, so those rows are not picked up again next run.
		values.putNull("tags");
		resolver.update(DevicesTable.CONTENT_URI, values, null, null);

		values.clear();

		// The SDK must be set up before the getInstance calls below.
		App.initCameraSDKs();

		// Fill in missing details of active Hikvision cameras
		cursor = resolver.query(CONTENT_URI,
			new String[] {
					"device_id_fkey",
					"serial_number",
					"firmware_version",
					"model",
					"video_capability",
					"talk_capability",
					"sdcard_status"
			},
			"(firmware_version IS NULL OR talk_capability = -1 OR video_capability = '[]') AND manuf = ? AND device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096)",
			new String[] { "hikvision" }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				JSONArray qualities;
				EZDeviceInfo info;
				ArrayList<EZVideoQualityInfo> videoQualityInfos;

				EZGlobalSDK instance = EZGlobalSDK.getInstance();

				do {
					cameraId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
					serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));

					try {
						info = instance.getDeviceInfo(serialNumber);

						if (info != null) {
							// The online state goes to the devices row first, then the values are
							// cleared so the camera row gets its own set.
							values.put("online", (info.getStatus() == 1));
							resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, cameraId), values, null, null);
							values.clear();

							values.put("firmware_version", info.getDeviceVersion());
							values.put("model", info.getCategory());
							values.put("online", (info.getStatus() == 1));
							values.put("supports_listen", info.isSupportAudioOnOff());
							values.put("supports_ptz", info.isSupportPTZ());
							values.put("supports_mirror", info.isSupportMirrorCenter());
							values.put("talk_capability", info.isSupportTalk().getCapability());
							values.put("supports_upgrade", info.isSupportUpgrade());
							values.put("supports_zoom", info.isSupportZoom());
							values.put("encrypted", (info.getIsEncrypt() == 1));

							// If this throws, the catch swallows it, but the fields already put
							// are still written to the camera row below.
							videoQualityInfos = info.getCameraInfoList().get(0).getVideoQualityInfos();

							if ((videoQualityInfos != null) && (videoQualityInfos.size() > 0)) {
								// Sorted ascending, so levels 2, 0 and 1 are stored as "[0,1,2]".
								Collections.sort(videoQualityInfos, (video1, video2) -> Integer.compare(video1.getVideoLevel(), video2.getVideoLevel()));

								qualities = new JSONArray();

								for (EZVideoQualityInfo quality : videoQualityInfos) {
									qualities.put(quality.getVideoLevel());
								}

								values.put("video_capability", qualities.toString());
							}
						}
					}
					catch (Exception e2) {
						// ignored
					}

					// Nothing is gathered when the SDK returns no info or throws before the first
					// put, and the row is then left unchanged.
					if (values.size() != 0) {
						resolver.update(Uri.withAppendedPath(CONTENT_URI, cameraId), values, null, null);
						values.clear();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		// Refresh update and SD card status of all Hikvision cameras
		cursor = resolver.query(CONTENT_URI,
			new String[] {
					"device_id_fkey",
					"serial_number"
			},
			"manuf = ?",
			new String[] { "hikvision" }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int updateEnabled;

				EZGlobalSDK instance = EZGlobalSDK.getInstance();
				EZDeviceVersion version;
				List<EZStorageStatus> storages;
				EZStorageStatus storage;
				Integer sdCardStatus;

				do {
					cameraId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
					serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));

					try {
						version = instance.getDeviceVersion(serialNumber);

						if (version != null) {
							updateEnabled = version.getIsNeedUpgrade();
							// Stored as the SDK's int value, not turned into a boolean.
							values.put("update_available", updateEnabled);
						}
					}
					catch (Exception e2) {
						// ignored
					}

					try {
						storages = instance.getStorageStatus(serialNumber);

						if ((storages != null) && (storages.size() > 0)) {
							storage = storages.get(0);

							if (storage == null) {
								// An empty list and a null first entry both store status 4, the
								// same as in the else branch below.
								sdCardStatus = 4;
							}
							else {
								sdCardStatus = storage.getStatus();
							}
						}
						else {
							sdCardStatus = 4;
						}

						values.put("sdcard_status", sdCardStatus);
					}
					catch (Exception e2) {
						// ignored
					}

					// The version and storage lookups fail independently, so a row can get one
					// field without the other.
					if (values.size() != 0) {
						resolver.update(Uri.withAppendedPath(CONTENT_URI, cameraId), values, null, null);
						values.clear();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		values.clear();

		// Check JSW cameras for firmware updates
		cursor = resolver.query(CONTENT_URI,
			new String[] {
					"device_id_fkey",
					"firmware_version"
			},
			"manuf = ?",
			new String[] { "jsw" }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					cameraId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
					String currentFirmwareVersion = cursor.getString(cursor.getColumnIndexOrThrow("firmware_version"));
					// One backend request per JSW camera, with no local check first.
					String newFirmwareVersion = CameraRequest.checkJSWFirmware(cameraId).getVersion();

					// An update is flagged only when both versions are present and differ as exact
					// strings, e.g. "1.0.2" against "1.0.3" is true, and "1.0" against "1.0.0"
					// also counts as different.
					if (TextUtils.isEmpty(newFirmwareVersion) || TextUtils.isEmpty(currentFirmwareVersion)) {
						values.put("update_available", false);
					}
					else if (currentFirmwareVersion.equals(newFirmwareVersion)) {
						values.put("update_available", false);
					}
					else {
						values.put("update_available", true);
					}

					resolver.update(Uri.withAppendedPath(CONTENT_URI, cameraId), values, null, null);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		// SDK errors are swallowed per camera, so the run reports success even when some cameras
		// were not refreshed.
		return Result.success();
	}
}
