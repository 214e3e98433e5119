package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * JobManagerAdapter on WorkManager: each tag is a unique one-time work. A job that runs again
 * (BaseJob's reschedule) is appended behind its own running work.
 */
public class WMJobManagerAdapterImpl implements JobManagerAdapter {
    private final Context context;

    public WMJobManagerAdapterImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Used by MainApp as the Configuration.Provider, for WorkManager's on-demand start.
     */
    public static Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

    @Override
    public void scheduleJob(String tag, Class<? extends BaseJob> jobClass, long delayMs, long backoffMs, boolean replace) {
        enqueue(tag, jobClass, delayMs, backoffMs, replace);
    }

    @Override
    public void startJob(String tag, Class<? extends BaseJob> jobClass, long backoffMs, boolean replace) {
        enqueue(tag, jobClass, 0, backoffMs, replace);
    }

    @Override
    public void cancelJob(String tag) {
        WorkManager.getInstance(context).cancelUniqueWork(tag);
    }

    @Override
    public void cancelAllJobs() {
        WorkManager.getInstance(context).cancelAllWork();
    }

    private void enqueue(String tag, Class<? extends BaseJob> jobClass, long delayMs, long backoffMs, boolean replace) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(jobClass)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMs, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(tag,
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }
}
