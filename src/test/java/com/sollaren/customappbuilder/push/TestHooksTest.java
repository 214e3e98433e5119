package com.sollaren.customappbuilder.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The TEST broadcast's password-expiry mode makes a password that doesn't expire warn. */
@RunWith(HostRunner.class)
public class TestHooksTest
{
    @Test
    public void passwordExpiryModeShowsTheWarning()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        menu.sendBroadcast(new Intent("com.sollaren.customappbuilder.broadcast.TEST").putExtra("mode", "ped").putExtra("days", 2));
        PasswordExpirationDialogFragment warning = Host.dialog(menu, PasswordExpirationDialogFragment.class);
        TextView line2 = warning.getDialog().findViewById(R.id.passwordExpirationLine2);
        assertEquals(String.format(menu.getString(R.string.password_expire_line_2), 2), line2.getText().toString());
    }
}
