package com.sollaren.customappbuilder.location;

public interface ISensorMotionListener {
    void onMotion(int confidence);
}
