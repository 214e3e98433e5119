/*
 * Singleton that, once handed a LocationManager, requests timed updates from the GPS and network
 * providers and answers last-known-location queries that pass freshness and nonzero checks. init
 * must run first; the enable, disable and lookup methods log and return while locationManager is
 * null. A local broadcast receiver stops updates while fast tracking is active and restarts them
 * afterwards only if an external caller had asked for them. The listeners only log, so callers
 * read positions back through getLastKnownLocation or its model wrappers.
 */
package com.sollaren.customappbuilder.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.models.Position
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility
import com.sollaren.customappbuilder.utilities.Utilities

import org.slf4j.LoggerFactory

object LocationMgr {
    private val Log = LoggerFactory.getLogger(LocationMgr::class.java)

    const val LOCATION_UPDATE_RATE_MS = 50000L // Location update rate in millis - 50 seconds
    /**
     * This is larger than the 50 s update rate, so a fix delivered one update period ago still
     * passes the age check.
     */
    const val DEFAULT_MAX_LOCATION_AGE_MS = 70000L // Max location age allowed to be returned by getLastKnownLocation - 70 seconds

    private var locationManager: LocationManager? = null

    private var trackingStatusBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Set only by the tracking-status receiver; while true, enableLocationUpdates refuses to
     * start.
     */
    private var fastTrackingActive = false

    /**
     * Changed only inside the synchronized enable and disable methods; the getter is exposed to
     * Java as isLocationUpdatesEnabled.
     */
    var locationUpdatesEnabled = false
        @JvmName("isLocationUpdatesEnabled") get
        private set

    /**
     * Holds the latest external request: true after an external enable, false after an external
     * disable. The receiver's internal calls pass false and leave it untouched, so it decides
     * whether updates resume once fast tracking ends.
     */
    private var enabledByExternalCaller = false

    /**
     * Received fixes are logged but not stored; they reach callers only through the provider's
     * cached last known location.
     */
    val locationListenerGps = object: LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    val locationListenerNetwork = object: LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun init(context: Context, locationManager: LocationManager) {
        Log.debug("initialize(): Enter")
        this.locationManager = locationManager

        // Runs after locationManager is assigned so the null guard passes; it clears
        // enabledByExternalCaller and, if updates were on, marks them off and removes both
        // listeners.
        disableLocationUpdates(true)
        // Calling init again replaces the earlier receiver instead of adding a second one.
        registerTrackingStatusBroadcastReceiver(context)
    }

    @Synchronized
    fun enableLocationUpdates(context: Context, isExternalCall: Boolean) {
        Log.debug("enableLocationUpdates(): Enter")

        if (locationManager == null) {
            Log.error("enableLocationUpdates(): Must call initialize first")
            return
        }

        // The request is recorded before the fast-tracking check, so an enable refused during fast
        // tracking is still carried out when the broadcast later reports fast tracking ended.
        if (isExternalCall)
            enabledByExternalCaller = true

        if (LocationMgr.fastTrackingActive) {
            Log.error("enableLocationUpdates(): Fast tracking is active")
            return
        }

        // A repeated enable is a no-op, so listeners are never registered twice.
        if (LocationMgr.locationUpdatesEnabled) {
            Log.error("enableLocationUpdates(): Already enabled")
            return
        }

        val gpsLocationProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkLocationProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!gpsLocationProviderEnabled && !networkLocationProviderEnabled) {
            Log.error("enableLocationUpdates(): All location providers disabled")
            return
        }

        val gpsLocationProviderPermissionGranted = PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val networkLocationProviderPermissionGranted = PermissionManager.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

        // A provider counts only when it is both enabled and permitted. For example, GPS enabled
        // without fine permission plus network disabled returns here with updates still off.
        if (!(gpsLocationProviderEnabled && gpsLocationProviderPermissionGranted) &&
                !(networkLocationProviderEnabled && networkLocationProviderPermissionGranted)) {
            Log.error("enableLocationUpdates(): No enabled location provider has permission granted")
            return
        }

        // From here at least one provider qualifies, so at least one listener gets registered
        // below.
        LocationMgr.locationUpdatesEnabled = true

        // Only access location provider if it's enabled and permission granted
        if (gpsLocationProviderEnabled && gpsLocationProviderPermissionGranted) {
            // A minimum distance of 0 means updates are limited only by the 50 s interval.
            locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LocationMgr.LOCATION_UPDATE_RATE_MS,
                    0.toFloat(),
                    locationListenerGps)
        } else {
            if (!gpsLocationProviderEnabled)
                Log.error("enableLocationUpdates(): GPS location provider disabled")
            if (!gpsLocationProviderPermissionGranted)
                Log.error("enableLocationUpdates(): GPS location provider permissions denied")
        }

        if (networkLocationProviderEnabled && networkLocationProviderPermissionGranted) {
            locationManager!!.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LocationMgr.LOCATION_UPDATE_RATE_MS,
                    0.toFloat(),
                    locationListenerNetwork)
        } else {
            if (!networkLocationProviderEnabled)
                Log.error("enableLocationUpdates(): Network location provider disabled")
            if (!networkLocationProviderPermissionGranted)
                Log.error("enableLocationUpdates(): Network location provider permissions denied")
        }
    }

    @Synchronized
    fun disableLocationUpdates(isExternalCall: Boolean) {
        Log.debug("disableLocationUpdates(): Enter")

        if (locationManager == null) {
            Log.error("disableLocationUpdates(): Must call initialize first")
            return
        }

        // Clearing the external flag stops the receiver from re-enabling updates when fast
        // tracking ends.
        if (isExternalCall)
            enabledByExternalCaller = false

        if (!LocationMgr.locationUpdatesEnabled) {
            Log.error("disableLocationUpdates(): Not enabled")
            return
        }

        LocationMgr.locationUpdatesEnabled = false

        // Both listeners are removed whichever of them was actually registered.
        locationManager!!.removeUpdates(locationListenerGps)
        locationManager!!.removeUpdates(locationListenerNetwork)
    }

    @JvmOverloads
    fun getLastKnownModelLocation(context: Context, maxLocationAge: Long = DEFAULT_MAX_LOCATION_AGE_MS): com.sollaren.customappbuilder.models.Location? {
        val location = getLastKnownLocation(context, maxLocationAge)
        location?.let {
            val locationModel = com.sollaren.customappbuilder.models.Location()
            locationModel.latitude = it.latitude
            locationModel.longitude = it.longitude
            return locationModel
        }
        return null
    }

    @JvmOverloads
    fun getLastKnownModelPosition(context: Context, maxLocationAge: Long = DEFAULT_MAX_LOCATION_AGE_MS): Position? {
        val location = getLastKnownLocation(context, maxLocationAge)
        return if (location != null) Position.fromLocation(location) else null
    }

    @JvmOverloads
    fun getLastKnownLocation(context: Context, maxLocationAge: Long = DEFAULT_MAX_LOCATION_AGE_MS): Location? {
        Log.debug("getLastKnownLocation(): Enter")

        if (locationManager == null) {
            Log.error("getLastKnownLocation(): Must call initialize first")
            return null
        }

        try {
            if (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                    // Age is wall-clock time minus the fix time, e.g. now 1,000,000 ms and fix
                    // time 940,000 ms gives 60,000 ms, which passes the 70,000 ms default.
                    val ageMs = System.currentTimeMillis() - it.time
                    if (ageMs <= maxLocationAge) {
                        Log.debug("getLastKnownLocation(): GPS last known loc age {} <= {} - ok", ageMs, maxLocationAge)
                        // A fix that Utilities.isZeroLatLon flags is not returned, and the lookup
                        // falls through to the network provider.
                        if (!Utilities.isZeroLatLon(it.latitude, it.longitude)) {
                            // The full location is logged only when
                            // BuildConfigUtils.isCabInternal() is true; other logs use ages or
                            // sanitized text.
                            if (BuildConfigUtils.isCabInternal())
                                Log.debug("getLastKnownLocation(): GPS location used: {}", it)
                            return it
                        }
                        else
                            Log.debug("getLastKnownLocation(): GPS last known loc has zeros")
                    } else {
                        Log.debug("getLastKnownLocation(): GPS last known loc age {} > {} - too old", ageMs, maxLocationAge)
                    }
                } ?: Log.debug("getLastKnownLocation(): No GPS last known loc exists")
            } else {
                Log.error("getLastKnownLocation(): GPS location permission denied")
            }

            if (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let {
                    val ageMs = System.currentTimeMillis() - it.time
                    if (ageMs <= maxLocationAge) {
                        Log.debug("getLastKnownLocation(): Network last known loc age {} <= {} - ok", ageMs, maxLocationAge)
                        if (!Utilities.isZeroLatLon(it.latitude, it.longitude)) {
                            if (BuildConfigUtils.isCabInternal())
                                Log.debug("getLastKnownLocation(): Network location used: {}", it)
                            return it
                        }
                        else
                            Log.debug("getLastKnownLocation(): Network last known loc has zeros")
                    } else {
                        Log.debug("getLastKnownLocation(): Network last known loc age {} > {} - too old", ageMs, maxLocationAge)
                    }
                } ?: Log.debug("getLastKnownLocation(): No network last known loc exists")
            } else {
                Log.error("getLastKnownLocation(): Network location permission denied")
            }
        } catch (e: Exception) {
            Log.error("getLastKnownLocation(): Error getting last known location: {}", e)
        }

        return null
    }

    private fun registerTrackingStatusBroadcastReceiver(context: Context) {
        // A fresh receiver starts by assuming fast tracking is off until a broadcast says
        // otherwise.
        fastTrackingActive = false
        // Unregisters the previous receiver so repeated calls do not leave two receivers toggling
        // updates.
        trackingStatusBroadcastReceiver?.run {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        }
        trackingStatusBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS", null)) {
                    // A missing extra or a null intent is treated as fast tracking inactive.
                    LocationMgr.fastTrackingActive = intent?.getBooleanExtra("com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE", false)
                            ?: false

                    if (LocationMgr.fastTrackingActive) {
                        // Passing false leaves enabledByExternalCaller set, so updates can resume
                        // when fast tracking stops.
                        disableLocationUpdates(false)
                    } else {
                        // Updates restart only if an external caller enabled them and has not
                        // disabled them since.
                        if (enabledByExternalCaller) {
                            enableLocationUpdates(context!!, false)
                        }
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(trackingStatusBroadcastReceiver!!,
                IntentFilter("com.sollaren.customappbuilder.broadcast.TRACKING_STATUS"))
    }
}
