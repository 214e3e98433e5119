/*
 * Asks the API client for the user list, blocks until the callback moves state off SENDING, then
 * returns the delay before the next download.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDownloadJobWork extends BaseJobWork {
    public static final String TAG = "user_download_job_work";
    public static final Logger Log = LoggerFactory.getLogger(UserDownloadJobWork.class);

    public static final int DOWNLOAD_INTERVAL_MS = 4 * 60 * 60 * 1000;      // Every 4 hours

    public UserDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob baseJob) {
        Log.debug("Start {}", TAG);
        // Four hours is returned on success, on failure, after an interrupt and when work is not
        // allowed; only a cancelled job changes it, to 0.
        nextSchedule = DOWNLOAD_INTERVAL_MS;            // 4 hour default interval

        if (okToDoJobWork(true)) {
            state = StateEnum.SENDING;
            TransportManager.getInstance().getCabApiClient().getUsers(TAG, this);
            // The reply may already have arrived during getUsers, so the wait is skipped when
            // state has moved on.
            if (state == StateEnum.SENDING) {
                try {
                    waitWhileSending();
                } catch (InterruptedException e) {
                    Log.error("run(): ", e);
                }
            }
        } else {
            nextSchedule = DOWNLOAD_INTERVAL_MS;
        }

        // If the job has been cancelled, clear the next schedule
        if (baseJob.isCancelled()) {
            Log.debug("Job is cancelled");
            // baseJob is dereferenced without a null check, so this work must be run from a job;
            // cancelling also drops queued requests tagged with TAG.
            nextSchedule = 0;

            TransportManager.getInstance().cancelRequest(TAG);
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
