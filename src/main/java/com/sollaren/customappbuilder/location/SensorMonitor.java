package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the accelerometer sensor to detect motion
 */
public class SensorMonitor implements SensorEventListener
{
    private static final Logger Log = LoggerFactory.getLogger(SensorMonitor.class);

    /**
     * Force is the change in the summed axes between events, e.g. (0, 0, 9.8) to (0.6, 0.5, 9.8)
     * gives 1.1, which is above this threshold.
     */
    private static final float FORCE_THRESHOLD = 1.0f; // for motion detection
    private static final int MOTION_THRESHOLD = 1; // to trigger motion - must be > 0
    /**
     * This counts monitoring windows, not events. Each window with motion adds one and each
     * without subtracts one, and the count stays between 0 and this value.
     */
    private static final int MOTION_INSTANCE_THRESHOLD = 6; // to trigger moving - must be > 0

    private ISensorMotionListener sensorMotionListener;

    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;

    // NOTE: sensor event times are in nanoseconds; startedAt and monitorDuration are in milliseconds
    private long now = 0;
    private long timeDiff = 0;
    private long lastUpdate = 0;
    private long firstUpdate = 0;
    /**
     * This is set from SystemClock.elapsedRealtime(), so it and monitorDuration share milliseconds
     * and keep counting through deep sleep.
     */
    private long startedAt;
    private long monitorDuration;

    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float lastZ = 0.0f;

    private float x = 0.0f;
    private float y = 0.0f;
    private float z = 0.0f;

    private float force = 0.0f;

    private int motionCounter = 0;
    private int motionInstanceCounter = 0;
    private boolean acceptSensorChanges = false;

    public SensorMonitor(Context context, ISensorMotionListener sensorMotionListener)
    {
        this.context = context;
        this.sensorMotionListener = sensorMotionListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void abort()
    {
        Log.debug("Aborting motion check");

        stop(true);
    }

    public void monitorDuration()
    {
        // if still waiting for motion to be detected, check if the monitor duration has exceeded the specified duration
        if (acceptSensorChanges)
        {
            Log.debug("Monitoring motion check duration");

            // The window is otherwise closed only from onSensorChanged, so this fallback ends it
            // at one and a half times the duration. For example, a 10000 ms window times out 15000
            // ms after start().
            if ((SystemClock.elapsedRealtime() - startedAt) > (monitorDuration * 1.5))
            {
                Log.debug("Motion check duration timeout");

                // no motion detected
                stop(false);
                if (motionInstanceCounter > 0) motionInstanceCounter--;
                Log.debug("Monitor duration complete - motion not detected - instance:{}", motionInstanceCounter);
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {
        // ignore
    }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        if (acceptSensorChanges)
        {
            // Event timestamps are nanoseconds; they are compared only with each other and are
            // divided by 1000000 before being compared with monitorDuration.
            now = event.timestamp;

            // first get the axis force
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // do we have a "previous" x,y,z?
            if (lastUpdate == 0)
            {
                // The first event after start() only sets the baseline and the window start; no
                // force is measured from it.
                lastUpdate = firstUpdate = now; // only happens once
                lastX = x;
                lastY = y;
                lastZ = z;
            }
            else
            {
                // how much time has passed since the last update?
                // (though really not that particularly important unless they
                //  are taking insanly long to read the channels)
                timeDiff = now - lastUpdate;
                // Events with an equal or earlier timestamp are skipped, so they neither count nor
                // move the baseline.
                if (timeDiff > 0)
                {
                    // calculate force of motion
                    force = Math.abs(x + y + z - lastX - lastY - lastZ);

                    // register the force enough?
                    if (Float.compare(force, FORCE_THRESHOLD) > 0 )
                    {
                        Log.debug("Motion detected");

                        // yup, count it
                        motionCounter++;

                        // are we at threshold yet?
                        if (motionCounter == MOTION_THRESHOLD)
                        {
                            // With firstUpdate at 0 the elapsed check below measures from boot
                            // time, so it normally passes on this same event and closes the window
                            // as soon as motion is counted.
                            Log.debug("Motion detected threshold achieved: {}", MOTION_THRESHOLD);

                            // reset the measurement controls
                            firstUpdate = 0;
                        }
                    }

                    // save current values to compare
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    lastUpdate = now;

                    // have we enough time passed yet?
                    if (((now - firstUpdate) / 1000000L) > monitorDuration)
                    {
                        // Passing false ends the window but keeps motionInstanceCounter for the
                        // next start().
                        stop(false);

                        if (motionCounter >= MOTION_THRESHOLD)
                        {
                            // no need to keep monitoring, there was movement we know
                            if (motionInstanceCounter < MOTION_INSTANCE_THRESHOLD) motionInstanceCounter++;
                            Log.debug("Monitor duration complete - motion detected - instance:{}", motionInstanceCounter);

                            // onMotion(0) fires when the count rises from 0 to 1, counts 2 to 5
                            // report nothing, and because the count is capped every further motion
                            // window at 6 reports 100 again.
                            if (motionInstanceCounter == 1)
                            {
                                sensorMotionListener.onMotion(0);
                            }
                            else if (motionInstanceCounter >= MOTION_INSTANCE_THRESHOLD)
                            {
                                sensorMotionListener.onMotion(100);
                            }
                        }
                        else
                        {
                            if (motionInstanceCounter > 0) motionInstanceCounter--;
                            Log.debug("Monitor duration complete - motion not detected - instance:{}", motionInstanceCounter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call opens a new window: the baseline and motion count reset, but the instance count
     * does not.
     */
    public void start(long monitorDuration)
    {
        Log.debug("Starting motion check - duration:{}", monitorDuration);

        this.monitorDuration = monitorDuration;

        // reset the sensor values
        lastUpdate = 0;

        // reset the motion counter
        motionCounter = 0;

        acceptSensorChanges = true;
        startedAt = SystemClock.elapsedRealtime();

        // register for events
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Events still queued after unregistering are ignored because acceptSensorChanges is cleared
     * first. Passing true, as abort() does, also resets the instance count to zero.
     */
    public void stop(boolean resetInstanceCounter)
    {
        Log.debug("Stopping motion check");

        acceptSensorChanges = false;

        sensorManager.unregisterListener(this);

        if (resetInstanceCounter)
        {
            motionInstanceCounter = 0;
        }
    }
}
