package com.sollaren.customappbuilder.ui.activity;

/**
 * A screen that can tell whether its work could be saved if the app had to leave it.
 */
public interface ISaveWork {
    boolean canSaveWork();
}
