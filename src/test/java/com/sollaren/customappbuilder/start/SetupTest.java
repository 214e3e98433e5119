package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setup download after login, refresh from the menu. */
@RunWith(HostRunner.class)
public class SetupTest
{
    @Test
    public void setupThenRefreshPicksUpAChangedModule()
    {
        // The setup chain stores the company's settings, its modules and their forms
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        IDataAccess da = DataAccess.getInstance();
        assertEquals("Demo Field Services", da.getCompanyName());
        assertEquals("Grid", da.getLayout());
        assertEquals(Arrays.asList("Site Inspection", "Time Clock", "Messages", "Work Orders", "Purchase Approval"), moduleNames(da));
        assertEquals("Visit", da.getModuleForm(menu, 1001, "3", "en-US").getPages().get(0).getCaption());
        assertTrue(Host.texts(menu.getWindow().getDecorView()).contains("Site Inspection"));

        // The company changes a module; menu Refresh downloads it and the menu shows it
        Host.server().state().changeModule(1001, m -> {
            m.addProperty("Name", "Site Audit");
            m.getAsJsonObject("Settings").getAsJsonObject("Form").getAsJsonArray("Pages").get(0).getAsJsonObject().addProperty("Caption", "Arrival");
        });
        Session.pressMenuItem(menu, R.id.main_menu_refresh);
        MainActivity refreshed = Host.follow(menu, MainActivity.class);
        Host.waitFor("the refreshed menu", () -> AppStart.firstScreen(refreshed) != null && !(AppStart.firstScreen(refreshed) instanceof LoginFragment));
        Module module = da.getModule(1001);
        assertEquals("Site Audit", module.getName());
        assertEquals("4", module.getVersion());
        assertEquals("Arrival", da.getModuleForm(refreshed, 1001, "4", "en-US").getPages().get(0).getCaption());
        Host.waitFor("the new name in the menu", () -> Host.texts(refreshed.getWindow().getDecorView()).contains("Site Audit"));
    }

    private static List<String> moduleNames(IDataAccess da)
    {
        List<String> names = new ArrayList<>();
        for (Module m : da.getModules(false).getModules())
        {
            names.add(m.getName());
        }
        return names;
    }
}
