/*
 * Asks the server for password status and blocks until the callback arrives. On any result other
 * than ERROR it broadcasts a password-expiration notice. It reschedules itself a day later after
 * success and an hour later after an error, unless the error set CANCEL.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordStatusJobWork extends BaseJobWork {
    public static final String TAG = "password_status_job_work";
    /**
     * 60*60*24*1000 = 86,400,000 ms, one day. The error interval is 3,600,000 ms, one hour. Both
     * fit in an int.
     */
    public static final int PASSWORD_STATUS_CHECK_INTERVAL_MS = 60 * 60 * 24 * 1000;
    public static final int PASSWORD_STATUS_CHECK_ERROR_INTERVAL_MS = 60 * 60 * 1000;
    public static final Logger Log = LoggerFactory.getLogger(PasswordStatusJobWork.class);

    public PasswordStatusJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        Log.debug("Start {}", TAG);
        nextSchedule = PASSWORD_STATUS_CHECK_INTERVAL_MS;
        // The network is required. Without it, okToDoJobWork returns RESCHEDULE, which BaseJob
        // turns into a retry.
        if(okToDoJobWork(true)) {
            state = StateEnum.SENDING;
            cabApiClient.getPasswordStatus(TAG, this);
            // Skips the wait when the callback has already changed state.
            if(state == StateEnum.SENDING) {
                try {
                    waitWhileSending();
                } catch (InterruptedException e) {
                    Log.error("run(): ", e);
                }
            }
            if(state != StateEnum.ERROR) {
                Broadcast.send(context, "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY");
            } else if(nextSchedule != BaseJob.CANCEL) {
                nextSchedule = PASSWORD_STATUS_CHECK_ERROR_INTERVAL_MS;
            }
        }

        if (job.isCancelled()) {
            Log.debug("Job is cancelled");
            nextSchedule = BaseJob.CANCEL;
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
