package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import server.ServerState;

/**
 * Bob, crew leader of Alice, finds Carol by a search and adds her to his crew, then clocks
 * the whole crew in at once; each member's shift starts on the server. Alice's own punch, from
 * the crew list, reaches the server too.
 */
@RunWith(HostRunner.class)
public class CrewTimekeepingTest
{
    @Test
    public void leaderAddsMemberAndClocksCrewIn()
    {
        ServerState server = Host.server().state();
        server.setEulaAccepted(Session.BOB, true);
        server.addUser(JsonParser.parseString("{UserId: 103, UserName: 'carol', Password: 'Site2024c', Name: 'Carol Diaz'}").getAsJsonObject());
        MainActivity menu = Session.logIn(Session.BOB, Session.BOB_PASSWORD);
        Session.openModule(menu, "Time Clock");
        CrewTimekeepingActivity crew = Host.follow(menu, CrewTimekeepingActivity.class);
        // The first visit shows the help overlay; a touch closes it
        ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.waitFor("the crew", () -> list(crew).getCount() == 2);

        Session.pressMenuItem(crew, R.id.crew_menu_add);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.crew_add_member_search)).setText("car");
        add.findViewById(R.id.crew_add_member_search_button).performClick();
        ListView found = add.findViewById(R.id.crew_add_member_list);
        Host.waitFor("Carol found", () -> found.getCount() == 1 && "Carol Diaz".equals(found.getItemAtPosition(0)));
        Shadows.shadowOf(found).performItemClick(0);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("Carol in the crew", () -> server.crewOf(Session.BOB).contains(103L) && list(crew).getCount() == 3 && !add.isShowing());

        Session.pressMenuItem(crew, R.id.crew_menu_select_all);
        crew.findViewById(R.id.crew_timekeeping_change_status).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Host.waitFor("the statuses offered", () -> FormSteps.find(chooser.getWindow().getDecorView(), "Clock In") != null);
        FormSteps.tap(chooser.getWindow().getDecorView(), "Clock In");
        for (String user : List.of(Session.BOB, Session.ALICE, "carol"))
        {
            Host.waitFor(user + " clocked in on the server", () -> server.timekeepingState(user) != null);
        }
        assertEquals(3, server.submissionsOfKind("crew-timekeeping-start").size());
        String clockedIn = crew.getString(R.string.status_clocked_in);
        Host.waitFor("the crew shown clocked in", () -> Collections.frequency(Host.texts(list(crew)).stream()
                .map(text -> text.split(" since ")[0]).toList(), clockedIn) == 3);

        // A member punches alone on her own screen, which closes after the punch
        FormSteps.tapRow(list(crew), "Alice Moreno");
        TimekeepingActivity alice = Host.follow(crew, TimekeepingActivity.class);
        Host.waitFor("Alice's clock", () -> Host.texts(alice.findViewById(R.id.timekeeping_container)).contains("Alice Moreno is clocked in"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FormSteps.tap(alice.findViewById(R.id.timekeeping_container), "Start Break");
        assertTrue(alice.isFinishing());
        Host.waitFor("Alice on break", () -> Host.texts(list(crew)).stream().anyMatch(text -> text.startsWith(crew.getString(R.string.status_on_break)))
                && server.timekeepingState(Session.ALICE).getAsJsonArray("Statuses").size() == 2);
    }

    private static ListView list(CrewTimekeepingActivity crew)
    {
        return crew.findViewById(R.id.crew_timekeeping_list);
    }
}
