/*
 * Gives one account user access to every unsuspended device and makes that user a master on each
 * helix-family device, both on the backend and in the local tables. doWork first runs the device
 * pass, which also collects the ids of helix devices into mHelixes, and then runs the master pass
 * over those ids, so the two passes must run in that order. Any failed options update sets
 * mUpdateFailed, and the run then asks WorkManager to retry.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AccountUserAccessWorker extends Worker implements UsersTable, DevicesTable {
	public static final String TAG = "AccountUserAccessWorker";

	/**
	 * The unique name with REPLACE means a newer request, even for another userId, cancels one
	 * that is still pending.
	 */
	public static void enqueueWork(String userId) {
		Constraints constraints = new Constraints.Builder()
										.setRequiresBatteryNotLow(true)
										.setRequiredNetworkType(NetworkType.CONNECTED)
										.build();

		Data data = new Data.Builder().putString("userId", userId).build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AccountUserAccessWorker.class)
												.setInputData(data)
												.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
												.setConstraints(constraints)
												.build();
		WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
	}

	private final WorkerParameters mParams;
	/**
	 * Filled by the device pass and read by the master pass. WorkManager builds a new worker for
	 * each run, so it starts empty each time.
	 */
	private final HashSet<String> mHelixes = new HashSet<>();
	private final ContentResolver mResolver = App.getInstance().getContentResolver();
	/**
	 * Set only by the master pass. Device grants that return no id do not trigger a retry.
	 */
	private boolean mUpdateFailed;

	public AccountUserAccessWorker(Context context, WorkerParameters params) {
		super(context, params);

		mParams = params;
	}

	@Override
	public Result doWork() {
		String userId = mParams.getInputData().getString("userId");

		if (TextUtils.isEmpty(userId)) {
			// Without a user there is nothing to grant, so the work fails and is not retried.
			return Result.failure();
		}

		ensureUserHasAccessToAllDevices(userId);
		SystemClock.sleep(1500);     // short pause between backend requests

		ensureUserIsAMasterOnAllHelixes(userId);
		SystemClock.sleep(1500);     // short pause between backend requests

		// Notify observers so the changes show up immediately
		mResolver.notifyChange(UsersTable.CONTENT_URI, null);
		mResolver.notifyChange(DevicesTable.CONTENT_URI, null);

		// Retry reruns both passes from the start, repeating grants for every device.
		return mUpdateFailed ? Result.retry() : Result.success();
	}

	private void ensureUserHasAccessToAllDevices(String userId) {
		String deviceId;
		int model;
		int option;
		DeviceType deviceType;
		// Only unsuspended devices are granted. Model and option together give the device type
		// that decides helix membership.
		Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
			new String[] {
					"device_id",
					"program_id",
					"auto_cfg"
			},
			"suspended = 0",
			null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
					model = cursor.getInt(cursor.getColumnIndexOrThrow("program_id"));
					option = cursor.getInt(cursor.getColumnIndexOrThrow("auto_cfg"));
					deviceType = DeviceType.determineDeviceType(model, option);

					if (DeviceType.isHelixFamily(deviceType)) {
						mHelixes.add(deviceId);
					}

					// Called for every row, helix or not. An empty result means nothing is stored
					// locally for that device.
					String deviceUserId = AlulaRequest.grantUserAccess(deviceId, userId);

					// Store the granted access locally so the user gets it immediately
					if (!TextUtils.isEmpty(deviceUserId)) {
						ContentValues values = new ContentValues();

						values.put("_id", deviceUserId);
						values.put("device_id_fkey", deviceId);
						values.put("user_id_fkey", userId);
						mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	private void ensureUserIsAMasterOnAllHelixes(String userId) {
		String helixUserId;
		JSONObject root;

		for (String deviceId : mHelixes) {
			// An empty reply skips this device without marking the run as failed.
			String helixUser = AlulaRequest.getHelixUser(deviceId, userId);

			if (TextUtils.isEmpty(helixUser)) {
				continue;
			}

			// Stores the helix users locally so that the following query can find this user's row
			// by device and api_user_id.
			AlulaResponse.handleHelixUsers(mResolver, deviceId, helixUser, false);

			helixUserId = null;

			Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
				new String[] { "_id" },
				"device_id_fkey = ? AND api_user_id = ?",
				new String[] { deviceId, userId }, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the first match is used if several rows match.
					helixUserId = cursor.getString(cursor.getColumnIndexOrThrow("_id")); // The helix's user id
				}

				cursor.close();
			}

			if (TextUtils.isEmpty(helixUserId)) {
				// No local row means no id to update, so the device is skipped without a retry.
				continue;
			}

			ContentValues values = new ContentValues();

			values.put("is_master", true);
			values.put("can_arm_level_5", true);
			values.put("can_bypass_zones", true);

			// The local row is changed before the backend call. The local flags therefore remain
			// set even if the backend update fails, and the work is then retried.
			mResolver.update(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, helixUserId), values, null, null);

			// Backend options grant master, zone bypass and arm levels 1 to 5, and turn off levels
			// 6 to 8.
			root = new JSONObject();

			try {
				root.put("fobNumber", 0);
				root.put("authBypassZones", true);
				root.put("authMaster", true);
				root.put("allowLevel1", true);
				root.put("allowLevel2", true);
				root.put("allowLevel3", true);
				root.put("allowLevel4", true);
				root.put("allowLevel5", true);
				root.put("allowLevel6", false);
				root.put("allowLevel7", false);
				root.put("allowLevel8", false);

				if (!AlulaRequest.updateUserOptions(helixUserId, root)) {
					// A false return or an exception marks the run for retry, and the loop still
					// goes on to the remaining helixes.
					mUpdateFailed = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				mUpdateFailed = true;
			}
		}
	}
}
