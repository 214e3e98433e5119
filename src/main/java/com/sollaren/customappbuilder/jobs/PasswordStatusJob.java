/*
 * Worker for the password-status check. Each run builds a PasswordStatusJobWork from the shared
 * DataAccess and API client, and the static helpers schedule, start or cancel it under TAG. The
 * work class sets how often it repeats.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

import java.util.concurrent.TimeUnit;

public class PasswordStatusJob extends BaseJob {
    public static final String TAG = "password_stats_job";
    /**
     * The first run comes 10,000 ms after scheduling.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new PasswordStatusJobWork(dataAccess, cabApiClient);
    }

    public PasswordStatusJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The work is rebuilt for every run. Both fields must be set before doWork uses jobWork
        // and reschedules by tag.
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, PasswordStatusJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void startJob() {
        // Unlike scheduleJob, passes no initial delay argument.
        jobManagerAdapter.startJob(TAG, PasswordStatusJob.class, DEFAULT_BACKOFF_DELAY_MS, false);
    }
}
