package com.sollaren.customappbuilder.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The login registers the device for push on the server, the logout deletes it; the
 * server's pushes through that registration bring in the new message, order, transfer and module
 * change.
 */
@RunWith(HostRunner.class)
public class PushTest
{
    @Test
    public void registeredPushesRouteToDownloadsUntilLogout()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Host.passTimeUntilPushRegistered();
        List<JsonObject> regs = Host.server().state().pushRegistrations();
        assertEquals(1, regs.size());
        assertEquals("alice", regs.get(0).get("UserName").getAsString());
        assertTrue(regs.get(0).get("PnsHandle").getAsString().startsWith("host-fcm-"));

        DataAccess data = (DataAccess) DataAccess.getInstance();
        Host.server().state().sendMessage("bob", List.of("alice"), "Gate code", "4321");
        JsonObject job = JsonParser.parseString("{\"OrderId\":4200099,\"OrderJobId\":4100099,\"Num\":\"SC-1099\",\"Type\":\"Service Call\","
                + "\"OrderDate\":\"2024-05-02T00:00:00Z\",\"StartTime\":\"2024-05-02T09:00:00Z\",\"Status\":0,\"FieldValues\":[],\"Client\":{\"Name\":\"Pier 9\"}}").getAsJsonObject();
        Host.server().state().addOrderJob(4001, job, "alice");
        JsonObject transfer = Host.server().state().transferForm(5000001);
        transfer.addProperty("FormHeaderId", 5000099);
        Host.server().state().addTransfer(transfer, "alice");
        Host.server().state().changeModule(1001, module -> module.addProperty("Name", "Site Audit"));
        Host.deliverPushes();
        Host.waitFor("the pushed message, order, transfer and module", () -> data.getMessageList(SortOrder.Descending).stream().anyMatch(m -> "Gate code".equals(m.getSubject()))
                && data.getOrderJob(4100099) != null && data.getTransferForm(5000099, false) != null
                && "Site Audit".equals(data.getModule(1001).getName()));

        // a push of a kind or module action this version doesn't know is dropped
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage.Builder("push@host").addData("pushType", "Survey").build());
        Robolectric.setupService(PushListenerService.class).onMessageReceived(
                new RemoteMessage.Builder("push@host").addData("pushType", "Modules").addData("moduleAction", "").build());

        Session.logOut(menu);
        assertTrue(Host.server().state().pushRegistrations().get(0).get("Deleted").getAsBoolean());
    }
}
