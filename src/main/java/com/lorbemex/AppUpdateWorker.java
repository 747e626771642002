/*
 * Runs the update check from WorkManager. doWork calls the checker and reports success whatever
 * the outcome, so a failed check is not retried and waits for the next run. ensureScheduled
 * registers a 12-hour periodic job and a one-off job, both requiring a network connection.
 */
package com.lorbemex;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic background check: if an update exists, enqueue APK download via DownloadManager.
 * Never opens the package installer — user taps the completion notification.
 */
public final class AppUpdateWorker extends Worker {
    public static final String UNIQUE_WORK_NAME = "lorbemex_app_update_check";
    public static final String UNIQUE_IMMEDIATE_WORK_NAME = "lorbemex_app_update_check_now";

    public AppUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        AppUpdateChecker.checkAndEnqueueDownload(getApplicationContext());
        // Success is returned even when the check fails or finds nothing, so WorkManager applies
        // no retry backoff.
        return Result.success();
    }

    public static void ensureScheduled(Context ctx) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The application context is passed to WorkManager regardless of the caller's context.
        WorkManager wm = WorkManager.getInstance(ctx.getApplicationContext());

        // Periodic check every 12 hours.
        PeriodicWorkRequest periodic =
                new PeriodicWorkRequest.Builder(AppUpdateWorker.class, 12, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build();
        // KEEP leaves an existing periodic schedule untouched, so repeated calls do not reset the
        // 12-hour timer.
        wm.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic);

        // One-off run in addition to the periodic schedule.
        OneTimeWorkRequest now =
                new OneTimeWorkRequest.Builder(AppUpdateWorker.class)
                        .setConstraints(constraints)
                        .build();
        // With KEEP, repeated calls are absorbed while a one-off run is still enqueued or running;
        // once that run has finished, a new call schedules another.
        wm.enqueueUniqueWork(UNIQUE_IMMEDIATE_WORK_NAME, ExistingWorkPolicy.KEEP, now);
    }
}
