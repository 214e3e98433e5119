package com.sollaren.customappbuilder.transport;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.models.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.ServerState;

/** The transport job sends a queued row and retries it when the server fails once. */
@RunWith(HostRunner.class)
public class TransportJobTest
{
    @Test
    public void queuedEventIsSentAfterAServerError()
    {
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        ServerState server = Host.server().state();
        IDataAccess da = DataAccess.getInstance();
        int before = server.events().size();

        server.failNext("/api/v1/events", 503);
        da.submitEventData(EventData.createAppStartupEvent(null), false);
        JobMgr.getInstance().startTransportJob();

        Host.waitFor("the event at the server", () -> server.events().size() > before);
        List<JsonObject> events = server.events();
        assertEquals("alice", events.get(events.size() - 1).get("ReceivedFrom").getAsString());
        Host.waitFor("the queue to be empty", () -> da.getNextTransport(RuntimeEnvironment.getApplication(), new int[] {1, 2, 3, 4}, 0) == null);
    }
}
