/*
 * Worker for the history purge job. Each run builds a PurgeJobWork from the shared DataAccess and
 * API client, and the static helpers schedule, start or cancel it under TAG.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJob extends BaseJob {
    public static final String TAG = "purge_job";
    /**
     * 2 minutes, or 120,000 ms, before the first purge after scheduling.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.MINUTES.toMillis(2);
    public static final Logger Log = LoggerFactory.getLogger(PurgeJob.class);

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new PurgeJobWork(dataAccess, cabApiClient);
    }

    public PurgeJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // A new work object per run. Both fields must be set before doWork runs the work and
        // reschedules by tag.
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, PurgeJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void startJob() {
        // Unlike scheduleJob, passes no initial delay argument.
        jobManagerAdapter.startJob(TAG, PurgeJob.class, DEFAULT_BACKOFF_DELAY_MS, false);
    }

}
