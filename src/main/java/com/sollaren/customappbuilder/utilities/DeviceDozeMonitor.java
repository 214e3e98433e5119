/*
 * Listens for the system's deep and light device-idle broadcasts, records when each kind of idle
 * period starts and stops, and logs how long it lasted. start registers the one shared instance
 * and keeps the application context and a listener. onReceive reads the current idle flags from
 * PowerManager, updates the times for the kind named by the action, logs them, posts a
 * notification when deep idle ends, and tells the listener about deep idle changes only. stop
 * unregisters it.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.CustomPeriod;
import com.sollaren.customappbuilder.models.CustomPeriodFormatter;
import com.stripe.stripeterminal.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to observe DeviceIdle and LightDeviceIdle state changes.
 */
public class DeviceDozeMonitor extends BroadcastReceiver {

    /**
     * isIdle is true on entry, when date is the start time, and false on exit, when date is the
     * stop time.
     */
    public interface DozeEventListener {
        void onDeepDozeEvent(boolean isIdle, CustomDateTime date);
    }

    private static final Logger Log = LoggerFactory.getLogger(DeviceDozeMonitor.class);
    private static DeviceDozeMonitor instance = null;

    /**
     * Deep and light periods are tracked separately. Entering sets the start and clears the stop,
     * while leaving sets only the stop, so the pair describes the last finished period.
     */
    private CustomDateTime deepDozeStart, deepDozeStop, lightDozeStart, lightDozeStop;
    private DozeEventListener dozeEventListener;
    private Context context;
    private boolean started = false;
    private final CustomDateTimeFormatter dtf = CustomDateTimeFormatter.forPattern("MM/dd/yyyy h:mm:ss a");
    private final CustomPeriodFormatter ptf = new CustomPeriodFormatter();

    private DeviceDozeMonitor() {

    }

    public synchronized static DeviceDozeMonitor getInstance() {
        if (null == instance) {
            instance = new DeviceDozeMonitor();
        }
        return instance;

    }

    /**
     * Each flag stays false when no PowerManager is available.
     */
    private static class PowerManagerStatus {
        private boolean isDeviceIdleMode;
        private boolean isLightDeviceIdleMode;
        private boolean isIgnoringBatteryOptimizations;
    }

    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private static final String ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";

    private PowerManagerStatus getPowerManagerStatus() {
        PowerManagerStatus powerManagerStatus = new PowerManagerStatus();

        PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null != powerMgr) {
            powerManagerStatus.isDeviceIdleMode = powerMgr.isDeviceIdleMode();
            powerManagerStatus.isLightDeviceIdleMode = isLightDeviceIdleMode(powerMgr);
            powerManagerStatus.isIgnoringBatteryOptimizations = powerMgr.isIgnoringBatteryOptimizations("com.att.workforcemanager.sec");
        }

        return powerManagerStatus;
    }

    /**
     * Found by reflection with getDeclaredMethod, which sees only methods declared on the runtime
     * class itself. On any lookup or call failure the error is logged and false is returned, so a
     * failure reads as not idle.
     */
    public boolean isLightDeviceIdleMode(PowerManager powerManager) {
        boolean isLightDeviceIdleMode = false;
        if (null != powerManager) {
            try {
                Method method = powerManager.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                isLightDeviceIdleMode = (Boolean) method.invoke(powerManager);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.error("isLightDeviceIdleMode(): ", e);
            }
        }
        return isLightDeviceIdleMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Validate intent
        if (!Utilities.validateIntentAction(intent, null,
                new String[]{ACTION_DEVICE_IDLE_MODE_CHANGED, ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED}))
            return;
        // Flags are read from PowerManager at handling time, not from the intent.
        PowerManagerStatus powerMgrStatus = getPowerManagerStatus();
        boolean isDeepDoze = false;

        if (intent.getAction().equals(ACTION_DEVICE_IDLE_MODE_CHANGED)) {
            isDeepDoze = true;
        }

        // A deep broadcast reads the deep flag; any other validated action reads the light flag.
        boolean isDozing = (isDeepDoze) ?
                powerMgrStatus.isDeviceIdleMode : powerMgrStatus.isLightDeviceIdleMode;

        // Save start and stop times
        if (isDozing) {
            if (isDeepDoze) {
                deepDozeStart = CustomDateTime.now();
                deepDozeStop = null;
            } else {
                lightDozeStart = CustomDateTime.now();
                lightDozeStop = null;
            }
        } else {
            // If the monitor started during a period, the start is still null here and is logged
            // as Null.
            if (isDeepDoze) {
                deepDozeStop = CustomDateTime.now();
            } else {
                lightDozeStop = CustomDateTime.now();
            }
        }

        // Print length of time asleep
        CustomDateTime startAsleep = (isDeepDoze) ? deepDozeStart : lightDozeStart;
        // Example: deep idle begins at 10:00 and ends at 10:45; on the exit broadcast the period
        // runs from 10:00 to 10:45, so it spans 45 minutes.
        CustomDateTime stopAsleep = (isDeepDoze) ? deepDozeStop : lightDozeStop;
        CustomPeriod diff = new CustomPeriod(startAsleep, stopAsleep);
        String diffFormat = ptf.print(diff);

        Log.warn("Dozing: {} Type: {} Start: {} Stop: {} Length: {} IgnBatOpt: {} Action: {}",
                isDozing,
                (isDeepDoze) ? "Deep" : "Light",
                (null != startAsleep) ? dtf.print(startAsleep) : "Null",
                (isDozing) ? "N/A" : (null != stopAsleep) ? dtf.print(stopAsleep) : "Null",
                (isDozing) ? "N/A" : diffFormat,
                powerMgrStatus.isIgnoringBatteryOptimizations,
                intent.getAction());


        // Only leaving deep idle posts the notification; deepDozeStop was set just above in that
        // case, so its millis give the notification time.
        if (isDeepDoze && !isDozing) {
            // Show message in Notification Center letting users know the device was asleep
            // for a certain period of time.
            NotificationMgr.createNotification(context,
                    1004,
                    context.getString(R.string.app_name),
                    context.getString(com.att.workforcemanager.sec.R.string.doze_message1),
                    context.getString(com.att.workforcemanager.sec.R.string.doze_message2),
                    true, false, true, deepDozeStop.getMillis(), true,
                    "cab_low_importance_channel", null);
        }

        // Notify listener(s) that we are (are not) dozing.
        if (null != dozeEventListener && isDeepDoze) {
            CustomDateTime time = (isDozing) ? startAsleep : stopAsleep;
            dozeEventListener.onDeepDozeEvent(isDozing, time);
        }
    }

    /**
     * Takes effect only when not already started, so later calls keep the first listener. The
     * receiver is registered on the given context, while the application context is kept for
     * PowerManager and for unregistering.
     */
    public void start(Context context, DozeEventListener dozeEventListener) {
        if (!started) {
            Log.debug("Starting device doze monitor");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_DEVICE_IDLE_MODE_CHANGED);
            intentFilter.addAction(ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
            context.registerReceiver(this, intentFilter);
            this.context = context.getApplicationContext();
            this.dozeEventListener = dozeEventListener;
            started = true;
        }
    }

    /**
     * Does nothing unless started. The listener and saved times are kept, and start can register
     * again.
     */
    public void stop() {
        if (started) {
            Log.debug("Stopping device doze monitor");
            context.unregisterReceiver(this);
            started = false;
        }
    }
}
