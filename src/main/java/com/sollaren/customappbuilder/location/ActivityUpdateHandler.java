/*
 * Turns activity-recognition intents into ActivityUpdate objects, filters them, and passes the
 * accepted ones to a listener. processActivityUpdate takes the most probable activity and the
 * method extra from the intent, and setActivity decides whether the update is forwarded.
 * lastMovingActivityType is shared across updates: motion reported by the recognition API updates
 * it, and updates from any other method take on that remembered type. lastActivityUpdateAt holds
 * the elapsedRealtime of the last forwarded update, with 0 meaning none. processMonitorTick reads
 * it and reports STILL once it is more than five minutes old.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for processing activity deliveries
 */
public class ActivityUpdateHandler implements IActivityUpdateHandler {
    private static final Logger Log = LoggerFactory.getLogger(ActivityUpdateHandler.class);
    public static final int ACTIVITY_INTERVAL = 20000;
    /**
     * Percent confidence needed by any update that is not an initial movement detect.
     */
    private static final int ACTIVITY_CONFIDENCE_THRESHOLD = 50;
    /**
     * In milliseconds, compared against differences of SystemClock.elapsedRealtime.
     */
    private static final long ACTIVITY_UPDATE_TIMEOUT = 300000;  // 5 minutes
    /**
     * 0 means nothing has been forwarded since construction or since the last timeout, so ticks do
     * nothing.
     */
    private long lastActivityUpdateAt;
    private int lastMovingActivityType;
    private Context context;
    private IActivityUpdateListener activityUpdateListener;

    private final CustomDateTimeFormatter dtf = CustomDateTimeFormatter.forPattern("MM/dd/yyyy HH:mm:ss");

    ActivityUpdateHandler(IActivityUpdateListener activityUpdateListener, Context context) {
        this.lastActivityUpdateAt = 0;
        // Until the recognition API reports motion, updates from other methods are labeled
        // ON_FOOT.
        this.lastMovingActivityType = DetectedActivity.ON_FOOT;
        this.activityUpdateListener = null;
        this.activityUpdateListener = activityUpdateListener;
        this.context = context;
    }

    /**
     * Filters an update and forwards accepted ones to the listener
     * @param activityUpdate The rcvd. update
     */
    private void setActivity(ActivityUpdate activityUpdate) {
        // Only moving recognition-API types are remembered, so the remembered type is always a
        // motion type. Because of that, a substituted update can never be rejected as TILTING or
        // UNKNOWN below.
        if (activityUpdate.getMethod() == ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API) {
            if (activityUpdate.isMoving()) {
                this.lastMovingActivityType = activityUpdate.getType();
            }
        } else {
            // Use the remembered activity
            activityUpdate.setType(this.lastMovingActivityType);
        }

        Log.debug(
                "A: {} {}% {}",
                activityUpdate.getName(),
                activityUpdate.getConfidence(),
                activityUpdate.getMethod()
        );

        // Eliminate obvious junk events
        if (activityUpdate.getType() == DetectedActivity.TILTING || activityUpdate.getType() == DetectedActivity.UNKNOWN)
        {
            Log.error("Rejecting activity: {}", activityUpdate.getName());
        } else if (activityUpdate.isInitialMovementDetect()) {
            // Accelerometer updates with confidence 0 skip the threshold and carry the remembered
            // motion type.
            activityUpdateListener.activityUpdate(activityUpdate);
            // elapsedRealtime is used so that wall-clock changes do not affect the timeout age.
            this.lastActivityUpdateAt = SystemClock.elapsedRealtime();
        } else if (activityUpdate.getConfidence() >= ACTIVITY_CONFIDENCE_THRESHOLD) {
            // A confident non-motion update, such as STILL at 90%, is dropped without refreshing
            // the timestamp. That lets the timestamp age until the tick reports STILL.
            if (activityUpdate.isMoving()) {
                activityUpdateListener.activityUpdate(activityUpdate);
                this.lastActivityUpdateAt = SystemClock.elapsedRealtime();
            }
        } else {
            Log.error("Rejecting activity update - confidence {} < {}",
                activityUpdate.getConfidence(),
                ACTIVITY_CONFIDENCE_THRESHOLD
            );
        }
    }

    /**
     * Comes from system intent
     * @param intent The passed event intent
     */
    @Override
    public void processActivityUpdate(Intent intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Log.error("Empty activity intent detected");
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity activity = result.getMostProbableActivity();

        // A missing extra means the update came from the recognition API.
        int activityMethod = intent.getIntExtra(
            ActivityUpdate.ACTIVITY_METHOD,
            ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API
        );

        // The update keeps the result's own time rather than the time the intent was received.
        this.setActivity(new ActivityUpdate(
                result.getTime(),
                activity.getType(),
                activity.getConfidence(),
                activityMethod
            )
        );
    }

    /**
     * Period timeout despatches a notification
     */
    @Override
    public void processMonitorTick() {
        // For example, with the last update at 1,000,000 and a tick at 1,300,001, the age is
        // 300,001, which is over the limit. An age of exactly 300,000 does not trigger.
        long now = android.os.SystemClock.elapsedRealtime();

        if (this.lastActivityUpdateAt > 0) {
            long age = now - this.lastActivityUpdateAt;

            if (age > ACTIVITY_UPDATE_TIMEOUT) {
                Log.error("Activity update timeout - age {} > {}", age, ACTIVITY_UPDATE_TIMEOUT);

                // Reinitialize and report the device as still
                init();

                // The synthetic STILL goes straight to the listener, because setActivity would
                // drop a STILL update.
                activityUpdateListener.activityUpdate(
                    new ActivityUpdate(System.currentTimeMillis(),
                    DetectedActivity.STILL,
                    100,
                    0)
                );

                // Resetting to 0 makes the timeout fire once, until another update is forwarded.
                this.lastActivityUpdateAt = 0;
            }
        }
    }

    /**
     * No-op
     */
    @Override
    public void init() {

    }

}
