/*
 * Base activity for screens that use the app-compat action bar. It applies the selected culture's
 * locale on creation, and ties a push receiver, app-visibility tracking and location updates to
 * the resume/pause cycle. Soft left and right key presses become app broadcasts instead of going
 * through normal key handling. Two private flags survive recreation through the saved-state
 * bundle: one suppresses recreation on configuration changes, and one records whether signature
 * capture is visible. Lifecycle callbacks set isPaused and isDestroyed, which let safePopBackstack
 * defer fragment pops until the activity is in the foreground again.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.LocaleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base {@link Activity} class
 *
 */
public class BaseActionBarActivity extends AppCompatActivity {
    protected static final Logger Log = LoggerFactory.getLogger(BaseActionBarActivity.class);

    protected static String DOWNLOAD_IN_PROGRESS = "download_in_progress";
    protected static String DOWNLOAD_MESSAGE = "download_message";

    /**
     * Bundle keys under which onSaveInstanceState stores, and onCreate restores, the two private
     * flags below.
     */
    private static final String SUPPRESS_ACTIVITY_RECREATE = "suppress_activity_recreate";
    private static final String SIGNATURE_ACTIVITY_VISIBLE = "signature_activity_visible";

    /**
     * Captured during field initialization, before onCreate runs. The same manager is shared by
     * the push receiver, every dialog helper and safePopBackstack.
     */
    protected FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Registered in onResume and unregistered in onPause, so the calls always come in matched
     * pairs.
     */
    protected PushReceivedBroadcastReceiver pushReceivedBroadcastReceiver = new PushReceivedBroadcastReceiver(fragmentManager);
    protected ProgressDialog pd;
    /**
     * Created lazily by safePopBackstack on its first deferral. The no-argument Handler binds to
     * the looper of the thread that creates it.
     */
    protected Handler handler;

    protected boolean downloadInProgress;
    protected String downloadMessage;
    /**
     * Set in onPause and cleared in onResume. isDestroyed turns true in onDestroy and is never
     * reset, so a destroyed activity stays marked even if callbacks fire afterwards.
     */
    protected boolean isPaused;
    protected boolean isDestroyed;

    private boolean signatureActivityVisible;
    /**
     * When true, configuration changes reapply the locale instead of recreating the activity. Once
     * set by suppressActivityRecreate() it stays true, even across saved state.
     */
    private boolean suppressActivityRecreate;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // For the two soft keys, both down and up events are consumed by returning true, but a
        // broadcast goes out only on ACTION_DOWN, so each press sends exactly one broadcast. All
        // other keys take the normal dispatch path.
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (action == KeyEvent.ACTION_DOWN) {
                    Broadcast.send("com.sollaren.customappbuilder.broadcast.SOFT_KEY_LEFT_DOWN");
                }

                return true;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (action == KeyEvent.ACTION_DOWN) {
                    Broadcast.send("com.sollaren.customappbuilder.broadcast.SOFT_KEY_RIGHT_DOWN");
                }

                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.debug("onConfigurationChanged(): newConfig={}", newConfig);

        // With suppression on, the activity keeps running and only the selected culture's locale
        // is reapplied. Otherwise recreate() rebuilds the activity, and onCreate applies the
        // locale again.
        if (suppressActivityRecreate) {
            Log.warn("onConfigurationChanged(): Suppressing activity recreate");
            LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
        } else {
            Log.warn("onConfigurationChanged(): Recreating activity");
            recreate();
        }
    }

    /**
     * Applies the selected locale and restores the saved state flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied right after super.onCreate, before subclasses such as FormActivity
        // call setContentView, so their layouts inflate with the selected culture.
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());

        // The bundle is null on a first launch, which leaves both flags false.
        if (savedInstanceState != null) {
            suppressActivityRecreate = savedInstanceState.getBoolean(SUPPRESS_ACTIVITY_RECREATE, false);
            signatureActivityVisible = savedInstanceState.getBoolean(SIGNATURE_ACTIVITY_VISIBLE, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        pushReceivedBroadcastReceiver.unregister(this);
        AppVisibilityMonitor.getInstance().onActivityPause();
        LocationMgr.INSTANCE.disableLocationUpdates(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        pushReceivedBroadcastReceiver.register(this);
        AppVisibilityMonitor.getInstance().onActivityResume(this);
        LocationMgr.INSTANCE.enableLocationUpdates(this, true);

        // MainActivity is excluded from the device-time check here; every other subclass runs the
        // check on each resume.
        if (!(this instanceof MainActivity)) {
            DeviceTimeManager.INSTANCE.checkDeviceTime(this, null, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SUPPRESS_ACTIVITY_RECREATE, suppressActivityRecreate);
        outState.putBoolean(SIGNATURE_ACTIVITY_VISIBLE, signatureActivityVisible);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * This is to ensure popping the backstack is only executed when the activity is visible
     */
    public void safePopBackstack() {
        // The runnable runs once straight away. While the activity is paused but alive, it reposts
        // itself every 1000 ms; once a resume clears isPaused, it pops once. If the activity is
        // destroyed first, the next run stops without popping. Example: paused at call time and
        // resumed 2.5 s later, the checks at 0, 1 and 2 s defer and the check at 3 s pops.
        Runnable backstackRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPaused && !isDestroyed) {
                    Log.debug("Activity is paused - delaying popBackStack");
                    // Created on the first deferral, on the thread running this code; later
                    // retries reuse it.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.postDelayed(this, 1000L);
                } else if (!isDestroyed) {
                    Log.debug("Executing popBackStack");
                    fragmentManager.popBackStack();
                } else {
                    Log.debug("Activity is destroyed - aborting popBackStack");
                }
            }
        };

        backstackRunnable.run();
    }

    /**
     * Notify this activity when the signature capture activity is in the foreground.
     *
     * @param visible Is signature capture activity visible or not?
     */
    public void setSignatureActivityVisible(boolean visible) {
        Log.debug("setSignatureActivityVisible(): visible={}", visible);
        this.signatureActivityVisible = visible;
    }

    /**
     * One tag per dialog type. These overloads take message text, while the int overloads below
     * take a resource id. The alert's fourth argument is fixed at 0.
     */
    public void showAlertDialogFragment(int id, String msg, long delay) {
        FragmentManager fm = fragmentManager;
        AlertDialogFragment.newInstance(id, msg, delay, 0L)
                .show(fm, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
    }

    public void showConfirmDialogFragment(int id, String msg, Object extra) {
        FragmentManager fm = fragmentManager;
        ConfirmDialogFragment.newInstance(id, msg, extra)
                .show(fm, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    /**
     * One-way switch that changes how onConfigurationChanged reacts, as described at the field.
     */
    public void suppressActivityRecreate() {
        Log.debug("suppressActivityRecreate(): true");
        suppressActivityRecreate = true;
    }

    public void showAlertDialogFragment(int id, int resId, long delay) {
        FragmentManager fm = fragmentManager;
        AlertDialogFragment.newInstance(id, resId, delay, 0L)
                .show(fm, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
    }

    public void showConfirmDialogFragment(int id, int resId, Object extra) {
        FragmentManager fm = fragmentManager;
        ConfirmDialogFragment.newInstance(id, resId, extra)
                .show(fm, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    public PushReceivedBroadcastReceiver getPushReceivedBroadcastReceiver() {
        return pushReceivedBroadcastReceiver;
    }
}
