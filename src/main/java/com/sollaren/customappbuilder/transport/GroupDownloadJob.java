/*
 * A scheduled background worker whose run performs a GroupDownloadJobWork. That work is built from
 * the shared DataAccess and TransportManager's API client. The static methods schedule, start or
 * cancel the job through the shared jobManagerAdapter, all under the same TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

@SuppressWarnings({"WeakerAccess"})
public class GroupDownloadJob extends BaseJob
{
    public static final String TAG = "group_download_job";

    // 4 × 60 × 60 × 1000 = 14,400,000 ms, so the first scheduled run waits four hours.
    public static final long INITIAL_DELAY_MS = 4 * 60 * 60 * 1000;

    public GroupDownloadJob(@NonNull Context context, @NonNull WorkerParameters workParams)
    {
        super(context, workParams);
        // Filled in by the constructor, so each new worker instance gets its own work object built
        // from the current singletons.
        jobWork = createJobWork();
        tag = TAG;
    }

    private BaseJobWork createJobWork()
    {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new GroupDownloadJobWork(dataAccess, cabApiClient);
    }

    //Static Methods
    public static void cancelJob()
    {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void scheduleJob()
    {
        jobManagerAdapter.scheduleJob(TAG, GroupDownloadJob.class, INITIAL_DELAY_MS, 30000L);
    }

    public static void startJob()
    {
        jobManagerAdapter.startJob(TAG, GroupDownloadJob.class, 30000L, false);
    }
}
