package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationSendHandler {
    void send(Location location, double speedMph, boolean hasAccelerometerLessThanThreshold,
              int locationThreadAccuracyReduction, ActivityUpdate activityUpdate);
}
