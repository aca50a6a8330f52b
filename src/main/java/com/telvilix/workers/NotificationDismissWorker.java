/*
 * Removes a posted notification 20 minutes after the request. enqueueWork stores the
 * notification's tag and id as input data and queues one job per tag. A later request for the same
 * tag replaces the pending one, which restarts the 20-minute wait. doWork reads the pair back and
 * cancels that notification. The job has no network or battery constraints.
 */
package com.telvilix.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;

import java.util.concurrent.TimeUnit;

public class NotificationDismissWorker extends Worker {

    public static final String TAG = "NotificationDismissWorker";

    /**
     * An empty tag or an id of -1 is ignored. -1 is also the default doWork uses when reading the
     * id.
     */
    public static void enqueueWork(final String tag, final int id) {
        if (TextUtils.isEmpty(tag) || id == -1) return;

        Data data = new Data.Builder()
                .putString("tag", tag)
                .putInt("id", id)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationDismissWorker.class)
                .setInputData(data)
                .setInitialDelay(20, TimeUnit.MINUTES)
                .build();

        // The tag is the unique work name, so only the latest id queued under a given tag is kept.
        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
    }

    private final WorkerParameters mParams;

    public NotificationDismissWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
        mParams = params;
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data data = mParams.getInputData();
        final String tag = data.getString("tag");
        final int id = data.getInt("id", -1);

        // The notification is matched by both tag and id. The job returns success whether or not
        // that notification is still showing.
        NotificationManagerCompat.from(App.getInstance())
                .cancel(tag, id);

        return Result.success();
    }
}
