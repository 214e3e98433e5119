/*
 * Calls the data layer's history purge with the current wall-clock time once a day. It skips the
 * purge when the user database is closed or a login error is set.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJobWork extends BaseJobWork {
    public static final String TAG = "purge_job_work";
    /**
     * 86,400,000 ms, one day between purges.
     */
    public static final int PURGE_INTERVAL_MS = 1000 * 60 * 60 * 24;
    public static final Logger Log = LoggerFactory.getLogger(PurgeJobWork.class);

    public PurgeJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        Log.debug("Start {}", TAG);
        nextSchedule = PURGE_INTERVAL_MS;
        // The network is not needed here. A closed database or a login error sets CANCEL, which
        // ends the chain.
        if(okToDoJobWork(false)) {
            dataAccess.purgeHistoryData(context, System.currentTimeMillis());
        }

        // Cancellation overrides the daily reschedule.
        if (job.isCancelled()) {
            Log.debug("Job is cancelled");
            nextSchedule = BaseJob.CANCEL;
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
