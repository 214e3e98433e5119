package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, log out. */
@RunWith(HostRunner.class)
public class LoginTest
{
    @Test
    public void startLogInAndOut()
    {
        // The splash waits for the app's start-up, then MainActivity shows the login screen
        MainActivity main = Session.startToLogin();
        assertTrue(MainApp.getInstance().isAppStartupComplete());
        assertFalse(DataAccess.getInstance().isLoggedIn());
        Context context = main.getApplicationContext();

        // An empty user name is refused before anything is sent
        Session.signIn(main, "", Session.ALICE_PASSWORD);
        assertEquals(context.getString(R.string.uname_toast), ShadowToast.getTextOfLatestToast());

        // a wrong password: the server's answer is shown and the login screen stays
        Session.signIn(main, Session.ALICE, "wrong");
        Host.waitFor("the login error", () -> context.getString(R.string.invalid_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppStart.firstScreen(main) instanceof LoginFragment);
        assertFalse(DataAccess.getInstance().isLoggedIn());

        MainActivity menu = Session.signInToMenu(main, Session.ALICE, Session.ALICE_PASSWORD);
        assertTrue(AppStart.firstScreen(menu) instanceof MenuGridFragment);
        assertTrue(DataAccess.getInstance().isLoggedIn());

        // Logout signs out on the server and returns to the login screen
        Session.logOut(menu);
        assertFalse(DataAccess.getInstance().isLoggedIn());
        assertEquals(1, Host.server().state().signouts().size());
        assertEquals(Session.ALICE, Host.server().state().signouts().get(0).get("UserName").getAsString());
    }
}
