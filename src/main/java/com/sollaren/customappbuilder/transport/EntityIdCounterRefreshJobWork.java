/*
 * Runs one refresh pass and returns the delay before the next run. If the job may run, it asks the
 * API client for the setup and blocks while the call is still in the SENDING state. It reschedules
 * only after an error when no login error is stored. A cancelled job returns 0 and cancels the
 * outstanding request under the same TAG used for getSetup.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityIdCounterRefreshJobWork extends BaseJobWork
{

    public static final String TAG = "entity_id_counter_refresh_job_work";

    public static final Logger Log = LoggerFactory.getLogger(EntityIdCounterRefreshJobWork.class);

    public static final int RETRY_INTERVAL_MS = 60 * 1000;

    public EntityIdCounterRefreshJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient)
    {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job)
    {
        Log.debug("Start {}", TAG);
        // A result of 0 is kept both on success and when okToDoJobWork refuses, so neither case
        // reschedules.
        nextSchedule = 0; //Default is to stop rescheduling
        if (okToDoJobWork(false))
        {
            state = BaseJobWork.StateEnum.SENDING;
            // The call gets this object as its callback; if state has already changed when the
            // call returns, the wait below is skipped.
            cabApiClient.getSetup(TAG, this);

            if (state == BaseJobWork.StateEnum.SENDING)
            {
                try
                {
                    waitWhileSending();
                } catch (InterruptedException e)
                {
                    Log.error("run(): ", e);
                }
            }
            // For example, an error with no stored login error returns 60000 ms, while a stored
            // login error leaves 0, so failing credentials are not retried.
            if (state == BaseJobWork.StateEnum.ERROR
                    && dataAccess.getLoginError() == null)
            {
                nextSchedule = RETRY_INTERVAL_MS; //Retry after the interval
            }
        }

        if (job.isCancelled())
        {
            Log.debug("Job is cancelled");
            nextSchedule = 0;
            TransportManager.getInstance().cancelRequest(TAG); //Kill the current request
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
