package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * A module the server changes is downloaded alone when its Modules push (Updated) arrives; one
 * it removes leaves the menu on its push (Removed).
 */
@RunWith(HostRunner.class)
public class ModuleUpdateTest
{
    @Test
    public void modulePushesChangeAndRemoveTheModule()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Host.passTimeUntilPushRegistered();
        int servedBefore = Host.server().state().served().size();
        Host.server().state().changeModule(1001, module -> module.addProperty("Name", "Site Audit"));
        Host.deliverPushes();

        MainActivity main = Host.follow(menu, MainActivity.class);
        Host.waitFor("the changed module in the menu", () -> Host.texts(main.getWindow().getDecorView()).contains("Site Audit"));
        List<String> served = Host.server().state().served();
        served = served.subList(servedBefore, served.size());
        assertTrue(served.contains("GET /api/v1/module/1001"));
        assertFalse(served.contains("GET /api/v1/setup"));

        Host.server().state().removeModule(1001);
        Host.deliverPushes();
        Host.waitFor("the menu without the module", () -> !Host.texts(main.getWindow().getDecorView()).contains("Site Audit"));
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Time Clock"));
    }
}
