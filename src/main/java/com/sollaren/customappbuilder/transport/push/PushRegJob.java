/*
 * Worker that runs push registration: its constructor creates a PushRegJobWork from the DataAccess
 * and TransportManager singletons, and static helpers schedule, start or cancel the job under the
 * one TAG through the shared jobManagerAdapter.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

import java.util.concurrent.TimeUnit;

public class PushRegJob extends BaseJob {

    public static final String TAG = "push_reg_job";
    /**
     * 20 seconds, i.e. 20000 ms, used only by scheduleJob as the first delay; REQUEST_DELAY_MS is
     * 30000 ms, equal to PushRegJobWork.PUSH_REG_SHORT_DELAY_MS.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(20); // delay in ms before we start the push registration
    /*package*/ static final long REQUEST_DELAY_MS = 30000;

    public PushRegJob(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        // jobWork and tag are fields inherited from BaseJob, set here for each new worker
        // instance.
        jobWork = createJobWork();
        tag=TAG;
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        PushRegJobWork jobWork = new PushRegJobWork(dataAccess, cabApiClient);
        return jobWork;
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, PushRegJob.class, INITIAL_DELAY_MS ,REQUEST_DELAY_MS);
    }

    public static void startJob() {
        jobManagerAdapter.startJob(TAG,PushRegJob.class, REQUEST_DELAY_MS, false);
    }
}
