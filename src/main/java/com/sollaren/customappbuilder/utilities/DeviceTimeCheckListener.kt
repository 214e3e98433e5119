/*
 * Handles the reply to a server time request and compares the server's UTC time with the device
 * clock. The device time and the difference are written into the two LongRef holders passed in, so
 * the code that created this listener can read them after the callback. A null, mistyped or failed
 * response reports true to the optional listener, and a clock within one minute of the server
 * reports false. A larger skew shows a dialog instead, and the listener is not called on that
 * path.
 */
package com.sollaren.customappbuilder.utilities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.customappbuilder.models.UtcTimeResponse
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.att.workforcemanager.sec.R

import kotlin.jvm.internal.Ref

class DeviceTimeCheckListener(
    private val currentMs: Ref.LongRef,
    private val diffMs: Ref.LongRef,
    private val activity: FragmentActivity,
    private val fragment: Fragment?,
    private val listener: DeviceTimeManager.Listener?
) : RequestListener {
    override fun onRequestProgress(progress: String?) {
    }

    override fun onRequestSuccess(response: Any?) {
        if (response == null || response !is UtcTimeResponse) {
            DeviceTimeManager.Log.error("checkDeviceTime(): Did not get proper time check response")
            listener?.onTimeCheckFinished(true)
            return
        }

        val serverMs = response.utcDateAndTime.millis
        currentMs.element = System.currentTimeMillis()

        // The difference is positive when the device is behind the server. For example, server
        // 1,000,000 and device 930,000 give 70,000, which is over the 60,000 ms limit.
        diffMs.element = (serverMs - currentMs.element)

        val badDeviceTime = Math.abs(diffMs.element) > 60000L

        DeviceTimeManager.Log.debug(
            "checkDeviceTime(): serverMs={}, currentMs={}, diffMs={}, badDeviceTime={}",
            serverMs, currentMs.element, diffMs.element, badDeviceTime
        )

        if (badDeviceTime) {
            val result = DeviceTimeManager.alertDialogWrapper.showDialog(
                600,
                "com.sollaren.customappbuilder.DeviceTimeManager",
                R.string.bad_device_time,
                activity,
                fragment
            )

            DeviceTimeManager.Log.debug("checkDeviceTime(): Dialog show result: {}", result.name)
        } else {
            listener?.onTimeCheckFinished(false)
        }
    }

    override fun onRequestError(error: TransportError?) {
        listener?.onTimeCheckFinished(true)
    }

}
