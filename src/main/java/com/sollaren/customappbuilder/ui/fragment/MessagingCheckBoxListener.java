package com.sollaren.customappbuilder.ui.fragment;

/**
 * Told by the messages list adapter whenever the set of checked messages changes.
 */
public interface MessagingCheckBoxListener
{
    void onCheckStateChange();
}
