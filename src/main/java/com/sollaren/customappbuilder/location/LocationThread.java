package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs its own Looper. Intents, init and stop are all posted to one Handler, so they execute one
 * at a time on this thread. The listener methods forward to the managers built in initThread().
 */
public class LocationThread extends Thread
        implements
        ILocationApiManagerListener,
        IActivityUpdateListener,
        ILocationUpdateListener
{
    private static final Logger Log = LoggerFactory.getLogger(LocationThread.class);

    private Context context;
    private boolean hasPlayServicesApi;
    private IDataAccess dataAccess;

    private ILocationApiManager locationApiManager;
    private ILocationSendHandler locationSendHandler;
    private ILocationUpdateHandler locationUpdateHandler;
    private IActivityUpdateHandler activityUpdateHandler;
    private Handler handler;

    LocationThread(Context context, IDataAccess dataAccess, boolean hasPlayServicesApi)
    {
        this.context = context;
        this.dataAccess = dataAccess;
        this.hasPlayServicesApi = hasPlayServicesApi;
    }

    private void initThread()
    {
        // Runs on this thread as a posted message. The managers are null until it has run.
        Log.debug("Initializing thread");

        locationApiManager = new LocationApiManager(context,
                20000,
                LocationService.class,
                this,
                hasPlayServicesApi);
        locationUpdateHandler = new LocationUpdateHandler(this,
                context,
                dataAccess);
        activityUpdateHandler = new ActivityUpdateHandler(this, context);
        locationSendHandler = new LocationSendHandler(context,
                dataAccess,
                new SystemTimeProvider(context));

        // Tracking state 0 connects and 2 pauses. Any other value leaves the manager idle.
        int shouldBeTracking = dataAccess.shouldBeTracking();

        if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_YES) {
            locationApiManager.connect();
        } else if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_SCHED_NO) {
            locationApiManager.pause();
        }
    }

    /**
     * This balances the wake lock taken in LocationService.onStartCommand. Both the posted
     * runnable and the null-handler branch release it exactly once.
     */
    public void dispatchIntents(final Intent intent)
    {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (intent != null) {
                            String action = intent.getAction();

                            if (action != null) {
                                if (action.equals("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE")) {
                                    activityUpdateHandler.processActivityUpdate(intent);
                                } else if (action.equals("com.sollaren.customappbuilder.location.LOCATION_UPDATE")) {
                                    locationUpdateHandler.processLocationUpdate(intent);
                                } else if (action.equals("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK")) {
                                    int shouldBeTracking = dataAccess.shouldBeTracking();

                                    if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_YES) {
                                        // The monitor tick alarm is re-armed in finally, so an
                                        // exception from any tick processor does not end the tick
                                        // cycle.
                                        try {
                                            locationApiManager.processMonitorTick();
                                            activityUpdateHandler.processMonitorTick();
                                            locationUpdateHandler.processMonitorTick();
                                        } finally {
                                            locationApiManager.startMonitorTickAlarm();
                                        }
                                    } else if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_SCHED_NO) {
                                        // In states other than 0 the monitor tick alarm is not
                                        // re-armed.
                                        locationApiManager.pause();
                                    }
                                } else if (action.equals("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK")) {
                                    int shouldBeTracking = dataAccess.shouldBeTracking();

                                    // While the state is 2, schedule ticks keep being re-armed.
                                    // Returning to 0 resumes location requests.
                                    if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_SCHED_NO) {
                                        locationApiManager.startScheduleTickAlarm();
                                    } else if (shouldBeTracking == IDataAccess.SHOULD_BE_TRACKING_YES) {
                                        locationApiManager.resume();
                                    }
                                } else if (action.equals("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE")) {
                                    locationUpdateHandler.init();
                                } else {
                                    Log.error("Unknown action");
                                }
                            } else {
                                Log.error("Null intent action");
                            }
                        } else {
                            Log.error("Null intent");
                        }
                    } finally {
                        WakeLocks.releaseLocationServiceWakeLock(context);
                    }

                }
            });
        } else {
            // The handler is null until run() creates it. No runnable will run, so the wake lock
            // is released here.
            Log.debug("Null handler");
            WakeLocks.releaseLocationServiceWakeLock(context);
        }
    }

    /**
     * Force gps/network location requests to change their timing events.
     * @return true if success
     */
    boolean forcePingRateChange()
    {
        // Returns false when initThread() has not yet created the manager.
        boolean rc = false;

        if (locationApiManager != null) {
            rc = locationApiManager.forcePingRateChange();
        }

        return rc;
    }

    //
    // ILocationApiManagerListener Callbacks
    //
    @Override
    public void onApiConnected()
    {
        // The update handlers are initialized only once the location API reports a connection.
        activityUpdateHandler.init();
        locationUpdateHandler.init();
    }

    @Override
    public void onLocationDisabled()
    {
        EventData eventData = EventData.createLocationDisabledEvent();
        dataAccess.submitEventData(eventData, true);
    }

    @Override
    public void onLocationTimeout()
    {
        // Each provider counts as available only when it is both enabled and permitted.
        EventData eventData = EventData.createLocationNotAvailableEvent(
                locationApiManager.isGpsLocationEnabled() &&
                        locationApiManager.isGpsLocationPermissionGranted(),
                locationApiManager.isNetworkLocationEnabled() &&
                        locationApiManager.isNetworkLocationPermissionGranted()
        );
        dataAccess.submitEventData(eventData, true);
    }

    @Override
    public void run()
    {
        Log.debug("Thread start");
        // Looper.prepare() must come before new Handler() so that the handler binds to this
        // thread's looper.
        Looper.prepare();
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initThread();
            }
        });

        Log.debug("Entering handler loop");
        // Blocks until signalStop's posted runnable quits the looper.
        Looper.loop();
        Log.debug("Exiting handler loop");
    }

    public void signalStop()
    {
        Log.debug("Stopping thread");

        if (handler != null) {
            // Stopping is posted rather than done directly, so the disconnect runs on this thread
            // after messages already queued. When the handler is null, nothing is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopThread();
                    Looper.myLooper().quit();
                }
            });
        }
    }

    private void stopThread()
    {
        locationApiManager.disconnect();
    }

    //
    // IActivityUpdateListener Callbacks
    //
    @Override
    public void activityUpdate(ActivityUpdate activityUpdate)
    {
        locationUpdateHandler.activityUpdate(activityUpdate);
    }


    @Override
    public void disableLocationUpdates()
    {
        locationApiManager.disableLocationUpdates();
    }

    @Override
    public void enableLocationUpdates(boolean forceRestart)
    {
        locationApiManager.enableLocationUpdates(forceRestart);
    }

    @Override
    public Location getLastKnownLocation(long maxAgeMs)
    {
        return locationApiManager.getLastKnownLocation(maxAgeMs);
    }

    @Override
    public String getLocationModeSettings() {
        return locationApiManager.getLocationModeSettings();
    }

    @Override
    public boolean hasMotionDetectCapability()
    {
        return locationApiManager.hasMotionDetectCapability();
    }

    @Override
    public boolean isGpsLocationEnabled()
    {
        return locationApiManager.isGpsLocationEnabled();
    }

    @Override
    public boolean isGpsLocationPermissionGranted()
    {
        return locationApiManager.isGpsLocationPermissionGranted();
    }

    @Override
    public boolean isNetworkLocationEnabled()
    {
        return locationApiManager.isNetworkLocationEnabled();
    }

    @Override
    public boolean isNetworkLocationPermissionGranted()
    {
        return locationApiManager.isNetworkLocationPermissionGranted();
    }

    //
    // ILocationUpdateListener Callbacks
    //
    @Override
    public void onLocationUpdate(Location location, double speedMph, boolean hasAccelerometerLessThanThreshold, int locationThreadAccuracyReduction, ActivityUpdate activityUpdate)
    {
        locationSendHandler.send(location, speedMph, hasAccelerometerLessThanThreshold, locationThreadAccuracyReduction, activityUpdate);
    }


}
