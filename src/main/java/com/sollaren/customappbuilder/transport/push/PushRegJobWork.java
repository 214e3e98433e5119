package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the FCM token and the server-side push registrations in step, one queued item per loop
 * pass.
 */
public class PushRegJobWork extends BaseJobWork {
    private static final String GCM_ATTEMPT_BACKOFF = "gcm_attempt_backoff";
    private static final String GCM_ATTEMPT_COUNT = "gcm_attempt_count";
    private static final int    GCM_REG_ATTEMPT_MAX_BACKOFF = 10;
    private static final int    CANCEL_DELAY_MS = 120000;
    public  static final int PUSH_REG_TTL = 30 * 24 * 60 * 60;// age in seconds (30 days) passed to getNextPushReg when looking for records to refresh
    public static final int    PUSH_REG_SHORT_DELAY_MS = 30000;
    public static final int    PUSH_REG_LONG_DELAY_MS = 24 * 60 * 60 * 1000;// 1 day in ms
    public static final Logger Log = LoggerFactory.getLogger(PushRegJobWork.class);
    public static final String TAG = "push_reg_job_work";

    public PushRegJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient){
        super(TAG,Log,dataAccess,cabApiClient);
    }

    /**
     * Returns the next delay. It is 30 s by default and 1 day when nothing is pending or stale. It
     * is -1 after an exception, or after an error with no login error. It is 0 when cancelled or
     * when logging out after work.
     */
    @Override
    public long run( Context context,BaseJob job) {
        // The lock stays held through any wait on syncObj below. The finally block releases it on
        // every exit.
        WakeLocks.acquirePushThreadWakeLock(context);
        int attemptCount, attemptBackoff;
        boolean worked = false;
        try {
            Log.debug("Start {}", TAG);
            nextSchedule = PushRegJobWork.PUSH_REG_SHORT_DELAY_MS;

            // The counters live in extras so the registration backoff carries over between runs.
            attemptCount = extras.getInt(GCM_ATTEMPT_COUNT, 0);
            attemptBackoff = extras.getInt(GCM_ATTEMPT_BACKOFF, 0);

            try {
                while (okToDoJobWork(true)) {
                    worked = true;
                    if (!dataAccess.isFcmRegistered() && !cabApiClient.isLoginAndSetupInProgress() && dataAccess.isLoggedIn() && !dataAccess.isLoggingOut()) {
                        // not registered with Firebase, we have a login, so get registered
                        attemptCount++;
                        try {

                            // attemptBackoff holds the consecutive failure count, capped at 10.
                            // Runs skip while attemptCount is below it. After 3 failures, two runs
                            // are skipped and the third tries again.
                            if (attemptCount < attemptBackoff) {
                                Log.error("Push registration hold off due to errors");
                                break;
                            }

                            Log.debug("Attempting Push registration");

                            String fcmRegId = FirebaseUtils.getToken();
                            if (TextUtils.isEmpty(fcmRegId)) {
                                // An empty token is treated as a failure and takes the same
                                // backoff path.
                                throw new IllegalStateException("Returned Push regid is empty");
                            }

                            Log.debug("Push registration successful, regid: {}", fcmRegId);

                            dataAccess.saveFcmRegId(fcmRegId);
                            dataAccess.setFcmRegistered(true);
                            // Success clears both counters. The loop then goes on to queued items
                            // in the same run.
                            attemptCount = attemptBackoff = 0;

                        } catch (IllegalStateException ex) {
                            Log.error("Error during push registration", ex);
                            // Caps the hold-off at 10, so at most 9 consecutive runs are skipped.
                            if (++attemptBackoff > GCM_REG_ATTEMPT_MAX_BACKOFF) {
                                attemptBackoff = GCM_REG_ATTEMPT_MAX_BACKOFF;
                            }
                            // Restarts the skip count so the next run begins a fresh hold-off
                            // window.
                            attemptCount = 0;
                            break;
                        }
                    } else {
                        Log.debug("Checking for work");

                        // check to see if there is any work for fcm registration to do
                        PushRegItem pushRegItem = dataAccess.getNextPushReg(IDataAccess.PUSH_REG_STATE_DONE, true, 0);

                        if (pushRegItem != null) {
                            // We have something to do - start the process
                            state = BaseJobWork.StateEnum.SENDING;
                            // State 1 requests a regid, state 2 updates a registration, and state
                            // 3 deletes one.
                            if (pushRegItem.getState() == IDataAccess.PUSH_REG_STATE_REG_ID) {
                                if (dataAccess.isLoggingOut()) {
                                    // if logging out, we don't care about getting a regid, just discard it
                                    dataAccess.deletePushReg(pushRegItem);
                                    state = BaseJobWork.StateEnum.SENT;
                                } else if (dataAccess.isFcmRegistered()) {
                                    // If we are Firebase registered, then we should be able to get a unique push regid and get it added to the database
                                    cabApiClient.getPushRegId(pushRegItem, TAG, this);
                                } else {
                                    // we are not registered with Firebase, no point in trying, stop processing
                                    state = BaseJobWork.StateEnum.ERROR;
                                }
                            } else if (pushRegItem.getState() == IDataAccess.PUSH_REG_STATE_REG_UPDATE) {
                                if (dataAccess.isLoggingOut()) {
                                    // if logging out, we don't care about updating the Capture Push regid
                                    dataAccess.deletePushReg(pushRegItem);
                                    state = BaseJobWork.StateEnum.SENT;
                                } else if (dataAccess.isFcmRegistered()) {
                                    // If we are Firebase registered, then we should be able to update Fcm Push regid with Capture Push Regid
                                    cabApiClient.updatePushReg(pushRegItem, TAG, this);
                                } else {
                                    // we are not registered with Firebase, no point in trying, stop processing
                                    state = BaseJobWork.StateEnum.ERROR;
                                }
                            } else if (pushRegItem.getState() == IDataAccess.PUSH_REG_STATE_DELETE) {
                                if (pushRegItem.getRegId() != null) {
                                    // only delete item from Capture if it has a regid
                                    cabApiClient.deletePushReg(pushRegItem, TAG, this);
                                } else {
                                    state = BaseJobWork.StateEnum.SENT;
                                    dataAccess.deletePushReg(pushRegItem);
                                }
                            } else {
                                // An unknown state aborts the run through the outer catch with
                                // nextSchedule -1.
                                throw new IllegalStateException("Unknown push registration item state");
                            }

                            // Server calls leave state SENDING and block here until syncObj is
                            // notified. Local deletes set SENT first and skip the wait. An
                            // interrupt ends the run with -1.
                            if (state == BaseJobWork.StateEnum.SENDING) {
                                waitWhileSending();
                            }

                            // ERROR stops the loop, and any remaining items wait for a later run.
                            if (state == BaseJobWork.StateEnum.ERROR) {
                                break;
                            }
                        } else {
                            // no work to do, check for any records that need to be refreshed
                            pushRegItem = dataAccess.getNextPushReg(IDataAccess.PUSH_REG_STATE_DONE, false, PUSH_REG_TTL);
                            if (pushRegItem != null) {
                                dataAccess.refreshPushReg(pushRegItem);
                            } else {
                                // Nothing pending or stale, so the next check is in 86,400,000 ms
                                // (one day).
                                nextSchedule = PushRegJobWork.PUSH_REG_LONG_DELAY_MS;
                                break;
                            }
                        }
                    }
                }
            } catch (IllegalStateException | InterruptedException ex) {
                Log.error("Exception in run()", ex);
                nextSchedule = -1L;
            }

            // Cancellation overrides every other outcome and also cancels any in-flight request
            // tagged TAG.
            if (job.isCancelled()) {
                Log.debug("Job is cancelled");
                nextSchedule = 0L;
                TransportManager.getInstance().cancelRequest(TAG);
            } else if (state == BaseJobWork.StateEnum.ERROR) {
                Log.debug("Job has failed");
                // if we have a login error, don't reschedule job - it will be rescheduled at next successful login
                if (dataAccess.getLoginError() == null) {
                    nextSchedule = -1L;
                }
            } else if (worked && dataAccess.isLoggingOut()) {
                Log.debug("Logging out - won't reschedule");
                nextSchedule = 0L;
            }

            Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);

            // The counters are saved on every outcome, including errors and cancellation, so a
            // hold-off persists.
            extras.putInt(GCM_ATTEMPT_COUNT, attemptCount);
            extras.putInt(GCM_ATTEMPT_BACKOFF, attemptBackoff);
            saveExtras();
        } finally {
            WakeLocks.releasePushThreadWakeLock(context);
        }
        return nextSchedule;
    }
}
