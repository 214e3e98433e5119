/*
 * Gathers location and motion data for one hosting service class. Location fixes come from
 * LocationManager, activity recognition from a Play Services client, and an accelerometer-driven
 * SensorMonitor serves as a fallback motion source, all delivered to the service through
 * PendingIntents that differ only by action. connect() marks the APIs connected, connects the Play
 * client when available and arms a monitor tick alarm; on each tick the service's
 * processMonitorTick retries a failed client connection, re-checks location permissions and
 * providers to post or clear a notification, runs a manual motion check, and reconnects once
 * activity-recognition permission is granted. pause() tears this down and arms a slower schedule
 * tick, and resume() cancels that tick and connects again.
 */
package com.sollaren.customappbuilder.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the manager interface and also receives the Play client's connection callbacks and
 * the SensorMonitor's motion events, so this one object is both caller and listener for every
 * source it controls.
 */
public class LocationApiManager implements ILocationApiManager, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ISensorMotionListener {
    private static final Logger Log = LoggerFactory.getLogger(LocationApiManager.class);

    /**
     * Extra key under which onMotion stores its synthetic ActivityRecognitionResult, so a
     * sensor-detected motion reaches the service under the same key as a Play Services activity
     * result.
     */
    private static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    /**
     * The first arming after a cancel uses the delay constant and later armings use the interval
     * constant; the monitor tick therefore fires 10 s after connect and every 5 s after that.
     */
    private static final int MONITOR_TICK_INTERVAL_MS = 5 * 1000;          // normal tick interval: 5 secs
    private static final int MONITOR_TICK_DELAY_MS = 10 * 1000;         // first tick delay: 10 secs

    /**
     * Schedule ticks are used only while paused, and both the first and later delays are 30 s.
     */
    private static final int SCHEDULE_TICK_INTERVAL_MS = 30 * 1000;     // normal tick interval: 30 secs
    private static final int SCHEDULE_TICK_DELAY_MS = 30 * 1000;        // first tick delay: 30 secs

    /**
     * A manual accelerometer sample runs for 10 s and starts at most once per 30 s, so with 5 s
     * monitor ticks about five ticks fall between starts.
     */
    private static final long MANUAL_MOTION_CHECK_INTERVAL_MS = 30 * 1000;
    private static final long MANUAL_MOTION_CHECK_DURATION_MS = 10 * 1000;

    /**
     * After a failed Play client connection, the reconnect is deferred this long and then picked
     * up by the next monitor tick.
     */
    private static final long GOOGLE_API_CLIENT_RECONNECT_DELAY_MS = 60 * 1000;
    /**
     * Values of lastLocationNotificationShown; a notification is posted only when the computed
     * state differs from the stored one, so repeated ticks in the same state do not re-post it.
     */
    private static final int SHOW_NOTHING = 0;
    private static final int SHOW_LOCATION_PERMISSION_DISABLED = 1;
    private static final int SHOW_LOCATION_DISABLED = 2;
    private static final int SHOW_NETWORK_LOCATION_DISABLED = 3;
    private static final int SHOW_GPS_LOCATION_DISABLED = 4;

    private Context context;
    private boolean hasPlayServicesApi;
    private boolean hasAccelerometer;
    private int activityInterval;
    private SensorMonitor sensorMonitor;
    private LocationManager locationManager;
    private GoogleApiClient googleApiClient;
    private PendingIntent locationUpdatePendingIntent;
    private PendingIntent activityUpdatePendingIntent;
    private PendingIntent monitorTickPendingIntent;
    private PendingIntent scheduleTickPendingIntent;
    private PendingIntent forcePingRateChangePendingIntent;
    /**
     * elapsedRealtime of the last manual motion sample start; 0 means no sample has run yet.
     */
    private long lastManualMotionCheckAt;
    /**
     * elapsedRealtime at which the Play client should be reconnected; 0 means no reconnect is
     * pending.
     */
    private long googleApiClientReconnectAt;
    private int lastLocationNotificationShown;
    /**
     * Gates startTickAlarm, which refuses to arm any alarm while this is false.
     */
    private boolean apisConnected;
    /**
     * Shared by both tick alarms; true makes the next arming use the initial delay, and every
     * cancel sets it back to true.
     */
    private boolean firstAlarm;
    /**
     * Set when activity updates were refused for lack of permission, so each monitor tick
     * re-checks and reconnects once permission arrives.
     */
    private boolean waitingForActivityRecognitionPermission;
    private final CustomDateTimeFormatter dtf = CustomDateTimeFormatter.forPattern("MM/dd/yyyy HH:mm:ss");
    private ILocationApiManagerListener locationApiManagerListener;

    /**
     * Builds five PendingIntents for the same service, all with request code 1; they stay distinct
     * because the system compares actions when matching PendingIntents.
     */
    LocationApiManager(Context context, int activityInterval, Class serviceClass, ILocationApiManagerListener locationApiManagerListener, boolean hasPlayServicesApi) {
        lastManualMotionCheckAt = 0;
        googleApiClientReconnectAt = 0;
        lastLocationNotificationShown = SHOW_NOTHING;
        apisConnected = false;
        firstAlarm = true;
        this.hasPlayServicesApi = false;
        hasAccelerometer = false;
        waitingForActivityRecognitionPermission = false;
        this.context = context;
        this.activityInterval = activityInterval;
        this.locationApiManagerListener = locationApiManagerListener;
        this.hasPlayServicesApi = hasPlayServicesApi;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        detectAccelerometer();
        Intent intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        this.activityUpdatePendingIntent = PendingIntent.getService(context, 1, intent, 301989888);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.LOCATION_UPDATE");
        this.locationUpdatePendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK");
        this.monitorTickPendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK");
        this.scheduleTickPendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_MUTABLE);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE");
        this.forcePingRateChangePendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);

        // SensorMonitor exists only when an accelerometer was found, which is why every use of it
        // is guarded by hasAccelerometer.
        if (hasAccelerometer)
            sensorMonitor = new SensorMonitor(context, this);
    }

    /**
     * Resetting firstAlarm here means the next startTickAlarm uses the long initial delay rather
     * than the short interval.
     */
    private void cancelTickAlarm(String TAG, PendingIntent pendingIntent) {
        Log.debug("Canceling alarm {}", TAG);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        firstAlarm = true;
    }

    /**
     * Below API 29 activity recognition is not a runtime permission, so it counts as granted.
     */
    private boolean checkActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT < 29)
            return true;

        return PermissionManager.checkPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * Polled from processMonitorTick rather than scheduled; for example, a failure at elapsed
     * 100000 ms sets the target to 160000 ms, so ticks before that do nothing and the first tick
     * at or after it reconnects.
     */
    private void checkGoogleApiClientReconnect() {
        if (googleApiClientReconnectAt > 0) {
            long currentMillis = SystemClock.elapsedRealtime();
            if (currentMillis >= googleApiClientReconnectAt)
                connectGoogleApiClient();
        }
    }

    /**
     * Maps permission and provider state to one of the SHOW_ values and acts only on a change of
     * state. For example, with both permissions granted, network on and GPS off, the state becomes
     * SHOW_GPS_LOCATION_DISABLED and a notification opening location settings is posted once; when
     * GPS is later turned on, the notification is cancelled and the state returns to SHOW_NOTHING.
     */
    private void checkLocationModeSettings() {
        boolean enableLocationSettings = false;
        Intent intent = null;
        String notificationTitle = null;
        String notificationText = null;
        Resources resources = context.getResources();

        boolean isNetworkLocationEnabled = isNetworkLocationEnabled();
        boolean isGpsLocationEnabled = isGpsLocationEnabled();
        boolean isGpsLocationPermissionDisabled = !isGpsLocationPermissionGranted();
        boolean isNetworkLocationPermissionDisabled = !isNetworkLocationPermissionGranted();

        // Permission is tested before providers, so a missing permission wins even when both
        // providers are on, and the notification opens this app's details page instead of location
        // settings.
        if (isGpsLocationPermissionDisabled || isNetworkLocationPermissionDisabled) {
            if (lastLocationNotificationShown != SHOW_LOCATION_PERMISSION_DISABLED) {
                lastLocationNotificationShown = SHOW_LOCATION_PERMISSION_DISABLED;
                if (isNetworkLocationPermissionDisabled) {
                    Log.error("checkLocationModeSettings(): Network location permission denied");
                }
                if (isGpsLocationPermissionDisabled) {
                    Log.error("checkLocationModeSettings(): GPS location permission denied");
                }
                notificationTitle = resources.getString(R.string.location_permission_disabled);
                notificationText = context.getString(R.string.enable_location_permission);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(uri);
                enableLocationSettings = true;

                // The listener hears about loss of location only for a missing permission or for
                // both providers off, not when a single provider is off.
                locationApiManagerListener.onLocationDisabled();
            }
        } else if (isNetworkLocationEnabled || isGpsLocationEnabled) {
            // Cancels only if something was shown before, so the all-good state costs nothing on
            // repeated ticks.
            if (isNetworkLocationEnabled && isGpsLocationEnabled) {
                if (lastLocationNotificationShown != SHOW_NOTHING) {
                    Log.debug("checkLocationModeSettings(): GPS and network location enabled and permission granted");
                    NotificationMgr.cancelNotification(context, 1006);
                }
                lastLocationNotificationShown = SHOW_NOTHING;
            } else if (!isNetworkLocationEnabled) {
                if (lastLocationNotificationShown != SHOW_NETWORK_LOCATION_DISABLED) {
                    lastLocationNotificationShown = SHOW_NETWORK_LOCATION_DISABLED;
                    Log.error("checkLocationModeSettings(): Network location disabled");
                    notificationTitle = resources.getString(R.string.location_disabled);
                    notificationText = resources.getString(R.string.m_location_mode);
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    enableLocationSettings = true;
                }
            } else { // GPS is disabled
                if (lastLocationNotificationShown != SHOW_GPS_LOCATION_DISABLED) {
                    lastLocationNotificationShown = SHOW_GPS_LOCATION_DISABLED;
                    Log.error("checkLocationModeSettings(): GPS location disabled");
                    notificationTitle = resources.getString(R.string.location_disabled);
                    notificationText = resources.getString(R.string.m_location_mode);
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    enableLocationSettings = true;
                }
            }
        } else {
            // Reached when permissions are granted but neither provider is enabled.
            if (lastLocationNotificationShown != SHOW_LOCATION_DISABLED) {
                lastLocationNotificationShown = SHOW_LOCATION_DISABLED;
                Log.error("checkLocationModeSettings(): Location disabled");
                notificationTitle = resources.getString(R.string.location_disabled);
                notificationText = resources.getString(R.string.m_location_on);
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                enableLocationSettings = true;

                locationApiManagerListener.onLocationDisabled();
            }
        }
        // Set only in branches whose state just changed, so this posts at most once per
        // transition.
        if (enableLocationSettings) {
            NotificationMgr.createNotification(context, 1006, notificationTitle, notificationText, null, true, false, false, -1, true, "cab_high_importance_channel", intent);
        }
    }

    /**
     * Reuses an existing client and only builds one when none exists; on IllegalStateException the
     * teardown nulls the client and clears googleApiClientReconnectAt, so no automatic retry
     * follows until connect() is called again.
     */
    private void connectGoogleApiClient() {
        Log.debug("Connecting Google API client");
        try {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(context).addApi(ActivityRecognition.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }
            googleApiClient.connect();
        } catch (IllegalStateException e) {
            Log.error("connectGoogleApiClient(): ", e);
            disconnectGoogleApiClient();
        }
    }

    /**
     * Only a plain accelerometer sets hasAccelerometer; the significant-motion type is merely
     * logged, and every sensor is listed in the debug log.
     */
    private void detectAccelerometer() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        int sigMotionType = Sensor.TYPE_SIGNIFICANT_MOTION;
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        Log.debug("Sensors available (Signification Motion Type={}):", sigMotionType);
        for (Sensor sensor : deviceSensors) {
            Log.debug("Sensor Type: {} Name: {}", sensor.getType(), sensor.getName());
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                hasAccelerometer = true;
            }
        }
    }

    /**
     * Always clears the waiting flag, even when permission is still missing, so a disconnect stops
     * the tick-driven permission retry.
     */
    private void disableActivityUpdates() {
        Log.debug("Disabling activity updates");
        if (checkActivityRecognitionPermission()) {
            try {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatePendingIntent);
            } catch (IllegalStateException e) {
                Log.error("disableActivityUpdates(): ", e);
            }
        } else {
            Log.error("disableActivityUpdates(): Activity recognition permission denied");
        }
        waitingForActivityRecognitionPermission = false;
    }

    /**
     * Removes activity updates before disconnecting, because removal needs the client, and
     * unregisters this object so a late callback cannot arrive after the client is dropped.
     */
    private void disconnectGoogleApiClient() {
        Log.debug("Disconnecting Google API client");
        if (googleApiClient != null) {
            disableActivityUpdates();
            googleApiClientReconnectAt = 0;
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        } else {
            Log.debug("Google API client already disconnected");
        }
    }

    /**
     * Uses activityInterval from the constructor as the requested detection interval; a refusal
     * only sets the waiting flag, leaving processMonitorTick to retry.
     */
    private void enableActivityUpdates() {
        Log.debug("Enabling activity updates - interval: {}", activityInterval);
        if (checkActivityRecognitionPermission()) {
            try {
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, activityInterval, activityUpdatePendingIntent);
            } catch (IllegalStateException e) {
                Log.error("enableActivityUpdates(): ", e);
            }
        } else {
            Log.error("enableActivityUpdates(): Activity recognition permission denied");
            waitingForActivityRecognitionPermission = true;
        }
    }

    /**
     * Called on each monitor tick. The first call, or any call at least 30 s after the last start,
     * begins a fresh 10 s sample; other calls let SensorMonitor handle an ongoing sample. For
     * example, a start at 100000 ms means ticks up to 129999 ms call monitorDuration and the tick
     * at 130000 ms starts again.
     */
    private void serviceManualMotionCheck() {
        long now = SystemClock.elapsedRealtime();
        if (lastManualMotionCheckAt == 0 || (now - lastManualMotionCheckAt) >= MANUAL_MOTION_CHECK_INTERVAL_MS) {
            sensorMonitor.start(MANUAL_MOTION_CHECK_DURATION_MS);
            lastManualMotionCheckAt = now;
        } else {
            sensorMonitor.monitorDuration();
        }
    }

    /**
     * Arms a single alarm that wakes the device and may fire anywhere in a 2 s window after the
     * trigger time; later ticks happen only if this is called again. For example, the first
     * monitor arming after a cancel triggers at now + 10000 ms and later armings at now + 5000 ms.
     */
    private void startTickAlarm(String TAG, PendingIntent pendingIntent, long initialDelayMs, long repeatingDelayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.debug("Setting alarm {}", TAG);
        if (apisConnected) {
            long delayMs = (firstAlarm ? initialDelayMs : repeatingDelayMs);
            long firstTrigger = SystemClock.elapsedRealtime() + delayMs;
            int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            alarmManager.setWindow(alarmType, firstTrigger, 2 * 1000L, pendingIntent);
            firstAlarm = false;
        } else {
            Log.error("Won't set alarm {} - APIs are no longer connected", TAG);
        }
    }

    /**
     * apisConnected must be set before startMonitorTickAlarm, or startTickAlarm would refuse the
     * alarm.
     */
    @Override
    public void connect() {
        apisConnected = true;
        if (hasPlayServicesApi)
            connectGoogleApiClient();
        startMonitorTickAlarm();

        locationApiManagerListener.onApiConnected();
    }

    @Override
    public void disableLocationUpdates() {
        Log.debug("Disabling location updates");
        try {
            locationManager.removeUpdates(locationUpdatePendingIntent);
            Log.debug("Success disabling gps/network location updates");
        } catch (IllegalArgumentException e) {
            Log.error("disableLocationUpdates(): ", e);
        }
    }

    /**
     * Clears apisConnected first so no alarm can be re-armed during or after teardown, then
     * cancels both tick alarms, which also resets firstAlarm.
     */
    @Override
    public void disconnect() {
        apisConnected = false;
        cancelTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK", monitorTickPendingIntent);
        cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);
        disableLocationUpdates();
        if (hasPlayServicesApi) {
            disconnectGoogleApiClient();
        }
        if (hasAccelerometer)
            sensorMonitor.abort();
    }

    /**
     * primary selects the GPS provider, otherwise network; the relevant permission is checked
     * first and the call returns quietly if it is missing.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void enableLocationUpdates(boolean primary) {
        Log.debug("Enabling location updates - gps: {}", primary);
        try {
            if (primary) {
                if (!isGpsLocationPermissionGranted()) {
                    Log.error("GPS location permission denied");
                    return;
                }
            } else if (!isNetworkLocationPermissionGranted()) {
                Log.error("Network location permission denied");
                return;
            }

            // Removing first makes the request replace any earlier registration on the same
            // PendingIntent, so switching between GPS and network never leaves both active.
            locationManager.removeUpdates(locationUpdatePendingIntent);
            if (primary) {
                // Zero minimum time and distance ask the provider for every fix it produces.
                this.locationManager.requestLocationUpdates("gps", 0, 0.0f, locationUpdatePendingIntent);
                Log.debug("Success enabling gps location updates");
            } else {
                this.locationManager.requestLocationUpdates("network", 0, 0.0f, locationUpdatePendingIntent);
                Log.debug("Success enabling network location updates");
            }
        } catch (IllegalArgumentException e) {
            Log.error("enableLocationUpdates(): ", e);
        }
    }

    /**
     * Sends a broadcast-free request straight to the service's force-ping action; returns false
     * only if the PendingIntent has been cancelled.
     */
    @Override
    public boolean forcePingRateChange() {
        try {
            Log.debug("forcePingRateChange(): Enter");
            forcePingRateChangePendingIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            Log.error("forcePingRateChange(): ", e);
            return false;
        }
    }

    /**
     * Prefers GPS, then network, and returns the first fix whose age, measured by wall clock
     * against the fix time, is at most maxLocAgeMs. For example, with a limit of 60000 ms, a 90 s
     * old GPS fix is rejected and a 20 s old network fix is returned; null results when neither
     * qualifies or both permissions are missing.
     */
    @Override
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation(long maxLocAgeMs) {
        Log.debug("Get last known location");
        Location loc;
        try {
            if (isGpsLocationPermissionGranted()) {
                loc = locationManager.getLastKnownLocation("gps");
                if (loc != null) {
                    long locationAgeMs = System.currentTimeMillis() - loc.getTime();
                    if (locationAgeMs <= maxLocAgeMs) {
                        Log.debug("GPS last known loc age {} <= {} - ok", locationAgeMs, maxLocAgeMs);
                        return loc;
                    }
                    Log.debug("GPS last known loc age {} > {} - too old", locationAgeMs, maxLocAgeMs);
                } else {
                    Log.debug("No GPS last known loc exists");
                }
            } else {
                Log.error("GPS location permission denied");
            }
            if (isNetworkLocationPermissionGranted()) {
                loc = locationManager.getLastKnownLocation("network");
                if (loc != null) {
                    long locationAgeMs = System.currentTimeMillis() - loc.getTime();
                    if (locationAgeMs <= maxLocAgeMs) {
                        Log.debug("Network last known loc age {} <= {} - ok", locationAgeMs, maxLocAgeMs);
                        return loc;
                    }
                    Log.debug("Network last known loc age {} > {} - too old", locationAgeMs, maxLocAgeMs);
                } else {
                    Log.debug("No network last known loc exists");
                }
            } else {
                Log.error("Network location permission denied");
            }
        } catch (IllegalArgumentException e) {
            Log.error("getLastKnownLocation(): ", e);
        }
        return null;
    }

    /**
     * Each provider reports D for permission denied, T for enabled, or F for disabled; for
     * example, network granted and on with GPS permission denied gives "N:T/G:D".
     */
    @Override
    public String getLocationModeSettings() {
        return String.format(Locale.US, "N:%s/G:%s",
                isNetworkLocationPermissionGranted() ? (isNetworkLocationEnabled() ? "T" : "F") : "D",
                isGpsLocationPermissionGranted() ? (isGpsLocationEnabled() ? "T" : "F") : "D");
    }

    /**
     * Clears any pending reconnect and removes any earlier activity registration before requesting
     * afresh.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.debug("Google API client connected: {}", Utilities.bundle2string(bundle));
        googleApiClientReconnectAt = 0;
        disableActivityUpdates();
        enableActivityUpdates();
    }

    /**
     * Schedules a retry instead of reconnecting at once; checkGoogleApiClientReconnect performs it
     * on a later tick.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.error("Google API client connection failed: {}", connectionResult.getErrorCode());
        googleApiClientReconnectAt = SystemClock.elapsedRealtime() + GOOGLE_API_CLIENT_RECONNECT_DELAY_MS;
    }

    /**
     * Turns a SensorMonitor motion event into an activity-update Intent carrying a method marker
     * and a synthetic ActivityRecognitionResult with the given confidence, then sends it through
     * activityUpdatePendingIntent with this Intent as fill-in, so it takes the same path into the
     * service as Play Services results.
     */
    @Override
    public void onMotion(int confidence) {
        int method = 2;
        Intent intent = new Intent("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        intent.putExtra("com.sollaren.customappbuilder.location.ACTIVITY_METHOD", method);
        DetectedActivity da = new DetectedActivity(0, confidence);
        intent.putExtra(EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(da, System.currentTimeMillis(), SystemClock.elapsedRealtime()));

        try {
            activityUpdatePendingIntent.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.error("onMotion(): ", e);
        }
    }


    /**
     * disconnect() clears apisConnected and resets firstAlarm, so it is set back to true here to
     * let the schedule alarm be armed, and that alarm first fires 30 s later.
     */
    @Override
    public void pause() {
        disconnect();
        apisConnected = true;
        startScheduleTickAlarm();
    }

    /**
     * Runs the reconnect retry first, then the settings check, then the manual motion check, and
     * finally the permission retry, which may rebuild the whole connection.
     */
    @Override
    public void processMonitorTick() {
        if (hasPlayServicesApi)
            checkGoogleApiClientReconnect();
        checkLocationModeSettings();
        if (hasAccelerometer)
            serviceManualMotionCheck();
        // Once permission is granted, a full disconnect and connect rebuilds the Play client, and
        // onConnected then requests activity updates with permission in place.
        if (waitingForActivityRecognitionPermission) {
            if (checkActivityRecognitionPermission()) {
                Log.debug("processMonitorTick(): Just got activity recognition permission");
                disconnect();
                connect();
                waitingForActivityRecognitionPermission = false;
            }
        }
    }

    /**
     * Cancels the schedule tick, which resets firstAlarm, so connect() arms the monitor tick with
     * its 10 s initial delay.
     */
    @Override
    public void resume() {
        apisConnected = false;
        cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);
        connect();
    }

    /**
     * True when either motion source is available, the accelerometer fallback or Play Services
     * activity recognition.
     */
    @Override
    public boolean hasMotionDetectCapability() {
        return (hasAccelerometer || hasPlayServicesApi);
    }

    @Override
    public boolean isGpsLocationEnabled() {
        boolean isGpsLocationEnabled = locationManager.isProviderEnabled("gps");
        return isGpsLocationEnabled;
    }

    @Override
    public boolean isGpsLocationPermissionGranted() {
        return PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isNetworkLocationEnabled() {
        boolean isNetworkLocationEnabled = locationManager.isProviderEnabled("network");
        return isNetworkLocationEnabled;
    }

    @Override
    public boolean isNetworkLocationPermissionGranted() {
        return PermissionManager.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Cause codes other than 1 and 2 are logged as Unknown, and nothing is scheduled here;
     * recovery is left to the client itself.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        String causeStr = "Unknown";
        switch (cause) {
            case 1: // ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                causeStr = "Service disconnected";
                break;
            case 2: // ConnectionCallbacks.CAUSE_NETWORK_LOST:
                causeStr = "Network lost";
                break;
        }
        Log.error("Google API client connection suspended: {} {}", cause, causeStr);
    }

    /**
     * Each call arms one monitor tick, with a 10 s delay after a cancel and 5 s otherwise, and
     * only while apisConnected is true.
     */
    @Override
    public void startMonitorTickAlarm() {
        startTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK", monitorTickPendingIntent, MONITOR_TICK_DELAY_MS, MONITOR_TICK_INTERVAL_MS);
    }

    /**
     * Each call arms one schedule tick after 30 s, and only while apisConnected is true.
     */
    @Override
    public void startScheduleTickAlarm() {
        startTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent, SCHEDULE_TICK_DELAY_MS, SCHEDULE_TICK_INTERVAL_MS);
    }
}
