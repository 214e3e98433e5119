/*
 * Holds one detected activity: its timestamp, an activity type code from DetectedActivity, a
 * confidence and the method that produced it. isMoving sorts type codes into motion and
 * non-motion, and its overload can also force "not moving" when a given speed is at or below a
 * fixed threshold. typeToString turns a type code into the label used by getName and toString.
 * isInitialMovementDetect marks an accelerometer-sourced update with zero confidence, which the
 * handler treats as a special case.
 */
package com.sollaren.customappbuilder.location;

import java.util.Locale;

import com.google.android.gms.location.DetectedActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates an activity event
 */
public class ActivityUpdate {
    private static final Logger Log = LoggerFactory.getLogger(ActivityUpdate.class);
    public static final int METHOD_ACTIVITY_RECOGNITION_API = 1;
    public static final int METHOD_ACCELEROMETER = 2;
    /**
     * Intent extra key that carries the producing method; the handler reads it and falls back to
     * METHOD_ACTIVITY_RECOGNITION_API when it is absent.
     */
    public static final String ACTIVITY_METHOD = "com.sollaren.customappbuilder.location.ACTIVITY_METHOD";

    private long timestamp;
    private int type;
    private int confidence;
    private int method;
    /**
     * Speeds at or below this value count as stopped when the caller passes force.
     */
    private static final double MOVEMENT_SPEED_THRESHOLD = 1.5;

    /**
     * Defaults to the current wall-clock time, STILL at full confidence, and method 0, which
     * matches neither METHOD constant.
     */
    public ActivityUpdate() {
        timestamp = System.currentTimeMillis();
        type = DetectedActivity.STILL;
        confidence = 100;
        method = 0;
    }

    /**
     * Wrapper for type activities
     * @return Whether the activity type represents motion
     */
    public boolean isMoving() {
        // STILL, TILTING, UNKNOWN and any code not listed here all give false.
        return this.type == DetectedActivity.ON_BICYCLE ||
                this.type == DetectedActivity.ON_FOOT ||
                this.type == DetectedActivity.IN_VEHICLE ||
                this.type == DetectedActivity.RUNNING ||
                this.type == DetectedActivity.WALKING;
    }

    /**
     * Attempts to correct for excessive drift by drawing a line in the sand
     * @param speed The "current" speed
     * @param force Whether to set false if below a certain speed
     * @return true if the activity indicates movement and is above a given speed
     */
    public boolean isMoving(double speed, boolean force) {
        boolean isMoving = isMoving();

        // The bound is inclusive: WALKING with speed 1.5 and force true gives false, while speed
        // 1.6 keeps it true. With force false the speed is ignored.
        if (force && speed <= MOVEMENT_SPEED_THRESHOLD) {
            Log.debug("Activity speed {} < {} - forcing not moving", speed, MOVEMENT_SPEED_THRESHOLD);
            isMoving = false;
        }

        return isMoving;
    }

    public ActivityUpdate(long timestamp, int type, int confidence, int method) {
        this.timestamp = timestamp;
        this.type = type;
        this.confidence = confidence;
        this.method = method;
    }

    /**
     * Wrapper to return string names
     * @param type The detected type
     * @return The string name
     */
    public static String typeToString(int type) {
        // Codes with no case of their own fall to the default and read "Unknown", the same as
        // DetectedActivity.UNKNOWN.
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "Vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "Bicycle";
            case DetectedActivity.ON_FOOT:
                return "Foot";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.UNKNOWN:
                return "Unknown";
            case DetectedActivity.TILTING:
                return "Tilting";
            case DetectedActivity.WALKING:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Running";
            default:
                return "Unknown";
        }
    }

    public int getConfidence() {
        return confidence;
    }

    public int getMethod() {
        return method;
    }

    public String getName() {
        return typeToString(type);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public boolean isInitialMovementDetect() {
        // The handler forwards an update that matches this marker without applying its confidence
        // threshold.
        return (this.method == METHOD_ACCELEROMETER) && (this.confidence == 0);
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Locale.US keeps the numbers in ASCII digits whatever the device locale.
        return String.format(Locale.US, "Time: %d Name: %s Confidence: %d Method: %d", timestamp, getName(), confidence, method);
    }
}
