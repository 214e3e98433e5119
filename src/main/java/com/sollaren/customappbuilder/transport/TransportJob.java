/*
 * Background worker that runs TransportJobWork, built from the shared data access instance and the
 * TransportManager's API client. Its static methods schedule, start or cancel it through
 * jobManagerAdapter under one tag.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import java.util.concurrent.TimeUnit;

public class TransportJob extends BaseJob {


    /**
     * The same tag is used to schedule, start and cancel the job, so all three refer to one piece
     * of work.
     */
    public static final String TAG = "transport_job";

    /**
     * 10 seconds, i.e. 10000 ms, passed to scheduleJob as the delay.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

    public TransportJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Each worker instance builds its own work object from the current singletons.
        jobWork = createJobWork();
        tag = TAG;
    }

    private BaseJobWork createJobWork(){
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();

        return new TransportJobWork(dataAccess, cabApiClient);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, TransportJob.class, INITIAL_DELAY_MS, 30000L);
    }

    public static void startJob(){
        jobManagerAdapter.startJob(TAG, TransportJob.class, 30000L, true);
    }

}
