/*
 * Lighter base activity for screens built directly on FragmentActivity. It applies the selected
 * culture's locale on creation, then registers the push receiver and starts visibility tracking
 * and location updates on resume, and stops all three on pause. Unlike the action-bar base above,
 * it keeps no saved flags, does not intercept soft keys and does not check device time.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.LocaleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base {@link Activity} class that is derived from {@link FragmentActivity}
 *
 */
public class BaseFragmentActivity extends FragmentActivity {
    protected static final Logger Log = LoggerFactory.getLogger(BaseFragmentActivity.class);

    protected FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Built from the fragment manager captured at field initialization; register and unregister
     * are paired with onResume and onPause.
     */
    protected PushReceivedBroadcastReceiver pushReceivedBroadcastReceiver = new PushReceivedBroadcastReceiver(fragmentManager);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
    }

    @Override
    public void onPause() {
        super.onPause();
        pushReceivedBroadcastReceiver.unregister(this);
        AppVisibilityMonitor.getInstance().onActivityPause();
        LocationMgr.INSTANCE.disableLocationUpdates(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        pushReceivedBroadcastReceiver.register(this);
        AppVisibilityMonitor.getInstance().onActivityResume(this);
        LocationMgr.INSTANCE.enableLocationUpdates(this, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
