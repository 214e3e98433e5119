/*
 * Runs app-wide startup in two stages and owns the bound location service. onCreate stores the
 * instance in a static context and calls init, which sets up crash reporting, logging,
 * notification channels, doze, network and location monitoring and the Stripe Terminal delegate on
 * the calling thread, then starts InitWorker. That background thread updates data, assigns da,
 * configures logging, analytics, transport, time and jobs, runs logged-in tasks, sends
 * APP_STARTUP_COMPLETE and only then sets appStartupComplete. startLocationService and
 * stopLocationService start or stop the foreground LocationService and bind or unbind it, and
 * locationServiceConnection stores the bound instance. The static context, da and Log are shared
 * by the instance methods, InitWorker and the static helpers.
 */
package com.sollaren.customappbuilder.main;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.work.Configuration;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.DataUpdater;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.jobs.WMJobManagerAdapterImpl;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.SplashActivity;
import com.sollaren.customappbuilder.ui.view.AlertDialogWrapper;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeviceDozeMonitor;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.stripe.stripeterminal.R;
import com.stripe.stripeterminal.TerminalApplicationDelegate;

import java.util.List;
import java.util.Set;

import dagger.hilt.android.HiltAndroidApp;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HiltAndroidApp(Application.class)
public class MainApp extends Hilt_MainApp implements Configuration.Provider
{
    public static final String USER_ID = "USER_ID";
    public static final String USERNAME = "USERNAME";
    public static final String DEVICE_ID = "DEVICE_ID";
    /**
     * Assigned in onCreate and returned by getAppContext and getInstance, so both give null before
     * onCreate runs.
     */
    private static Context context;
    /**
     * Assigned only by InitWorker, after DataUpdater.update has finished, so it is null until that
     * thread reaches that step.
     */
    private static IDataAccess da;
    /**
     * Assigned in init right after LogFileLayout.initLogging. When init is skipped it stays null,
     * so every method here that logs assumes init has run.
     */
    private static Logger Log;

    /**
     * Set only after the start and bind calls return without throwing, and cleared by
     * stopLocationService or onServiceDisconnected, which lets a later startLocationService start
     * the service again.
     */
    private boolean locationServiceStarted;
    /**
     * onCreate sets this to false, and it becomes true only as the last step of InitWorker, after
     * APP_STARTUP_COMPLETE has been sent. A receiver that checks isAppStartupComplete as soon as
     * it gets that broadcast can therefore still read false.
     */
    private boolean appStartupComplete;

    private LocationService locationService;

    // When set (e.g. for Robolectric tests), app initialization is skipped
    private boolean testMode = false;

    private ServiceConnection locationServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // A null binder leaves locationService unset and skips the schedule check.
            if (service != null)
            {
                Log.debug("Location service connected");

                // The cast relies on LocationService returning its LocalBinder, which holds
                // because the binding is to a service in this same process.
                LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
                locationService = binder.getService();

                // Runs on every connection, including a reconnect after onServiceDisconnected and
                // a later restart.
                da.checkTrackingSchedule();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.debug("Location service disconnected");
            locationService = null;
            locationServiceStarted = false;
        }
    };

    private class InitWorker extends Thread
    {
        @Override
        public void run()
        {
            // Lowers this thread's scheduling priority so the work below competes less with the
            // main thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Every later step here runs after this update has finished, including the first
            // assignment of da.
            new DataUpdater(context, EncryptDecryptFactory.create()).update();

            da = DataAccess.getInstance();
            LogFileLayout.setDeviceId(da.getDeviceId(context));

            // Logging was switched on in init, so when the debug setting is off it is stopped here
            // and the files already written are deleted.
            if (!da.getDebugLoggingEnabled())
            {
                LogFileLayout.stopLogging(MainApp.this);
                LogFileLayout.deleteExistingLogFiles(MainApp.this);
            }

            (new FileCleaner(context)).clean();

            // Must come after da is assigned above, because this static method reads da directly.
            initAnalyticsWithCustomKeys();

            TransportManager.getInstance().init(context);
            // Needs the API client that TransportManager exposes, so it must follow
            // TransportManager.init.
            DeviceTimeManager.INSTANCE.init(da, TransportManager.getInstance().getCabApiClient(), new AlertDialogWrapper());

            da.startFirebase(context, true);

            JobMgr.getInstance().init(context, da);

            doLoggedInStartupTasks();

            clearPermissionRequestInProgressFlag();

            // The broadcast is sent before appStartupComplete is set, which is why a receiver may
            // still see false.
            Broadcast.send(context, Broadcast.APP_STARTUP_COMPLETE);

            appStartupComplete = true;

            Log.debug("App startup complete");
        }
    }

    /**
     * Reads the saved permission set, passes it through PermissionManager.clearRequestInProgress
     * and saves what comes back.
     */
    private void clearPermissionRequestInProgressFlag()
    {
        Set<String> permissionSet = da.getPermissionHistory();

        Log.debug("clearPermissionRequestInProgressFlag(): Clearing {}", permissionSet);

        da.savePermissionHistory(PermissionManager.clearRequestInProgress(permissionSet));
    }

    private void doLoggedInStartupTasks()
    {
        // Skips all five steps unless the user database is open and someone is logged in.
        // Otherwise the terminated event is sent before the startup event, and the location
        // service is started last.
        if (da.isUserDatabaseOpen() && da.isLoggedIn())
        {
            da.checkSelectedDomainIndexIfAppWasUpdated();
            da.updatePushRegIfAppWasUpdated();
            sendAppTerminatedEvent();
            sendAppStartupEvent();
            startLocationService();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private List<ApplicationExitInfo> getAppExitReasons(int maxCount)
    {
        // A null package name returns this app's own exit records. Pid 0 means records from every
        // process, up to maxCount of them. The call exists only on Android R and later.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        return am.getHistoricalProcessExitReasons(null, 0, maxCount);
    }

    private void init(Application application)
    {
        // Crash reporting starts before logging, so failures during the rest of init can still be
        // reported.
        initAnalyticsAndCrashReporting(application);

        LogFileLayout.initLogging(context, false, true);
        Log = LoggerFactory.getLogger(MainApp.class);

        Log.info("Starting CAB {}", Utilities.getAppVersion(this));

        logAppExitReason();

        if (SonimSentrifyManager.isSentrifySupported())
        {
            SonimSentrifyManager.register("com.att.workforcemanager.sec");
        }

        NotificationMgr.createChannels(this);

        // The doze callback can fire before InitWorker finishes, which is why sendDozeEvent checks
        // the startup flag and da before doing anything.
        DeviceDozeMonitor.getInstance().start(this, (isDoze, timestamp) -> sendDozeEvent(isDoze, timestamp));

        NetworkMonitor.getInstance().init(this);
        LocationMgr.INSTANCE.init(this, (LocationManager) getSystemService(LOCATION_SERVICE));

        TerminalApplicationDelegate.onCreate(this);

        (new MainApp.InitWorker()).start();
    }

    /**
     * Initialize analytics custom keys
     * <p>
     * This allows Analytics to track specific information.
     */
    public static void initAnalyticsWithCustomKeys()
    {
        // When the user database is not open, no user id or custom properties are set at all.
        if (da.isUserDatabaseOpen())
        {
            CustomProperties customProperties = new CustomProperties();

            String userId = da.getUserId();
            customProperties.set(USER_ID, userId);
            AppCenter.setUserId(userId);

            if (BuildConfigUtils.isCabInternal())
            {
                // On internal builds this user name replaces the user id set just above as the
                // AppCenter user id, while the id is still kept as a custom property.
                String username = da.getUserName();
                // Internal builds identify the user by user name
                AppCenter.setUserId(username);
                customProperties.set(USERNAME, username);
            }

            customProperties.set(DEVICE_ID, da.getDeviceId(context));

            AppCenter.setCustomProperties(customProperties);
        }
    }

    private void logAppExitReason()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Logs up to five recent exit records, each with a formatted timestamp, reason code,
            // importance and description.
            List<ApplicationExitInfo> list = getAppExitReasons(5);

            if (list.size() > 0)
            {
                for (ApplicationExitInfo info : list)
                {
                    Log.debug("App exit reason: timestamp={}, reason={}, importance={}, description={}",
                            CustomDateTimeFormatter.getShortDateTimeFormatter().print(info.getTimestamp()), info.getReason(), info.getImportance(), info.getDescription());
                }
            }
            else
            {
                Log.debug("App exit reason: None available");
            }
        }
        else
        {
            Log.debug("App exit reason: Not supported");
        }
    }

    private void sendAppStartupEvent()
    {
        Log.debug("sendAppStartupEvent(): Enter");

        // Each event is stamped with the last known location from LocationMgr.
        Location lastKnownLocation = LocationMgr.INSTANCE.getLastKnownLocation(this, 70000L);
        EventData eventData = EventData.createAppStartupEvent(lastKnownLocation);
        da.submitEventData(eventData, false);
    }

    private void sendAppTerminatedEvent()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            Log.debug("sendAppTerminatedEvent(): Enter");

            List<ApplicationExitInfo> list = getAppExitReasons(1);

            // With maxCount 1, only the most recent exit is reported; an empty list just logs that
            // nothing is available.
            if (list.size() == 1)
            {
                Location lastKnownLocation = LocationMgr.INSTANCE.getLastKnownLocation(this, 70000L);
                ApplicationExitInfo info = list.get(0);
                EventData eventData = EventData.createAppTerminatedEvent(info.getReason(), info.getTimestamp(), lastKnownLocation);
                da.submitEventData(eventData, false);
            }
            else
            {
                Log.debug("sendAppTerminatedEvent(): No app exit info available");
            }
        }
        else
        {
            Log.debug("sendAppTerminatedEvent(): Not supported");
        }
    }

    private void sendDozeEvent(boolean isDoze, CustomDateTime timestamp)
    {
        // For example, a doze change before InitWorker has finished, or while no one is logged in,
        // only writes a debug line, and no event is submitted.
        if (appStartupComplete)
        {
            if (da != null)
            {
                if (da.isUserDatabaseOpen() && da.isLoggedIn())
                {
                    Log.debug("sendDozeEvent(): dozing={}, timestamp={}", isDoze, timestamp.toString());

                    Location lastKnownLocation = LocationMgr.INSTANCE.getLastKnownLocation(this, 70000L);
                    EventData eventData = EventData.createDozeEvent(isDoze, timestamp, lastKnownLocation);
                    da.submitEventData(eventData, true);
                }
                else
                {
                    Log.debug("sendDozeEvent(): User not logged in");
                }
            }
            else
            {
                Log.debug("sendDozeEvent(): Data access not initialized yet");
            }
        }
        else
        {
            Log.debug("sendDozeEvent(): App startup not complete");
        }
    }

    /**
     * Initializes Analytics and turn on automatic crash reporting
     *
     * @param application current application
     */
    public void initAnalyticsAndCrashReporting(Application application)
    {
        try
        {
            final ApplicationInfo ai = getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key is turned into NameNotFoundException, so it goes through the same
            // catch as a missing package and AppCenter is never started.
            String appCenterKey = ai.metaData.getString("com.sollaren.customappbuilder.analytics.API_KEY");
            if (appCenterKey == null)
            {
                throw new PackageManager.NameNotFoundException("Analytics/Crash API KEY key not found");
            }
            AppCenter.start(application, appCenterKey, Analytics.class, Crashes.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;
        appStartupComplete = false;

        // Under Robolectric or in test mode init is skipped, so InitWorker never runs and Log and
        // da stay null.
        if (!Utilities.isRoboUnitTest() && !testMode)
        {
            init(this);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Passes memory-trim levels on to the Stripe Terminal delegate, which was started in init.
        TerminalApplicationDelegate.onTrimMemory(this, level);
    }

    /**
     * Synchronized with stopLocationService so that two callers cannot both start and bind the
     * service.
     */
    public synchronized void startLocationService()
    {
        if (!locationServiceStarted)
        {
            Log.debug("Starting location service");

            Intent locationServiceIntent = new Intent(this, LocationService.class);

            // On Android S and later startForegroundService can throw
            // ForegroundServiceStartNotAllowedException, so only that path catches it; the
            // exception class does not exist on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                try
                {
                    startForegroundService(locationServiceIntent);
                    bindService(locationServiceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
                    // Not reached when the start throws, so the flag stays false and a later call
                    // tries again.
                    locationServiceStarted = true;
                }
                catch (ForegroundServiceStartNotAllowedException e)
                {
                    Log.error("startLocationService(): ", e);

                    // A launcher-style intent with NEW_TASK, since it is started from a
                    // notification outside any activity.
                    Intent activityIntent = new Intent(this, SplashActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.setAction(Intent.ACTION_MAIN);
                    activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    Context appContext = MainApp.getAppContext();
                    String title = appContext.getString(R.string.app_name);
                    String message = getString(com.att.workforcemanager.sec.R.string.service_launch_failed_notification);
                    long nextTimerFire = System.currentTimeMillis();
                    // Posts notification id 1010 on the high-importance channel; the tap opens the
                    // splash screen.
                    NotificationMgr.createNotification(appContext, 1010, title, message, null, true, false, false, nextTimerFire,
                            true, "cab_high_importance_channel", activityIntent);

                    Log.debug("startLocationService(): Location service start failed notification created");

                    com.sollaren.customappbuilder.analytics.Analytics.INSTANCE.locationServiceStartFailed("startLocationService");
                }
            }
            else
            {
                startForegroundService(locationServiceIntent);
                bindService(locationServiceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
                locationServiceStarted = true;
            }
        }
        else
        {
            Log.debug("Location service already started");
        }
    }

    public synchronized void stopLocationService()
    {
        if (locationServiceStarted)
        {
            Log.debug("Stopping location service");

            // Unbinds before stopping the service; the connection object is the same one used for
            // binding.
            unbindService(locationServiceConnection);
            Intent locationServiceIntent = new Intent(this, LocationService.class);
            stopService(locationServiceIntent);
            locationService = null;
            locationServiceStarted = false;
        }
        else
        {
            Log.debug("Location service not started");
        }
    }

    public boolean isLocationServiceStarted()
    {
        return locationServiceStarted;
    }

    public boolean isAppStartupComplete()
    {
        return appStartupComplete;
    }

    public static Context getAppContext()
    {
        return context;
    }

    public static MainApp getInstance()
    {
        // The cast holds because context is only ever assigned the MainApp instance, in onCreate.
        return ((MainApp) context);
    }

    public LocationService getLocationService()
    {
        return locationService;
    }

    @Override
    public Configuration getWorkManagerConfiguration()
    {
        // WorkManager reads its configuration from this provider instead of from a default setup.
        return WMJobManagerAdapterImpl.getWorkManagerConfiguration();
    }

    public boolean getTestMode()
    {
        return testMode;
    }

    public void setTestMode(boolean testMode)
    {
        // This flag is only read in onCreate, so it affects startup only if it is set before
        // onCreate runs.
        this.testMode = testMode;
    }
}
