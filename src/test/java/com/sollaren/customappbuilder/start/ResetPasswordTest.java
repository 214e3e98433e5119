package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.ServerState;

/** Reset a forgotten password; the temporary password then leads through the password change to the menu. */
@RunWith(HostRunner.class)
public class ResetPasswordTest
{
    @Test
    public void resetThenSignInWithTheTemporaryPassword()
    {
        ServerState server = Host.server().state();
        MainActivity main = Session.startToLogin();

        // an unknown user name (400, code "40") gets the same confirmation as a real reset
        reset(main, "nobody");
        reset(main, Session.ALICE);
        String temporary = server.lastResetPassword(Session.ALICE);
        assertNotNull(temporary);

        // the temporary password opens the change password screen; the new password signs in
        Session.signIn(main, Session.ALICE, temporary);
        Host.waitFor("the change password screen", () -> AppStart.firstScreen(main) instanceof ChangePasswordFragment);
        Session.changePassword(main, temporary, "Field2025b", "Field2025b");
        MainActivity menu = Host.follow(main, MainActivity.class);
        Host.waitFor("the module menu", () -> AppStart.firstScreen(menu) != null && Session.loginFragment(menu) == null);
        assertEquals("Field2025b", server.password(Session.ALICE));
    }

    /** Forgot password on the login screen, the user name, Continue, then the confirmation's button. */
    private static void reset(MainActivity main, String userName)
    {
        Session.loginFragment(main).getView().findViewById(R.id.forgot_password).performClick();
        Host.waitFor("the reset password screen", () -> AppStart.firstScreen(main) instanceof ResetPasswordFragment);
        View screen = AppStart.firstScreen(main).getView();
        ((EditText) screen.findViewById(R.id.reset_password_username)).setText(userName);
        screen.findViewById(R.id.button_continue).performClick();
        Host.waitFor("the reset confirmation", () -> screen.findViewById(R.id.button_success).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.button_success).performClick();
        Host.waitFor("the login screen", () -> Session.loginFragment(main) != null);
    }
}
