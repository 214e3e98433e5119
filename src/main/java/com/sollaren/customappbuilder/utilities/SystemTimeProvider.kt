/*
 * Reports the current time in UTC milliseconds, along with whether the device's automatic time and
 * automatic time-zone settings are on, and reads both settings from Settings.Global on every call.
 * After setCurrentTimeMillis is called with any value other than -1, that value replaces the
 * system clock in later results.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.provider.Settings

class SystemTimeProvider(val context: Context) {
    /**
     * A value of -1 means no override is set, so setting it back to -1 returns to the system
     * clock.
     */
    private var millis: Long = -1L

    data class TimeResult(
            val timeUtc: Long,
            val isValid: Boolean,
            val autoTimeEnabled: Boolean,
            val autoTimeZoneEnabled: Boolean
    )

    private fun getAutoTimeEnabled() = Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.AUTO_TIME, 0) == 1

    private fun getAutoTimeZoneEnabled() = Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1

    fun getSystemTime(): TimeResult {
        val isAutoTimeEnabled = getAutoTimeEnabled()
        val isAutoTimeZoneEnabled = getAutoTimeZoneEnabled()
        // The time counts as valid only when both settings are on, so auto time on with auto zone
        // off gives isValid false.
        val isTimeValid: Boolean = isAutoTimeEnabled && isAutoTimeZoneEnabled
        return TimeResult(getCurrentTimeMillis(),
                isTimeValid,
                isAutoTimeEnabled,
                isAutoTimeZoneEnabled)
    }

    private fun getCurrentTimeMillis(): Long = if (millis == -1L) System.currentTimeMillis() else millis

    fun setCurrentTimeMillis(currentTimeMillis: Long) {
        millis = currentTimeMillis
    }
}
