package com.sollaren.customappbuilder.location;

public interface IActivityUpdateListener {
    void activityUpdate(ActivityUpdate activityUpdate);
}
