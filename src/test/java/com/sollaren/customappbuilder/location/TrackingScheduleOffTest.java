package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/** Outside the tracking schedule the phone's GPS stays off and no position is sent. */
@RunWith(HostRunner.class)
public class TrackingScheduleOffTest
{
    @Test
    public void noPositionsOutsideTheSchedule()
    {
        // a days-of-week schedule with no days is never active
        Host.server().state().setGpsSettings(LocationTrackingTest.gpsSettings("{\"ScheduleMode\":\"DaysOfWeek\",\"Interval\":60,\"DaysOfWeek\":[]}"));
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        LocationService service = LocationTrackingTest.locationService();

        Host.passTime(Duration.ofSeconds(70), service);
        assertFalse(LocationTrackingTest.gpsOn());
        assertTrue(LocationTrackingTest.phoneLocation().getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(LocationTrackingTest.points().isEmpty());
    }
}
