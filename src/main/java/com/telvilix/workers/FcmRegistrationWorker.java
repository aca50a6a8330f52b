/*
 * Fetches the Firebase Cloud Messaging registration token, saves it locally and, when a
 * refreshable session exists, registers it with the backend. enqueueWork queues one named job that
 * needs a connected network and uses a 10-second linear backoff; each new call replaces the
 * previous job. doWork waits for the token, stores it, checks the session and hands the server
 * call to the main executor.
 */
package com.telvilix.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class FcmRegistrationWorker extends Worker {

    private static final String TAG = FcmRegistrationWorker.class.getSimpleName();

    /**
     * The single TAG name with REPLACE means at most one registration job is queued at a time.
     */
    public static void enqueueWork() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FcmRegistrationWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
    }

    public FcmRegistrationWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // getToken is asynchronous. The work waits for it so a failed fetch is retried with backoff.
        final String token;
        try {
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (ExecutionException | InterruptedException e) {
            return Result.retry();
        }
        // An empty token ends the work as successful, so nothing is saved and no retry occurs.
        if (TextUtils.isEmpty(token)) return Result.success();

        // The token is saved before the session check, so it is stored even when no registration
        // can be sent.
        Persistence.saveFcmToken(token);

        // Without a refreshable session the token stays only in local storage.
        if (!SharedHttpClient.getInstance().getToken().isRefreshable()) return Result.success();

        // The server call runs on the main executor and the worker returns success without
        // waiting, so a failed registration does not trigger a WorkManager retry.
        App.sMainExecutor.execute(() -> AlulaRequest.registerFcmToken(token, Features.getInstance().isAnySystemInteractive(), false, false));

        return Result.success();
    }
}
