/*
 * Formats Android Location values for logs, with latitude and longitude passed through
 * sanitizeLatLong so that, outside internal builds, the coordinates show as the mask text while
 * the other fields stay readable. toString builds one bracketed line with a StringBuilder, calls
 * sanitizeLatLong once per coordinate, and adds each optional field only when the Location reports
 * that it has it.
 */
package com.sollaren.customappbuilder.utilities

import android.location.Location

import com.sollaren.customappbuilder.models.LocationData

/**
 * Replaces latitude and longitude values with the masked value
 * to prevent user location from being recorded in logs.
 *
 * DO NOT USE SANITIZED LOCATION
 * FOR PERSISTING TO DISK
 */
class SanitizedLocationUtility {
    companion object {

        /**
         * Returns the value as text on internal builds, otherwise [LocationData.LOCATION_MASK_TEXT].
         */
        @JvmStatic
        fun sanitizeLatLong(latLongDouble: Double): String =
                if (BuildConfigUtils.isCabInternal()) {
                    // Double.toString keeps full precision with no rounding, so 37.422 becomes
                    // "37.422".
                    latLongDouble.toString()
                } else {
                    LocationData.LOCATION_MASK_TEXT
                }

        // Same layout as Location.toString(), with latitude and longitude sanitized.
        @JvmStatic
        fun toString(location: Location) = StringBuilder()
                .apply {
                    // A GPS fix with accuracy 4.6 and no other optional fields gives "Location[gps
                    // M,M hAcc=5 vAcc=??? sAcc=??? bAcc=???]", where M is the mask text.
                    append("Location[")
                    append(location.provider)
                    append(
                            String.format(
                                    " %s,%s",
                                    sanitizeLatLong(location.getLatitude()),
                                    sanitizeLatLong(location.getLongitude())
                            )
                    )
                    // The hAcc, vAcc, sAcc and bAcc entries always appear, with "???" when the
                    // value is absent, and %.0f rounds to whole units, so 4.6 prints as 5.
                    if (location.hasAccuracy()) {
                        append(String.format(" hAcc=%.0f", location.getAccuracy()))
                    } else {
                        append(" hAcc=???")
                    }
                    // The timestamp itself is never printed, and only a time of exactly zero is
                    // flagged.
                    if (location.getTime() == 0L) {
                        append(" t=?!?")
                    }
                    // Altitude, speed and bearing are printed unrounded, and each is left out
                    // entirely when the Location lacks it.
                    if (location.hasAltitude()) {
                        append(" alt=").append(location.getAltitude())
                    }
                    if (location.hasSpeed()) {
                        append(" vel=").append(location.getSpeed())
                    }
                    if (location.hasBearing()) {
                        append(" bear=").append(location.getBearing())
                    }
                    if (location.hasVerticalAccuracy()) {
                        append(
                                String.format(
                                        " vAcc=%.0f",
                                        location.getVerticalAccuracyMeters()
                                )
                        )
                    } else {
                        append(" vAcc=???")
                    }
                    if (location.hasSpeedAccuracy()) {
                        append(
                                String.format(
                                        " sAcc=%.0f",
                                        location.getSpeedAccuracyMetersPerSecond()
                                )
                        )
                    } else {
                        append(" sAcc=???")
                    }
                    if (location.hasBearingAccuracy()) {
                        append(
                                String.format(
                                        " bAcc=%.0f",
                                        location.getBearingAccuracyDegrees()
                                )
                        )
                    } else {
                        append(" bAcc=???")
                    }
                    // "mock" is appended directly after the bAcc entry.
                    if (location.isFromMockProvider) {
                        append("mock")
                    }
                    // The extras Bundle is printed through its own toString, inside braces.
                    if (location.getExtras() != null) {
                        append(" {").append(location.getExtras()).append('}')
                    }
                    append(']')
                }
                .toString()
    }
}
