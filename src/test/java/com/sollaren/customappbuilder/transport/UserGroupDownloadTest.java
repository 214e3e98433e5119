package com.sollaren.customappbuilder.transport;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.push.PushListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.ServerState;

/**
 * A message from a user and to a group the phone has not downloaded yet starts the users and
 * groups download jobs, after which both are among the message recipients one can pick.
 */
@RunWith(HostRunner.class)
public class UserGroupDownloadTest
{
    @Test
    public void messageFromNewUserToNewGroupDownloadsBoth()
    {
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        ServerState server = Host.server().state();
        server.addUser(json("{'UserId':103,'UserName':'carol','Name':'Carol Diaz','Password':'Night2024c','RoutingModuleTypes':['Messaging']}"));
        server.addGroup(json("{'GroupId':3,'Name':'Night Shift','FullName':'Night Shift','Members':[101,103],'RoutingModuleTypes':['Messaging'],'SubGroups':[]}"));
        server.sendMessage("carol", json("{'Groups':[3]}"), "Tonight", "Gate 4 stays closed.");

        // The message push, as Firebase hands it to the app
        Robolectric.buildService(PushListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("push@host").addData("pushType", "Message").build());

        IDataAccess da = DataAccess.getInstance();
        Host.waitFor("Carol among the recipients", () -> da.getUserList(ModuleType.Messaging, "").stream().map(User::getName).anyMatch("Carol Diaz"::equals));
        Host.waitFor("Night Shift among the groups", () -> da.getGroupList().stream().map(Group::getName).anyMatch("Night Shift"::equals));
    }

    private static JsonObject json(String text)
    {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }
}
