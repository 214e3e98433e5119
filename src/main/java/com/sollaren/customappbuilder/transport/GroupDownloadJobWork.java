/*
 * Runs one group download pass and returns the delay before the next one. If okToDoJobWork allows
 * it, it requests the groups through TransportManager's API client and blocks while the state is
 * still SENDING. Unless the job is cancelled, the next run is always one download interval away,
 * whether the download succeeded, failed or was skipped.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDownloadJobWork extends BaseJobWork
{
    public static final String TAG = "group_download_job_work";

    public static final Logger Log = LoggerFactory.getLogger(GroupDownloadJobWork.class);

    public static final int DOWNLOAD_INTERVAL_MS = 4 * 60 * 60 * 1000;

    public GroupDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient)
    {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job)
    {
        Log.debug("Start {}", TAG);
        // 14,400,000 ms (four hours); the outcome of getGroups does not change it, so a failed
        // download waits a full round.
        nextSchedule = DOWNLOAD_INTERVAL_MS; //Default next round
        if (okToDoJobWork(true))
        {
            state = BaseJobWork.StateEnum.SENDING;
            TransportManager.getInstance().getCabApiClient().getGroups(TAG, this);

            // The call gets this object as its callback; if state has already changed when the
            // call returns, the wait is skipped.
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
        }
        else //Can't run
        {
            nextSchedule = DOWNLOAD_INTERVAL_MS; //Wait the download interval until ready to run again
        }

        if (job.isCancelled())
        {
            Log.debug("Job is cancelled");
            // Cancellation overrides the default interval and stops further runs; the request sent
            // under TAG is cancelled too.
            nextSchedule = 0;
            TransportManager.getInstance().cancelRequest(TAG); //Kill the current request
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
