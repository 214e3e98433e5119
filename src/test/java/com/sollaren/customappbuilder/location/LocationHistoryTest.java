package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.ui.activity.LocationHistoryActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The location history map shows a marker per stored position. */
@RunWith(HostRunner.class)
public class LocationHistoryTest
{
    @Test
    public void historyMapShowsAMarkerPerStoredPoint()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Shadows.shadowOf(menu).clickMenuItem(R.id.main_menu_location_history);
        assertEquals(menu.getString(R.string.no_location_history), ShadowToast.getTextOfLatestToast());

        ArrayList<LocationData> sent = new ArrayList<>();
        for (double[] p : new double[][] {{47.6062, -122.3321}, {47.6097, -122.3422}, {47.6205, -122.3493}})
        {
            LocationData data = new LocationData();
            data.setUserTime(CustomDateTime.now());
            data.setLatitude(p[0]);
            data.setLongitude(p[1]);
            sent.add(data);
        }
        DataAccess.getInstance().submitLocationData(sent);

        Shadows.shadowOf(menu).clickMenuItem(R.id.main_menu_location_history);
        LocationHistoryActivity history = Host.follow(menu, LocationHistoryActivity.class);
        Host.waitFor("the markers", () -> markers(history.getWindow().getDecorView()).size() == 3);
        assertEquals(47.6205, markers(history.getWindow().getDecorView()).get(2).getPosition().getLatitude(), 1e-9);
    }

    static List<Marker> markers(View view)
    {
        List<Marker> out = new ArrayList<>();
        if (view instanceof MapView)
        {
            for (Overlay overlay : ((MapView) view).getOverlays())
            {
                if (overlay instanceof Marker)
                {
                    out.add((Marker) overlay);
                }
            }
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                out.addAll(markers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
