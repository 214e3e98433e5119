package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

/** With tracking on, the positions the phone reports are queued and reach the server. */
@RunWith(HostRunner.class)
public class LocationTrackingTest
{
    @Test
    public void reportedPositionsReachTheServer()
    {
        Host.server().state().setGpsSettings(gpsSettings("{\"ScheduleMode\":\"Always\",\"Interval\":60,\"AllDay\":true}"));
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        LocationService service = locationService();

        // the first monitor tick (10 s) turns GPS on for a ping; the phone reports a fix
        report(service, Duration.ofSeconds(15), 47.6062, -122.3321);
        Host.waitFor("the first position at the server", () -> { Host.deliverStarts(service); return points().size() == 1; });

        // a still phone pings every 15 min; forcing the ping rate pings at once, then each minute
        Shadows.shadowOf(menu).clickMenuItem(R.id.main_menu_force_ping_rate);
        report(service, Duration.ofSeconds(6), 47.6097, -122.3422);
        Host.waitFor("the second position at the server", () -> { Host.deliverStarts(service); return points().size() == 2; });

        List<JsonObject> points = points();
        assertEquals(-122.3321, points.get(0).get("Longitude").getAsDouble(), 1e-9);
        assertEquals(47.6097, points.get(1).get("Latitude").getAsDouble(), 1e-9);
        assertEquals("gps", points.get(1).get("LocationProvider").getAsString());
        assertEquals(1, points.get(1).get("SeqValue").getAsInt());
        assertEquals("alice", points.get(1).get("ReceivedFrom").getAsString());
    }

    static JsonObject gpsSettings(String schedule)
    {
        return JsonParser.parseString("{\"IsEnabled\":true,\"TrackingSchedule\":" + schedule + "}").getAsJsonObject();
    }

    static LocationService locationService()
    {
        Host.waitFor("the location service", () -> MainApp.getInstance().getLocationService() != null);
        return MainApp.getInstance().getLocationService();
    }

    static ShadowLocationManager phoneLocation()
    {
        return Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Time passes until the app turns the phone's GPS on (within the time given); it reports a fix (8 m). */
    static void report(LocationService service, Duration within, double latitude, double longitude)
    {
        Host.passTimeUntil("GPS on", within, service, LocationTrackingTest::gpsOn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        phoneLocation().simulateLocation(fix);
    }

    static boolean gpsOn()
    {
        return !phoneLocation().getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty();
    }

    static List<JsonObject> points()
    {
        return Host.server().state().gpsPoints();
    }
}
