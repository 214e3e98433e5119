package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.utilities.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes one location fix ("ping") per tracking interval and hands it to the listener. A ping
 * turns GPS on until a fix is accurate enough; after GPS_FIX_TIMEOUT_MS it takes the best GPS fix
 * seen, or falls back to the network provider. A ping with no fix at all is reported as a
 * location timeout. While the device is known to be still, and the ping rate is not forced, pings
 * are spaced STILL_PING_INTERVAL_MS apart. Everything runs on the location thread, driven by its
 * monitor ticks, location intents and activity updates. While a ping has location updates on,
 * TRACKING_STATUS tells LocationMgr that fast tracking is active.
 */
public class LocationUpdateHandler implements ILocationUpdateHandler {
    private static final Logger Log = LoggerFactory.getLogger(LocationUpdateHandler.class);

    static final long GPS_FIX_TIMEOUT_MS = 60 * 1000;
    static final long NETWORK_FIX_TIMEOUT_MS = 30 * 1000;
    static final long STILL_PING_INTERVAL_MS = 15 * 60 * 1000;
    static final float GPS_ACCURACY_THRESHOLD_M = 50.0f;
    private static final double MPS_TO_MPH = 2.2369362920544;

    /**
     * Accuracy reductions reported with a fix: a GPS fix within the threshold, the best GPS fix
     * after the timeout, a network fix.
     */
    static final int ACCURACY_REDUCTION_NONE = 0;
    static final int ACCURACY_REDUCTION_GPS_TIMEOUT = 1;
    static final int ACCURACY_REDUCTION_NETWORK = 2;

    private final ILocationUpdateListener listener;
    private final Context context;
    private final IDataAccess dataAccess;

    private long intervalMs;
    private boolean forcePingRate;
    private ActivityUpdate lastActivityUpdate = new ActivityUpdate();

    private boolean pingActive;
    private boolean usingGps;
    private long lastPingAt;
    private long phaseStartedAt;
    private Location bestGpsLocation;

    LocationUpdateHandler(ILocationUpdateListener listener, Context context, IDataAccess dataAccess) {
        this.listener = listener;
        this.context = context;
        this.dataAccess = dataAccess;
    }

    /**
     * Reloads the interval and the forced ping rate, ends any ping under way and makes the next
     * monitor tick ping at once.
     */
    @Override
    public void init() {
        int intervalSec = dataAccess.getTrackingInterval();
        intervalMs = (intervalSec > 0 ? intervalSec : TrackingSchedule.DEFAULT_TRACKING_INTERVAL) * 1000L;
        forcePingRate = dataAccess.getForcePingRate();
        Log.debug("init(): interval={} ms, forcePingRate={}, locationMode={}", intervalMs, forcePingRate,
                listener.getLocationModeSettings());
        stopPing();
        lastPingAt = 0;
    }

    @Override
    public void processLocationUpdate(Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            Log.error("processLocationUpdate(): No location in intent");
            return;
        }
        if (!pingActive) {
            Log.debug("processLocationUpdate(): No ping active - ignoring {}", location.getProvider());
            return;
        }
        if (Utilities.isZeroLatLon(location.getLatitude(), location.getLongitude())) {
            Log.debug("processLocationUpdate(): Ignoring location with zeros");
            return;
        }

        if (!usingGps) {
            sendLocation(location, ACCURACY_REDUCTION_NETWORK);
        } else if (location.hasAccuracy() && location.getAccuracy() <= GPS_ACCURACY_THRESHOLD_M) {
            sendLocation(location, ACCURACY_REDUCTION_NONE);
        } else if (bestGpsLocation == null || (location.hasAccuracy() &&
                (!bestGpsLocation.hasAccuracy() || location.getAccuracy() < bestGpsLocation.getAccuracy()))) {
            Log.debug("processLocationUpdate(): Accuracy {} m above {} m - waiting", location.getAccuracy(),
                    GPS_ACCURACY_THRESHOLD_M);
            bestGpsLocation = location;
        }
    }

    @Override
    public void processMonitorTick() {
        long now = SystemClock.elapsedRealtime();

        if (pingActive) {
            if (usingGps && now - phaseStartedAt >= GPS_FIX_TIMEOUT_MS) {
                if (bestGpsLocation != null) {
                    sendLocation(bestGpsLocation, ACCURACY_REDUCTION_GPS_TIMEOUT);
                } else if (canUseNetwork()) {
                    Log.debug("processMonitorTick(): No GPS fix - trying network");
                    startUpdates(false, now);
                } else {
                    pingTimedOut();
                }
            } else if (!usingGps && now - phaseStartedAt >= NETWORK_FIX_TIMEOUT_MS) {
                pingTimedOut();
            }
        } else if (lastPingAt == 0 || now - lastPingAt >= getPingIntervalMs()) {
            startPing(now);
        }
    }

    /**
     * A first motion pings at once; the fix goes out with that update, so the send handler keeps
     * it until motion is confirmed. A change between moving and still pings at the next tick.
     */
    @Override
    public void activityUpdate(ActivityUpdate activityUpdate) {
        boolean wasMoving = lastActivityUpdate.isMoving();
        lastActivityUpdate = activityUpdate;

        if (activityUpdate.isInitialMovementDetect()) {
            if (!pingActive) {
                startPing(SystemClock.elapsedRealtime());
            }
        } else if (activityUpdate.isMoving() != wasMoving) {
            Log.debug("activityUpdate(): Moving changed to {}", activityUpdate.isMoving());
            lastPingAt = 0;
        }
    }

    private long getPingIntervalMs() {
        if (!forcePingRate && listener.hasMotionDetectCapability() && !lastActivityUpdate.isMoving()) {
            return Math.max(intervalMs, STILL_PING_INTERVAL_MS);
        }
        return intervalMs;
    }

    private boolean canUseGps() {
        return listener.isGpsLocationEnabled() && listener.isGpsLocationPermissionGranted();
    }

    private boolean canUseNetwork() {
        return listener.isNetworkLocationEnabled() && listener.isNetworkLocationPermissionGranted();
    }

    private void startPing(long now) {
        lastPingAt = now;
        bestGpsLocation = null;
        if (canUseGps()) {
            startUpdates(true, now);
        } else if (canUseNetwork()) {
            startUpdates(false, now);
        } else {
            Log.error("startPing(): No location provider available - {}", listener.getLocationModeSettings());
        }
    }

    private void startUpdates(boolean gps, long now) {
        Log.debug("startUpdates(): gps={}", gps);
        usingGps = gps;
        phaseStartedAt = now;
        listener.enableLocationUpdates(gps);
        if (!pingActive) {
            pingActive = true;
            sendTrackingStatus(true);
        }
    }

    private void stopPing() {
        if (pingActive) {
            listener.disableLocationUpdates();
            pingActive = false;
            bestGpsLocation = null;
            sendTrackingStatus(false);
        }
    }

    private void pingTimedOut() {
        Log.error("pingTimedOut(): No location fix - {}", listener.getLocationModeSettings());
        stopPing();
        listener.onLocationTimeout();
    }

    /**
     * Speed is checked against the moving state unless the accelerometer has confirmed lasting
     * motion.
     */
    private void sendLocation(Location location, int accuracyReduction) {
        stopPing();
        double speedMph = location.hasSpeed() ? location.getSpeed() * MPS_TO_MPH : 0.0;
        boolean accelerometerBelowThreshold = lastActivityUpdate.getMethod() != ActivityUpdate.METHOD_ACCELEROMETER
                || lastActivityUpdate.isInitialMovementDetect();
        Log.debug("sendLocation(): provider={} accuracyReduction={}", location.getProvider(), accuracyReduction);
        listener.onLocationUpdate(location, speedMph, accelerometerBelowThreshold, accuracyReduction, lastActivityUpdate);
    }

    private void sendTrackingStatus(boolean fastTrackingActive) {
        Intent intent = new Intent(Broadcast.TRACKING_STATUS);
        intent.putExtra(Broadcast.FAST_TRACKING_ACTIVE, fastTrackingActive);
        Broadcast.send(context, intent);
    }
}
