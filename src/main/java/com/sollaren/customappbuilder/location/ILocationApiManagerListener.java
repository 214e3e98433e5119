package com.sollaren.customappbuilder.location;

public interface ILocationApiManagerListener {
    void onApiConnected();

    void onLocationDisabled();
}
