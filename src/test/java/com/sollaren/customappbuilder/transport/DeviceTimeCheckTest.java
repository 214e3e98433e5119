package com.sollaren.customappbuilder.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/**
 * The device clock against the server's. More than a minute apart, the login screen shows
 * the bad device time dialog; in step, the check ends without one and tells its caller so (as
 * MainActivity's resume waits for). Within the check interval of the last one no check is made.
 */
@RunWith(HostRunner.class)
public class DeviceTimeCheckTest
{
    private static final String TAG = "com.sollaren.customappbuilder.DeviceTimeManager";

    @Test
    public void clockOffByAMinuteShowsTheDialogAndAClockInStepDoesNot()
    {
        Host.server().state().setClockSkew(Duration.ofMinutes(5));
        MainActivity main = Session.startToLogin();
        Host.waitFor("the bad device time dialog", () -> dialog(main) != null && dialog(main).getDialog() != null);
        assertTrue(Host.texts(dialog(main).getDialog().getWindow().getDecorView()).contains(main.getString(R.string.bad_device_time)));
        dialog(main).dismiss();

        Host.server().state().setClockSkew(Duration.ZERO);
        Boolean[] failed = {null};
        assertFalse("no check within the interval", DeviceTimeManager.INSTANCE.checkDeviceTime(main, null, result -> failed[0] = result));
        // the phone's clock is the host's: the last check becomes one made an interval ago
        IDataAccess da = DataAccess.getInstance();
        da.saveLastDeviceTimeCheckAtMs(da.getLastDeviceTimeCheckAtMs() - DeviceTimeManager.CHECK_INTERVAL_MS);
        assertTrue(DeviceTimeManager.INSTANCE.checkDeviceTime(main, null, result -> failed[0] = result));
        Host.waitFor("the time check", () -> failed[0] != null);
        assertFalse(failed[0]);
        assertNull(dialog(main));
    }

    private static DialogFragment dialog(MainActivity activity)
    {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
