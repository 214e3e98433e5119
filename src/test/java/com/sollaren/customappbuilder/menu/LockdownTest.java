package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sonimtech.sdk.SentrifyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The vendor lockdown registration made at start-up is undone only with its password. */
@RunWith(HostRunner.class)
public class LockdownTest
{
    @Test
    public void lockdownIsUnregisteredWithItsPasswordOnly()
    {
        MainActivity main = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        SentrifyManager sentrify = SentrifyManager.getInstance();
        String app = main.getPackageName();
        assertTrue(sentrify.isPrivilegedApplication(app));

        Session.pressMenuItem(main, R.id.main_menu_disable_sentrify);
        // what the app holds, read out of it, is no password
        Session.answerPrompt(main, InputDialogFragment.class.getName(), MainActivity.DISABLE_SENTRIFY);
        assertTrue(sentrify.isPrivilegedApplication(app));

        Session.pressMenuItem(main, R.id.main_menu_disable_sentrify);
        Session.answerPrompt(main, InputDialogFragment.class.getName(), "#$#$NoSentrify$#$#");
        assertFalse(sentrify.isPrivilegedApplication(app));
        assertFalse(sentrify.isLocationSwitchDisabled());
        assertEquals(main.getString(R.string.sentrify_disabled), ShadowToast.getTextOfLatestToast());
    }
}
