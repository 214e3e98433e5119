package com.sollaren.customappbuilder.location;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.SplashActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.stripe.stripeterminal.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that owns the LocationThread and keeps a notification shown through the foreground
 * calls.
 */
public class LocationService extends Service
{
    private static final Logger Log = LoggerFactory.getLogger(LocationService.class);
    private final Binder binder = new LocalBinder();
    private LocationThread locationThread = null;

    /**
     * Binder for in-process clients. It hands back this service instance.
     */
    public class LocalBinder extends Binder
    {
        public LocationService getService()
        {
            return LocationService.this;
        }
    }

    /**
     * Initialize a foreground service, where indicated intent will be invoked
     * when the user taps on its notification.
     * @param activityClass - activity to invoke
     * @param extras - optional bundle containing activity parameters
     */
    private void startForeground(Class<?> activityClass, Bundle extras)
    {
        final Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (extras!= null) {
            intent.putExtras(extras);
        }

        Notification note = NotificationMgr.createNotification(this,
                1003,
                getString(R.string.app_name),
                getString(com.att.workforcemanager.sec.R.string.tap_to_launch, getString(R.string.app_name)),
                null,
                false,
                true,
                false,
                -1L,
                false,
                "cab_low_importance_channel",
                intent);

        // On Android 12 and later, startForeground can throw
        // ForegroundServiceStartNotAllowedException. It is logged and reported, and the service
        // keeps running without foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(1003, note);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Log.error("startForeground(): ", e);
                Analytics.INSTANCE.locationServiceStartFailed("startForeground");
            }
        } else {
            startForeground(1003, note);
        }
    }

    /**
     * Force gps/network location requests to change their timing events.
     * @return tracking state, or -1 if the change could not be forced
     */
    public int forcePingRateChange()
    {
        // Returns -1 only when tracking is 0 and the change could not be forced. Any other
        // tracking state is returned unchanged.
        int shouldBeTracking = DataAccess.getInstance().shouldBeTracking();

        if (shouldBeTracking == DataAccess.SHOULD_BE_TRACKING_YES) {
            if (locationThread == null || !locationThread.forcePingRateChange()) {
                shouldBeTracking = -1;
            }
        }

        return shouldBeTracking;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.debug("onBind");
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        enableMainScreenNotification();
        Log.debug("Service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This blocks until the location thread's looper has quit.
        stopTracking();
        stopForeground(true);
        Log.debug("Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The wake lock is taken only when a thread exists. dispatchIntents releases it on every
        // path.
        if (locationThread != null) {
            WakeLocks.acquireLocationServiceWakeLock(getApplicationContext());
            locationThread.dispatchIntents(intent);
        }

        // Because the service is sticky, it may be restarted with a null intent. dispatchIntents
        // logs that case and releases the wake lock.
        return START_STICKY;
    }

    public void startTracking()
    {
        // Repeated calls start no second thread.
        if (locationThread == null) {
            Log.debug("Launching thread");
            locationThread = new LocationThread(getApplicationContext(),
                    DataAccess.getInstance(),
                    !Utilities.isFeaturePhone());
            locationThread.start();
        }
    }

    public void stopTracking()
    {
        if (locationThread != null) {
            Log.debug("Stopping thread");
            locationThread.signalStop();

            try {
                // If the join is interrupted, the reference is still cleared.
                locationThread.join();
            } catch (InterruptedException e) {
                Log.error("stopTracking(): ", e);
            }

            locationThread = null;
        }
    }

    public void enableCrewTimekeepingScreenNotification(Bundle extras)
    {
        startForeground(CrewTimekeepingActivity.class, extras);
    }

    public void enableMainScreenNotification()
    {
        startForeground(SplashActivity.class, null);
    }

    public void enableTimekeepingScreenNotification(Bundle extras)
    {
        startForeground(TimekeepingActivity.class, extras);
    }

    public void enableTransferScreenNotification(Bundle extras)
    {
        startForeground(TransferActivity.class, extras);
    }
}
