package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import androidx.fragment.app.Fragment;

/** J6: a module the server removes leaves the menu when its Modules push (Removed) arrives. */
@RunWith(HostRunner.class)
public class ModuleUpdateTest
{
    @Test
    public void removedModulePushTakesTheModuleOffTheMenu()
    {
        MainActivity main = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Fragment before = AppStart.firstScreen(main);
        Host.waitFor("the menu with Site Inspection", () -> Host.texts(before.getView()).contains("Site Inspection"));

        Host.passTimeUntilPushRegistered();
        Host.server().state().removeModule(1001);
        Host.deliverPushes();

        Host.waitFor("the menu to be rebuilt", () -> AppStart.firstScreen(main) != before && AppStart.firstScreen(main).getView() != null
                && Host.texts(AppStart.firstScreen(main).getView()).contains("Time Clock"));
        assertNotSame(before, AppStart.firstScreen(main));
        assertTrue(!Host.texts(AppStart.firstScreen(main).getView()).contains("Site Inspection"));
    }
}
