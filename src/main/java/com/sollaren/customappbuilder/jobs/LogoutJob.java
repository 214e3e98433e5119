/*
 * Worker for the logout job. Each run builds a LogoutJobWork from the shared DataAccess and API
 * client, and the static helpers schedule, start or cancel it under TAG.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

public class LogoutJob extends BaseJob {
    public static final String TAG = "logout_job";
    /**
     * No initial delay, so a scheduled logout is queued to run at once.
     */
    public static final long INITIAL_DELAY_MS = 0;

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new LogoutJobWork(dataAccess, cabApiClient);
    }

    public LogoutJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // A new work object is built per run. State that must last across runs lives in the JobMgr
        // extras under the work's own tag.
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, LogoutJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void startJob() {
        // Starts under the same tag. The final flag here is true, while the other jobs' startJob
        // pass false.
        jobManagerAdapter.startJob(TAG, LogoutJob.class, DEFAULT_BACKOFF_DELAY_MS, true);
    }
}
