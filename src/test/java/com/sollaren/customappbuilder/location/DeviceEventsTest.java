package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertEquals;

import android.app.ApplicationExitInfo;

import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

/** The next start after the user ended the app reports the shutdown and the start-up. */
@RunWith(HostRunner.class)
public class DeviceEventsTest
{
    @Test
    public void startupAndShutdownEventsReachTheServer()
    {
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Host.restartApp(ApplicationExitInfo.REASON_USER_REQUESTED);

        // queued, they go with the transport job 10 s after the start
        Host.passTimeUntil("two events at the server", Duration.ofSeconds(15), LocationTrackingTest.locationService(),
                () -> Host.server().state().events().size() == 2);
        List<JsonObject> events = Host.server().state().events();
        assertEquals(4, events.get(0).get("EventType").getAsInt());
        assertEquals(3, events.get(1).get("EventType").getAsInt());
        assertEquals("alice", events.get(1).get("ReceivedFrom").getAsString());
    }
}
