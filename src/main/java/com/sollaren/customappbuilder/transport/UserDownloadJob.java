/*
 * WorkManager worker for the user list download. The constructor builds a UserDownloadJobWork from
 * the data access singleton and the API client held by TransportManager, so TransportManager.init
 * must have run before the worker is created. The static methods cancel, schedule with a four hour
 * initial delay, or start the job through the shared jobManagerAdapter, all keyed by TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

public class UserDownloadJob extends BaseJob {

    public static final String TAG = "user_download_job";

    public static final long INITIAL_DELAY_MS = 4 * 60 * 60 * 1000;

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new UserDownloadJobWork(dataAccess, cabApiClient);
    }

    public UserDownloadJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void scheduleJob()
    {
        jobManagerAdapter.scheduleJob(TAG, UserDownloadJob.class, INITIAL_DELAY_MS, 30000);
    }

    public static void startJob() {

        jobManagerAdapter.startJob(TAG, UserDownloadJob.class, 30000, false);
    }
}
