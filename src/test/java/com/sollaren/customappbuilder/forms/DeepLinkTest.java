package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** A link to a form module opens a new form filled with the link's values; a link to an unknown module is refused, and one that comes while a form is open is dropped. */
@RunWith(HostRunner.class)
public class DeepLinkTest
{
    @Test
    public void formLinkOpensAFilledForm()
    {
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);

        MainActivity main = open("customappbuilder://form?module=fleet-check&name=Fleet%20check");
        Host.waitFor("the message", () -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.form_not_found, "Fleet check"), ShadowToast.getTextOfLatestToast());

        MainActivity linked = open("customappbuilder://form?module=site-inspection&customer=Harbor%20Cafe&units=4&price=2.5");
        FormActivity form = FormSteps.shown(Host.follow(linked, FormActivity.class));
        assertEquals("Harbor Cafe", FormSteps.field(form, 1, 1).getValue());
        assertEquals("4", FormSteps.field(form, 1, 2).getValue());
        assertEquals("10", FormSteps.field(form, 1, 4).getValue());

        // While the form is open, a further link is dropped.
        SplashActivity dropped = splash("customappbuilder://messaging");
        assertTrue(dropped.isFinishing());
        assertNull(Shadows.shadowOf(dropped).getNextStartedActivity());
    }

    /** The link tapped in another app: Android starts the splash with it, which hands it to the main screen. */
    private static MainActivity open(String link)
    {
        return Host.follow(splash(link), MainActivity.class);
    }

    private static SplashActivity splash(String link)
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SplashActivity.class, view).create().start().postCreate(null).resume().get();
    }
}
