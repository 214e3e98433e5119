package com.sollaren.customappbuilder.location;

import android.content.Intent;

public interface IActivityUpdateHandler {
    void init();

    void processActivityUpdate(Intent intent);

    void processMonitorTick();
}
