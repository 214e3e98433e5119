package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.ServerState;

/** EULA at first login, password-expiry warning, change password (bob: EULA not accepted, password expires in 5 days). */
@RunWith(HostRunner.class)
public class EulaAndPasswordTest
{
    @Test
    public void eulaThenExpiryWarningThenChangePassword()
    {
        ServerState server = Host.server().state();
        MainActivity main = Session.startToLogin();
        Context context = main.getApplicationContext();

        // Reject keeps the user on the login screen, accept continues the setup to the menu
        Session.signIn(main, Session.BOB, Session.BOB_PASSWORD);
        Host.dialog(main, EulaDialogFragment.class).getDialog().findViewById(R.id.eula_button_reject).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.firstScreen(main) instanceof LoginFragment);
        assertFalse(DataAccess.getInstance().isLoggedIn());
        assertFalse(server.isEulaAccepted(Session.BOB));

        Session.signIn(main, Session.BOB, Session.BOB_PASSWORD);
        Host.dialog(main, EulaDialogFragment.class).getDialog().findViewById(R.id.eula_button_accept).performClick();
        MainActivity menu = Host.follow(main, MainActivity.class);
        Host.waitFor("the module menu", () -> AppStart.firstScreen(menu) != null && !(AppStart.firstScreen(menu) instanceof LoginFragment));
        assertTrue(server.isEulaAccepted(Session.BOB));

        // The password-status job runs 10 s after the jobs start and warns: the password expires
        // 5 days after the server started, 4 whole days and some hours from now
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        PasswordExpirationDialogFragment warning = Host.dialog(menu, PasswordExpirationDialogFragment.class);
        TextView line2 = warning.getDialog().findViewById(R.id.passwordExpirationLine2);
        assertEquals(String.format(context.getString(R.string.password_expire_line_2), 4), line2.getText().toString());

        // "Change now"; a mismatched new password is refused by the app, a good one reaches the server
        warning.getDialog().findViewById(R.id.passwordExpirationChangePasswordButton).performClick();
        Host.waitFor("the change password screen", () -> AppStart.firstScreen(menu) instanceof ChangePasswordFragment);
        Session.changePassword(menu, Session.BOB_PASSWORD, "Crew2025c", "Crew2025x");
        assertEquals(context.getString(R.string.new_password_not_same), ShadowToast.getTextOfLatestToast());
        assertEquals(Session.BOB_PASSWORD, server.password(Session.BOB));

        Session.changePassword(menu, Session.BOB_PASSWORD, "Crew2025c", "Crew2025c");
        Host.waitFor("the password change", () -> context.getString(R.string.password_was_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Crew2025c", server.password(Session.BOB));
        Host.waitFor("the menu again", () -> !(AppStart.firstScreen(menu) instanceof ChangePasswordFragment));
    }
}
