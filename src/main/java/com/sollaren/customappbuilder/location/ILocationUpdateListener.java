package com.sollaren.customappbuilder.location;

import android.location.Location;

/**
 * What the location update handler needs from the tracking thread: the location sources, and
 * where to hand a fix or a failed ping.
 */
public interface ILocationUpdateListener {
    void onLocationUpdate(Location location, double speedMph, boolean hasAccelerometerLessThanThreshold,
                          int locationThreadAccuracyReduction, ActivityUpdate activityUpdate);

    void onLocationTimeout();

    void enableLocationUpdates(boolean primary);

    void disableLocationUpdates();

    Location getLastKnownLocation(long maxAgeMs);

    String getLocationModeSettings();

    boolean hasMotionDetectCapability();

    boolean isGpsLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationEnabled();

    boolean isNetworkLocationPermissionGranted();
}
