package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * JobManagerAdapter on WorkManager: each tag is a unique one-time work. Without replace, a schedule
 * goes behind a run of that tag that is going on (so BaseJob's reschedule follows its own run); a
 * start keeps a run that is going on or a start that waits to run; either takes the place of one
 * that is only waiting for its delay or retry (so startJob runs now, not after a schedule).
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
        enqueue(tag, jobClass, delayMs, backoffMs, replace, false);
    }

    @Override
    public void startJob(String tag, Class<? extends BaseJob> jobClass, long backoffMs, boolean replace) {
        enqueue(tag, jobClass, 0, backoffMs, replace, true);
    }

    @Override
    public void cancelJob(String tag) {
        WorkManager.getInstance(context).cancelUniqueWork(tag);
    }

    @Override
    public void cancelAllJobs() {
        WorkManager.getInstance(context).cancelAllWork();
    }

    private void enqueue(String tag, Class<? extends BaseJob> jobClass, long delayMs, long backoffMs, boolean replace, boolean start) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(jobClass)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMs, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniqueWork(tag, replace ? ExistingWorkPolicy.REPLACE : existingWorkPolicy(workManager, tag, start), request);
    }

    private static ExistingWorkPolicy existingWorkPolicy(WorkManager workManager, String tag, boolean start) {
        boolean running = false;
        boolean startWaiting = false;
        try {
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork(tag).get()) {
                running |= info.getState() == WorkInfo.State.RUNNING;
                startWaiting |= info.getState() == WorkInfo.State.ENQUEUED && info.getInitialDelayMillis() == 0 && info.getRunAttemptCount() == 0;
            }
        } catch (ExecutionException | InterruptedException e) {
            running = true;
        }
        if (start && (running || startWaiting)) {
            return ExistingWorkPolicy.KEEP;
        }
        return running ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.REPLACE;
    }
}
