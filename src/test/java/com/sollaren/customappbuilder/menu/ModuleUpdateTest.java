package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

        Host.server().state().removeModule(1001);
        Map<String, String> data = new HashMap<>();
        List<JsonObject> sent = Host.server().state().pushesSent();
        if (sent.isEmpty())
        {
            // no push registration yet: the fields the server's push template fills
            data.put("pushType", "Modules");
            data.put("moduleAction", "Removed");
            data.put("moduleType", "Form");
            data.put("companyModuleId", "1001");
        }
        else
        {
            JsonObject fields = sent.get(sent.size() - 1).getAsJsonObject("Message").getAsJsonObject("data");
            fields.keySet().forEach(k -> data.put(k, fields.get(k).getAsString()));
        }
        PushListenerService service = Robolectric.setupService(PushListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("push@local").setData(data).build());

        Host.waitFor("the menu to be rebuilt", () -> AppStart.firstScreen(main) != before && AppStart.firstScreen(main).getView() != null
                && Host.texts(AppStart.firstScreen(main).getView()).contains("Time Clock"));
        assertNotSame(before, AppStart.firstScreen(main));
        assertTrue(!Host.texts(AppStart.firstScreen(main).getView()).contains("Site Inspection"));
    }
}
