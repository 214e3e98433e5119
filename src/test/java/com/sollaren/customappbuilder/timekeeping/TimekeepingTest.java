package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import server.ServerState;

/**
 * Alice's shift: clock in, a break, clock out with the end-of-shift form, each reaching the
 * server as a start or end event while the screen follows; the history lists the shift and
 * its details. Then her next shift is ended on the server, her break fails, and the screen, when
 * opened again, resets itself from the server's state.
 */
@RunWith(HostRunner.class)
public class TimekeepingTest
{
    @Test
    public void shiftHistoryAndResetAfterFailure()
    {
        ServerState server = Host.server().state();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        TimekeepingActivity clock = open(menu);

        tap(clock, "Clock In");
        shows(clock, R.string.status_clocked_in);
        Host.waitFor("the shift on the server", () -> server.timekeepingState(Session.ALICE) != null);
        tap(clock, "Start Break");
        shows(clock, R.string.status_on_break);
        assertFalse(screen(clock).contains("Clock Out"));
        tap(clock, "End Break");
        shows(clock, R.string.status_clocked_in);
        Host.waitFor("the break ended on the server", () -> server.submissionsOfKind("timekeeping-end").size() == 1);

        // Clocking out asks for the end-of-shift form first
        tap(clock, "Clock Out");
        Host.waitFor("the end-of-shift form", () -> FormSteps.pager(clock) != null && FormSteps.pager(clock).getView() != null && FormSteps.field(FormSteps.pager(clock), 1, 1) != null);
        FormSteps.type(FormSteps.pager(clock), 1, 1, "Gate 4 fixed");
        Session.pressMenuItem(clock, R.id.form_time_menu_send);
        shows(clock, R.string.status_clocked_out);
        Host.waitFor("the shift closed on the server", () -> server.timekeepingState(Session.ALICE) == null);
        assertEquals(2, server.submissionsOfKind("timekeeping-start").size());
        List<JsonObject> ends = server.submissionsOfKind("timekeeping-end");
        assertEquals(2, ends.size());
        assertTrue(ends.get(1).toString().contains("Gate 4 fixed"));

        // The history lists the shift; its details show every event, sent
        Host.waitFor("the app to learn the events completed", () -> DataAccess.getInstance().getTimekeepingSession(-1, false, false)
                .getTimekeepingEvents().stream().allMatch(event -> "Completed".equals(event.getStatus())));
        Session.pressMenuItem(clock, R.id.timekeeping_menu_list);
        Host.waitFor("the shift in the history", () -> clock.findViewById(R.id.timekeeping_history_list) != null
                && ((ListView) clock.findViewById(R.id.timekeeping_history_list)).getCount() == 1);
        assertTrue(screen(clock).stream().anyMatch(t -> t.matches(clock.getString(R.string.total) + " \\d+:\\d\\d")));
        Shadows.shadowOf((ListView) clock.findViewById(R.id.timekeeping_history_list)).performItemClick(0);
        Host.waitFor("the shift's details", () -> shown(clock) instanceof TimekeepingSubmissionFragment
                && screen(clock).containsAll(List.of("Clock In", "Start Break", "End Break", "Clock Out"))
                && Collections.frequency(screen(clock), clock.getString(R.string.completed)) == 4);

        // The next shift is ended on the server; the break then fails there
        clock.onBackPressed();
        clock.onBackPressed();
        tap(clock, "Clock In");
        Host.waitFor("the new shift on the server", () -> server.timekeepingState(Session.ALICE) != null);
        server.endTimekeeping(Session.ALICE);
        tap(clock, "Start Break");
        Host.waitFor("the failure notification", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(1005) != null);
        clock.onBackPressed();
        TimekeepingActivity again = open(menu);
        Host.shownDialog(again, AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG).findViewById(R.id.buttonOK).performClick();
        shows(again, R.string.status_clocked_out);
        assertFalse(screen(again).contains("Start Break"));
    }

    private static TimekeepingActivity open(MainActivity menu)
    {
        Session.openModule(menu, "Time Clock");
        TimekeepingActivity clock = Host.follow(menu, TimekeepingActivity.class);
        Host.waitFor("the time clock", () -> screen(clock).contains("Clock In") || screen(clock).contains("Start Break"));
        return clock;
    }

    /** Taps the button a while after the last tap (the screen ignores double taps). */
    private static void tap(TimekeepingActivity clock, String label)
    {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FormSteps.tap(clock.findViewById(R.id.timekeeping_container), label);
    }

    private static void shows(TimekeepingActivity clock, int status)
    {
        Host.waitFor(clock.getString(status), () -> screen(clock).contains(clock.getString(status)));
    }

    private static List<String> screen(TimekeepingActivity clock)
    {
        return Host.texts(clock.findViewById(R.id.timekeeping_container));
    }

    private static Fragment shown(TimekeepingActivity clock)
    {
        return clock.getSupportFragmentManager().findFragmentById(R.id.timekeeping_container);
    }
}
