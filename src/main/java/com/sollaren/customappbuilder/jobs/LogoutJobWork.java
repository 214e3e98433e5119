/*
 * Drives a logout to completion over repeated runs, checking every 10,000 ms. A run sends a
 * sign-out and finishes the logout locally once three things hold: push is unregistered, the
 * transport queue is empty and a location is available. It also does so once 120,000 ms have
 * passed since the first run. The sign-out blocks on the base class's wait until a callback ends
 * SENDING. The start time is kept in the per-tag extras so the timeout counts across runs, and a
 * wake lock is held for all of run.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutJobWork extends BaseJobWork {
    private static final Logger Log = LoggerFactory.getLogger(LogoutJobWork.class);
    private static final String LOGOUT_START_TIME = "logout_start_time";

    //If logout hasn't been sent by this time force it.
    private static final int LOGOUT_TIMEOUT_MS = 120000;
    private static final int LOGOUT_CHECK_INTERVAL_MS = 10000;
    public static final String TAG = "logout_job_work";

    public LogoutJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        // Released in the finally below, so every return path and any exception drops it.
        WakeLocks.acquireTransportThreadWakeLock(context);
        try {
            long startTime;

            Log.debug("run(): Start {}, Job Id: {}", TAG, job.getId());
            // The default outcome is another check in 10 s. The branches below switch to CANCEL
            // once the logout is done or no longer applies.
            nextSchedule = LOGOUT_CHECK_INTERVAL_MS;
            // Leaves nextSchedule at the interval; the cancel check after the branches turns it
            // into CANCEL.
            if(job.isCancelled()) {
                Log.debug("run(): Job is cancelled - skipping work");
            } else if(!dataAccess.isLoggingOut()) {
                Log.debug("run(): Not logging out - skipping work");
                nextSchedule = BaseJob.CANCEL;
            } else if(dataAccess.getLoginError() != null) {
                Log.debug("run(): Login error present - aborting logout");
                nextSchedule = BaseJob.CANCEL;
                finishLogout();
            } else {
                // The first pass records the elapsed-realtime start and later passes reuse it, so
                // the age keeps growing from the first run.
                if (extras.containsKey(LOGOUT_START_TIME)) {
                    startTime = extras.getLong(LOGOUT_START_TIME, 0);
                } else {
                    startTime = SystemClock.elapsedRealtime();
                    extras.putLong(LOGOUT_START_TIME, startTime);
                    saveExtras();
                }

                // For example, a start of 5,000 ms and a current time of 130,000 ms give an age of
                // 125,000 ms. That is past the timeout, so the sign-out goes out even with items
                // still queued.
                long logoutAgeMs = SystemClock.elapsedRealtime() - startTime;
                boolean unregPushDevs = dataAccess.isPushUnregistered();
                int transportItemCount = dataAccess.getTransportItemCount();
                boolean sentAllTransportRecds = (transportItemCount == 0);
                Location location = LocationMgr.INSTANCE.getLastKnownLocation(context, 70000L);

                if(location != null) {
                    Log.debug("run(): logoutAge={}, pushUnregistered={}, transportCount={}, location={}", logoutAgeMs, unregPushDevs,
                            transportItemCount, SanitizedLocationUtility.toString(location));
                }
                // The timeout path sends even if no location was found, passing a null location to
                // signOut.
                if (logoutAgeMs >= LOGOUT_TIMEOUT_MS || (unregPushDevs && sentAllTransportRecds &&
                        location != null)) {
                    sendSignoutRequest(location);
                    if(state == StateEnum.SENT) {
                        Log.debug("run(): Signout sent successfully");
                    } else {
                        Log.debug("run(): Error sending signout");
                    }
                    //Regardless, finish the logout.
                    nextSchedule = BaseJob.CANCEL;
                    finishLogout();
                } else {
                    Log.debug("run(): Waiting for all logout criteria");
                }
            }

            // Cancellation wins over any outcome above, and it also drops the pending sign-out
            // request by this tag.
            if (job.isCancelled()) {
                Log.debug("run(): Job is cancelled");
                nextSchedule = BaseJob.CANCEL;
                TransportManager.getInstance().cancelRequest(TAG);
            }

            Log.debug("run(): Finished {} - next schedule: {}", TAG, nextSchedule);
            return nextSchedule;
        } finally {
            WakeLocks.releaseTransportThreadWakeLock(context);
        }
    }

    private void sendSignoutRequest(Location location) {
        Log.debug("sendSignoutRequest(): Enter");
        // State and error are reset before the call, so a callback that arrives at once lands on
        // fresh values and waitWhileSending sees it.
        state = StateEnum.SENDING;
        transportError = null;
        TransportManager.getInstance().getCabApiClient().signOut(CustomDateTime.now(), location, TAG, this);
        try {
            // An interrupt ends the wait with state possibly still SENDING. run logs that as an
            // error and still finishes the logout.
            waitWhileSending();
        } catch (InterruptedException e) {
            Log.error("sendSignoutRequest(): ", e);
        }
    }

    private void finishLogout() {
        Log.debug("finishLogout(): Enter");
        // Uses the DataAccess singleton rather than the dataAccess field, then broadcasts
        // LOGGED_OUT.
        DataAccess.getInstance().finishLogout();
        Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
    }
}
