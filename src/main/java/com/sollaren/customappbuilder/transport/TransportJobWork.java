/*
 * Drains the transport queue kept by the data layer. Each run fetches the next item in a send
 * state, calls the API client method that matches its data type, and blocks until the response
 * callback on this object moves state off SENDING. When nothing is waiting to send, it looks for
 * an item awaiting a status check and polls the server for it, limited per entity by a minimum
 * delay. A static lock lets only one instance run at a time, and a wake lock is held for the whole
 * run. The time and entity of the last status check are saved to the job extras, so the delay
 * carries across runs; the returned value is the next schedule delay, or -1 for failure.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportJobWork extends BaseJobWork {
    public static final String TAG = "transport_job_work";
    public static final Logger Log = LoggerFactory.getLogger(TransportJobWork.class);

    /**
     * Elapsed-time limit handed to the item's submission timeout check; a binary item that errors
     * past it is marked done instead of stopping the run.
     */
    private static final int SUBMISSION_DURATION_MS = 31000;
    /**
     * Limit handed to isStatusCheckTimedOut; once it is exceeded the item's status is recorded as
     * "Failed" and no request is made.
     */
    private static final int STATUS_CHECK_DURATION_MS = 11000;
    /**
     * Static, so the lock in run serialises every instance, whichever scheme tag it was built
     * with.
     */
    private static Object workSyncObj = new Object();
    /**
     * Both normal and delayed sends are picked up by the send query; status checks are only looked
     * for when neither state yields an item.
     */
    private static final int[] nextTransportStates = new int[] { IDataAccess.TRANSPORT_STATE_SEND, IDataAccess.TRANSPORT_STATE_SEND_DELAYED };
    private static final int[] nextTransportStatusCheckStates = new int[] { IDataAccess.TRANSPORT_STATE_STATUS_REQ };
    /**
     * Also returned as the next schedule when a repeat check on the same entity is too soon.
     */
    private static final int STATUS_CHECK_DELAY_MS = 10000;         // Status check delay & retries
    /**
     * Keys in the job extras under which the last check time and entity survive between runs.
     */
    private static final String LAST_STATUS_CHECK_AT = "last_status_check_at";
    private static final String LAST_STATUS_CHECK_ENTITY_ID = "last_status_check_entity_id";

    /**
     * When this equals "thread", run leaves items with a nonzero state count to the "job" scheme.
     */
    private String jobSchemeTag = "job";            // Defaults to separate job schedule
    /**
     * -1 means no check recorded; both fields are loaded from and saved to the extras in run.
     */
    private long lastStatusCheckAt;
    private long lastStatusCheckEntityId;

    /**
     * Called after a failed binary upload. Returns true after logging the item and setting it to
     * TRANSPORT_STATE_DONE if it has run past SUBMISSION_DURATION_MS, so the loop can go on;
     * otherwise returns false, warning when earlier attempts exist.
     */
    private boolean checkForBinarySubmissionTimeout(Context context, TransportItem transportItem) {
        if (transportItem.isSubmissionTimedOut(state, SUBMISSION_DURATION_MS)) {
            final String timeoutLogMsg = String.format(Locale.US, "Binary submission timeout after %d attempts (id=%d)",
                    transportItem.getStateCount(), transportItem.getId());
            Log.error(timeoutLogMsg);
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DONE, null, false, null);
            return true;
        } else {
            if (transportItem.getStateCount() > 0) {
                final String timeoutLogMsg = String.format(Locale.US, "Binary submission not timed out yet after %d attempts (id=%d)",
                        transportItem.getStateCount(), transportItem.getId());
                Log.warn(timeoutLogMsg);
            }
            return false;
        }
    }

    /**
     * Returns the current time when a status check may go ahead, or -1 when it must wait. A
     * different entity from the last one checked goes ahead at once; the same entity must be at
     * least STATUS_CHECK_DELAY_MS past the last check. Example: entity 42 checked 4000 ms ago
     * gives an age of 4000, below 10000, so -1; checked 12000 ms ago, it returns now.
     */
    private long okToPerformStatusCheck(long entityId) {

        long now = System.currentTimeMillis();
        long checkAt = now;
        if (entityId == lastStatusCheckEntityId) {
            Log.debug("Last status check entity ID is the same {} - enforcing age", entityId);
            // -1 here only marks that the age test below must decide.
            checkAt = -1;
        }

        if (checkAt == -1) {
            // Check the last status check request's age
            long lastCheckAge;
            // No recorded check (the extras held no value) counts as old enough.
            if (lastStatusCheckAt == -1) {
                lastCheckAge = STATUS_CHECK_DELAY_MS;
            } else {
                lastCheckAge = now - lastStatusCheckAt;

                // If the time difference is in the past, take a pass
                if (lastCheckAge < 0) {
                    lastCheckAge = STATUS_CHECK_DELAY_MS;
                }
            }

            if (lastCheckAge >= STATUS_CHECK_DELAY_MS) {
                checkAt = now;
            } else {
                Log.debug("Waiting for last status check age to reach {}", STATUS_CHECK_DELAY_MS);
                checkAt = -1;
            }
        }

        return checkAt;
    }

    /**
     * Constructor for the default "job" scheme; it also sets ignoreInvalidInputErrors, which the
     * other constructor leaves as the base class has it.
     */
    public TransportJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
        ignoreInvalidInputErrors = true;
    }

    /**
     * Lets the caller pick the scheme tag, for example "thread", which changes how
     * already-attempted items are handled in run.
     */
    public TransportJobWork(String jobSchemeTag, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
        this.jobSchemeTag = jobSchemeTag;
    }

    @Override
    public long run(Context context, BaseJob baseJob) {
        // The static lock keeps two instances from working the queue at the same time; the wake
        // lock keeps the device awake while blocked on replies and is released in the finally
        // block even when an exception escapes.
        synchronized (workSyncObj) {
            WakeLocks.acquireTransportThreadWakeLock(context);
            try {
                Log.debug("Start {} - {}", TAG, jobSchemeTag);
                // Reset each run; 0 stays the result when the queue empties normally.
                nextSchedule = 0;
                // -1 when the extras hold no value, which okToPerformStatusCheck treats as no
                // earlier check.
                lastStatusCheckAt = extras.getLong(LAST_STATUS_CHECK_AT, -1);
                lastStatusCheckEntityId = extras.getLong(LAST_STATUS_CHECK_ENTITY_ID, -1);
                TransportItem transportItem;
                try {
                    while (true) {
                        // Re-checked before every item; a false result ends the loop with the
                        // current nextSchedule.
                        if (okToDoJobWork(true)) {
                            Log.debug("Checking for work");

                            // Check for a transport item to submit
                            transportItem = dataAccess.getNextTransport(context, nextTransportStates, 0);
                            if (transportItem != null) {
                                Log.debug("Found - id:{} name:{} state:{} count:{}", transportItem.getId(), transportItem.getName(), transportItem.getState(), transportItem.getStateCount());

                                // A nonzero state count means the item has been attempted before;
                                // the thread scheme stops the whole run here, leaving it and any
                                // later items to the job scheme.
                                if (jobSchemeTag.equals("thread") && transportItem.getStateCount() > 0) {
                                    Log.debug("State count > 0 and this is the {} - deferring to {}", "thread", "job");
                                    break;
                                }

                                // Set the state flag before the transport request
                                state = StateEnum.SENDING;
                                // Each call gets this object as its callback, which is how the
                                // reply sets state and wakes the wait below.
                                if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_FORM) {
                                    cabApiClient.submitFormData(transportItem, TAG, this);
                                } else if (transportItem.isBinaryUrlDataType()) {

                                    // There's a request for binaries - get the URLs
                                    cabApiClient.getBinaryUrls(transportItem, TAG, this);
                                } else if (transportItem.isBinaryDataType()) {

                                    // Is the send URL expired?
                                    if (transportItem.isSendUrlExpired()) {

                                        // There's no point in even trying to upload - refresh the URL
                                        CustomDateTimeFormatter formatter = CustomDateTimeFormatter.getIsoDateTimeFormatter();
                                        Log.debug("Binary URL expired - id: {} entity Id: {} URL expires: {} URL: {}", transportItem.getId(),
                                                transportItem.getEntityId(), formatter.print(transportItem.getSendUrlExpiration()), transportItem.getSendUrl());
                                        // Refreshes the URL instead of uploading; continue skips
                                        // the wait because no request was sent.
                                        dataAccess.refreshTransportBinUrls(transportItem);
                                        continue;
                                    } else {

                                        // URL can be used - upload
                                        cabApiClient.submitBinaryData(transportItem, TAG, this);
                                    }
                                } else if (transportItem.isTimekeepingDataType()) {
                                    cabApiClient.submitTimekeepingData(transportItem, TAG, this);
                                } else if (transportItem.isCrewTimekeepingDataType()) {
                                    cabApiClient.submitCrewTimekeepingData(transportItem, tag, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE) {
                                    cabApiClient.submitMessageData(transportItem, TAG, this);
                                } else if (transportItem.isMessageUpdateDataType()) {
                                    cabApiClient.submitMessageUpdateData(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG_URL) {
                                    cabApiClient.getDebugUrl(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG) {

                                    // Is the send URL expired?
                                    if (transportItem.isSendUrlExpired()) {

                                        // There's no point in even trying to upload - refresh the URL
                                        CustomDateTimeFormatter formatter = CustomDateTimeFormatter.getIsoDateTimeFormatter();
                                        Log.debug("Debug URL expired - id: {} debug req id: {} file name {} URL expires: {} URL: {}", transportItem.getId(),
                                                transportItem.getEntityId(), transportItem.getFileName(), formatter.print(transportItem.getSendUrlExpiration()), transportItem.getSendUrl());
                                        // Same as the binary case: refresh the debug URL and skip
                                        // the wait, since nothing was sent.
                                        dataAccess.refreshTransportDebugUrl(transportItem);
                                        continue;
                                    } else {

                                        // URL can be used - upload
                                        cabApiClient.submitDebugData(transportItem, TAG, this);
                                    }
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_LOCATION) {
                                    cabApiClient.submitLocationData(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_EVENT) {
                                    cabApiClient.submitEventData(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_UPDATE) {
                                    cabApiClient.submitOrderUpdateData(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS) {
                                    cabApiClient.submitOrderStatusData(transportItem, TAG, this);
                                } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM) {
                                    cabApiClient.submitOrderStatusFormData(transportItem, TAG, this);
                                } else {
                                    // Caught below, where it ends the run with nextSchedule -1.
                                    throw new IllegalArgumentException("Unknown transport item data type");
                                }

                                // Wait only while still SENDING. If the response already changed
                                // state during the call, its notify came before wait() and would
                                // be missed.
                                // Wait to be notified
                                waitWhileSending();

                                // On error, a binary item past its submission time is marked done
                                // and the loop goes on to the next item; any other error stops the
                                // run.
                                if (state == StateEnum.ERROR) {
                                    if (transportItem.isBinaryDataType() && checkForBinarySubmissionTimeout(context, transportItem)) {
                                        continue;       // Do the next item instead
                                    }
                                    break;
                                }
                            } else {
                                // Look for a status check
                                transportItem = dataAccess.getNextTransport(context, nextTransportStatusCheckStates,  0);
                                if (transportItem != null) {

                                    Log.debug("Found status check - id: {} name: {} count:{}", transportItem.getId(), transportItem.getName(), transportItem.getStateCount());

                                    // Has it timed out?
                                    if (transportItem.isStatusCheckTimedOut(STATUS_CHECK_DURATION_MS)) {

                                        final String timeoutLogMsg = String.format(Locale.US, "Status check timeout after %d attempts (id=%d)",
                                                transportItem.getStateCount(), transportItem.getId());
                                        Log.error(timeoutLogMsg);
                                        // The status becomes "Failed" with the log text as detail,
                                        // and the loop moves on without a server request.
                                        dataAccess.updateTransportStatus(context, transportItem, "Failed", timeoutLogMsg, null);
                                        Analytics.INSTANCE.submissionStatusCheckTimeout();
                                        continue;
                                    } else {

                                        // Is it ok to do a status check now?
                                        long statusCheckAt = okToPerformStatusCheck(transportItem.getEntityId());
                                        if (statusCheckAt != -1) {

                                            // Recorded before the request, so a later pass on the
                                            // same entity is held back, and so the values are
                                            // saved to the extras even if the request fails.
                                            lastStatusCheckAt = statusCheckAt;
                                            lastStatusCheckEntityId = transportItem.getEntityId();
                                            state = StateEnum.SENDING;
                                            cabApiClient.getItemStatus(transportItem, TAG, this);

                                            // Same missed-notify guard as for submissions.
                                            // Wait to be notified
                                            waitWhileSending();
                                        } else {

                                            // Schedule another check
                                            nextSchedule = STATUS_CHECK_DELAY_MS;
                                            // The run returns the full STATUS_CHECK_DELAY_MS even
                                            // when less of it remains.
                                            break;
                                        }
                                    }
                                } else {
                                    // No transports to process at this time - bail out
                                    break;
                                }

                                if (state == StateEnum.ERROR) {
                                    // This transport item cannot be processed - break to avoid an infinite loop
                                    break;
                                }
                            }
                        } else {
                            // No work at this time or some other error - allow next schedule to be set
                            break;                  // Not ok to work
                        }
                    } // while (true)
                } catch (IllegalArgumentException | InterruptedException e) {
                    // IllegalArgumentException comes from an unknown data type and
                    // InterruptedException from the wait; either makes the run report failure.
                    Log.error("Exception in run()", e);
                    nextSchedule = -1;              // Indicates failure
                }

                // If the job has been cancelled, clear the next schedule
                if (baseJob != null && baseJob.isCancelled()) {
                    Log.debug("Job is cancelled");
                    // A cancelled job returns 0 whatever happened earlier, and requests tagged
                    // with TAG are removed from the Volley queue; a null baseJob skips this test.
                    nextSchedule = 0;

                    TransportManager.getInstance().cancelRequest(TAG);
                } else if (state == StateEnum.ERROR) {
                    // Failure is reported only when there is no login error; with a login error
                    // nextSchedule keeps its earlier value.
                    Log.debug("Job has failed");
                    // If there's a login error, allow the next schedule to be set which results in delayed retry
                    if (dataAccess.getLoginError() == null) {
                        nextSchedule = -1;              // Indicates failure
                    }
                }

                Log.debug("Finished {} - {} - next schedule: {}", TAG, jobSchemeTag, nextSchedule);

                // Saved on every run, failed and cancelled ones included, so the status check
                // delay spans runs.
                extras.putLong(LAST_STATUS_CHECK_AT, lastStatusCheckAt);
                extras.putLong(LAST_STATUS_CHECK_ENTITY_ID, lastStatusCheckEntityId);
                saveExtras();

                return nextSchedule;
            } finally {

                WakeLocks.releaseTransportThreadWakeLock(context);
            }
        }
    }
}
