package com.sollaren.customappbuilder.ui.view;

import android.app.Dialog;

/**
 * Lets a form field report the dialog it opened and its editing state, so the form can dismiss
 * the dialog when it stops and restore the state when it is recreated.
 */
public interface StateChangeListener {
    void onStateChange(Object state);

    void onDialogStateChange(Dialog dialog);
}
