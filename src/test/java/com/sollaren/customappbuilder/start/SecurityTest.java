package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import server.ServerState;

/** A rooted phone is warned at login, and logged out once the company raises its security level to Elevated. */
@RunWith(HostRunner.class)
public class SecurityTest
{
    @Test
    public void rootedDeviceIsLoggedOutAtElevatedLevel()
    {
        // the user's phone has a screen lock; root is simulated with the app's test hook ("rtm",
        // an adb broadcast), as the host presents a phone that isn't rooted
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        app.sendBroadcast(new Intent("com.sollaren.customappbuilder.broadcast.TEST").putExtra("mode", "rtm").putExtra("en", 1));
        ServerState server = Host.server().state();

        MainActivity main = Session.startToLogin();
        AlertDialogFragment alert = Host.dialog(main, AlertDialogFragment.class);
        assertTrue(Host.texts(alert.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.device_insecure_error)));
        alert.getDialog().findViewById(R.id.buttonOK).performClick();

        // at the Regular level the rooted phone may sign in; after the company raises the level,
        // the next refresh brings the setup and the app logs the user out
        MainActivity menu = Session.signInToMenu(main, Session.ALICE, Session.ALICE_PASSWORD);
        server.setHandsetSecurityLevel("Elevated");
        Session.gpsFix(47.6, -122.3);
        Session.pressMenuItem(menu, R.id.main_menu_refresh);
        MainActivity restarted = Host.follow(menu, MainActivity.class);
        Host.waitFor("the login screen after logout", () -> Session.loginFragment(restarted) != null);
        assertEquals(app.getString(R.string.device_rooted), ShadowToast.getTextOfLatestToast());
        assertFalse(DataAccess.getInstance().isLoggedIn());
        assertEquals(Session.ALICE, server.signouts().get(0).get("UserName").getAsString());

        // signing in again is refused by the server (403, code "993")
        int toasts = ShadowToast.shownToastCount();
        Session.signIn(restarted, Session.ALICE, Session.ALICE_PASSWORD);
        Host.waitFor("the refusal", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.device_rooted), ShadowToast.getTextOfLatestToast());
        assertFalse(DataAccess.getInstance().isLoggedIn());
    }
}
