package com.sollaren.customappbuilder.location;

import android.content.Intent;

public interface ILocationUpdateHandler {
    void init();

    void processLocationUpdate(Intent intent);

    void processMonitorTick();

    void activityUpdate(ActivityUpdate activityUpdate);
}
