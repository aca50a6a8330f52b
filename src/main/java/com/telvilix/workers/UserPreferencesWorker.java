/*
 * Pulls the current user's account preferences on a self-rescheduling WorkManager job and sends a
 * local ACTION_PREFERENCES_UPDATED broadcast once they are handled. A run needs the app in the
 * foreground, no demo mode and a refreshable token; otherwise it fails and the chain stops. A
 * handling failure returns retry, so WorkManager reruns the job with linear backoff instead of
 * waiting for the next scheduled pull.
 */
package com.telvilix.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Token;

import java.util.concurrent.TimeUnit;

public class UserPreferencesWorker extends Worker {
    public static final String TAG = "UserPreferencesWorker";

    public static void enqueueWork() {
        enqueueWork(5);
    }

    /**
     * Unlike the notification worker, this queues even in demo mode; doWork then fails in that
     * case.
     */
    private static void enqueueWork(int delay) {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest notificationWorker = new OneTimeWorkRequest.Builder(UserPreferencesWorker.class)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, notificationWorker);
    }

    public UserPreferencesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Check if the App is in the Foreground
        if (!App.sIsInForeground.get()) {
            return Result.failure();
        }

        Token token = SharedHttpClient.getInstance().getToken();
        boolean isSuccess = false;

        if (!App.sDemoMode) {
            if (token.isRefreshable()) {
                // Fetch the account preferences of the current user
                String prefs = AlulaRequest.getAccountPreferences(AccountUser.getSelf().getApiUserId());

                // Retry uses the 10-second linear backoff, so successive attempts wait 10, 20 and
                // 30 seconds. It also skips reschedulePull until an attempt succeeds.
                isSuccess = AlulaResponse.handleAccountPreferences(prefs);
                if (!isSuccess) {
                    return Result.retry();
                }

                // Sent only after the preferences were handled successfully.
                LocalBroadcastManager.getInstance(App.getInstance())
                        .sendBroadcast(new Intent("ACTION_PREFERENCES_UPDATED"));

                if (!isStopped()) {
                    reschedulePull();
                }
            }
        }

        return isSuccess ? Result.success() : Result.failure();
    }

    /**
     * After 5 seconds on the shared executor, queues the next run 120 seconds out under REPLACE.
     * The wait keeps the new request from cancelling this still-running job.
     */
    private void reschedulePull() {
        App.sScheduledExecutor.schedule(() -> enqueueWork(120), 5, TimeUnit.SECONDS);
    }
}
