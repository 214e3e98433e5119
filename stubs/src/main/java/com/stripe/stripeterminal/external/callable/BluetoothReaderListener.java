/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalException;

/** Events of a connected Bluetooth reader; every method is optional. */
public interface BluetoothReaderListener {
    /** e is null when the update was installed. */
    default void onFinishInstallingUpdate(ReaderSoftwareUpdate update, TerminalException e) {
    }

    /** installAvailableUpdate() installs it. */
    default void onReportAvailableUpdate(ReaderSoftwareUpdate update) {
    }

    default void onReportLowBatteryWarning() {
    }

    default void onReportReaderEvent(ReaderEvent event) {
    }

    /** From 0 to 1. */
    default void onReportReaderSoftwareUpdateProgress(float progress) {
    }

    default void onRequestReaderDisplayMessage(ReaderDisplayMessage message) {
    }

    default void onRequestReaderInput(ReaderInputOptions options) {
    }

    /** cancelable stops the install. */
    default void onStartInstallingUpdate(ReaderSoftwareUpdate update, Cancelable cancelable) {
    }
}
