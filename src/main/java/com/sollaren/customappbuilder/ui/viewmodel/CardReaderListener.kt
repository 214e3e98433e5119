/*
 * Callback contract for reporting card reader activity to a listener: numeric events, terminal
 * errors that may be null, flagged updates, display and input prompts, status and message text,
 * low battery and update progress.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.stripe.stripeterminal.external.models.TerminalException

interface CardReaderListener
{
    fun onReportReaderEvent(event: Int)
    fun onReportError(exception: TerminalException?)
    fun onReportReaderUpdate(update: String, value: Boolean)
    fun onReportReaderDisplayMessage(message: String)
    fun onReportReaderInput(input: String)
    fun onReportReaderStatus(status: String)
    fun onReportReaderMessage(message: String)
    fun onReportLowBatteryWarning()
    fun onReportReaderSoftwareUpdateProgress(progress: Float)
}
