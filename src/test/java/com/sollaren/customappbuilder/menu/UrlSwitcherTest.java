package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The hidden API domain switcher on the login screen and its password. */
@RunWith(HostRunner.class)
public class UrlSwitcherTest
{
    @Test
    public void wrongPasswordIsRefusedRightOneSwitchesTheDomain()
    {
        MainActivity main = Session.startToLogin();
        String[] domains = main.getResources().getStringArray(R.array.cab_api_domains);

        main.findViewById(R.id.login_fragment_brand).performLongClick();
        Session.answerPrompt(main, InputDialogFragment.class.getName(), "1234");
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.DIALOG_URL_TAG));

        main.findViewById(R.id.login_fragment_brand).performLongClick();
        Session.answerPrompt(main, InputDialogFragment.class.getName(), MainActivity.URL_SWITCHER);
        AlertDialog urls = (AlertDialog) Host.shownDialog(main, MainActivity.DIALOG_URL_TAG);
        RadioGroup group = urls.findViewById(R.id.dialog_radiogroup);
        assertEquals(main.getResources().getStringArray(R.array.cab_api_domain_types).length, group.getChildCount());
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        urls.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the domain dialog to close", () -> !urls.isShowing());
        assertEquals(domains[1], DataAccess.getInstance().getSelectedCabApiDomain(main));

        // The app now talks to the server under the other domain.
        Session.signIn(main, Session.ALICE, Session.ALICE_PASSWORD);
        MainActivity menu = Host.follow(main, MainActivity.class);
        Host.waitFor("the module menu", () -> menu.getSupportFragmentManager().findFragmentByTag(MenuGridFragment.class.getName()) != null);
    }
}
