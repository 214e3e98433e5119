package com.sollaren.customappbuilder.location;

import android.location.Location;

/**
 * Location, activity-recognition and motion sources, plus the tick alarms that drive tracking.
 */
public interface ILocationApiManager {
    void connect();

    void disconnect();

    void pause();

    void resume();

    void enableLocationUpdates(boolean primary);

    void disableLocationUpdates();

    boolean forcePingRateChange();

    Location getLastKnownLocation(long maxLocAgeMs);

    String getLocationModeSettings();

    boolean hasMotionDetectCapability();

    boolean isGpsLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationEnabled();

    boolean isNetworkLocationPermissionGranted();

    void processMonitorTick();

    void startMonitorTickAlarm();

    void startScheduleTickAlarm();
}
