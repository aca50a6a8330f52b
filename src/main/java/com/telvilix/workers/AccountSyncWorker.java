/*
 * Runs a periodic account refresh every six hours, on a connected network and when the battery is
 * not low. Each run marks every device online, empties the local device-user and helix-user
 * tables, refreshes feature flags and fetches the dealer's branding. enqueueWork decides both how
 * soon the first run happens and whether an already scheduled instance is kept or replaced.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Features;
import com.telvilix.util.Token;

import java.util.concurrent.TimeUnit;

public class AccountSyncWorker extends Worker {
	public static String TAG = "AccountSyncWorker";

	/**
	 * Schedules without disturbing an existing instance; the first run waits a full period.
	 */
	public static void enqueueWork() {
		enqueueWork(false);
	}

	public static void enqueueWork(boolean immediate) {
		Constraints constraints = new Constraints.Builder()
										.setRequiresBatteryNotLow(true)
										.setRequiredNetworkType(NetworkType.CONNECTED)
										.build();

		// On failure, WorkManager waits 30 s more for each further attempt.
		PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(AccountSyncWorker.class, 6, TimeUnit.HOURS)
												.setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
												.setConstraints(constraints);

		if (immediate) {
			builder.setInitialDelay(10, TimeUnit.SECONDS);
		}
		else {
			builder.setInitialDelay(6, TimeUnit.HOURS);
		}

		PeriodicWorkRequest workRequest = builder.build();

		WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, workRequest);

		// REPLACE discards the scheduled instance, so the new request with its 10 s delay takes
		// over. KEEP leaves any existing schedule alone, and this request is dropped.
		if (immediate) {
			// Replaces the last instance of the worker
			WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
		}
		else {
			// Keeps the existing instance of the worker
			WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, workRequest);
		}
	}

	public AccountSyncWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public Result doWork() {
		Token token = SharedHttpClient.getInstance().getToken();

		// Demo mode or a token that cannot be refreshed ends the run at once, before any table is
		// touched.
		if (App.sDemoMode || !token.isRefreshable()) {
			return Result.failure();
		}

		ContentResolver resolver = App.getInstance().getContentResolver();

		ContentValues values = new ContentValues();

		values.put("online", true);
		// The selection is null, so this sets online on every device row.
		resolver.update(DevicesTable.CONTENT_URI, values, null, null);

		// Clear the local access tables so they are rebuilt from fresh data
		resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
		resolver.delete(HelixUsersTable.CONTENT_URI, null, null);

		Features.getInstance().update();

		// Get branding settings for the user's dealer
		String dealerId = AccountUser.getSelf().getDealerId();
		// Relies on getSelf returning the signed-in account; the branding response is handed to
		// the shared handler to apply.
		AlulaResponse.handleBranding(AlulaRequest.getDealerBranding(dealerId));

		return Result.success();
	}
}
