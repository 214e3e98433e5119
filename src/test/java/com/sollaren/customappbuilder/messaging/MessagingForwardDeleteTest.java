package com.sollaren.customappbuilder.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingListFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.List;

import server.ServerState;

/**
 * For one user: Alice forwards Bob's welcome message back to him, deletes it on the read
 * screen, then refreshes the list and deletes a new message checked in the list.
 */
@RunWith(HostRunner.class)
public class MessagingForwardDeleteTest
{
    @Test
    public void forwardThenDeleteFromReadScreenAndFromList()
    {
        ServerState server = Host.server().state();
        MessagingActivity messaging = MessagingTest.open(Session.logIn(Session.ALICE, Session.ALICE_PASSWORD));
        Shadows.shadowOf((ListView) messaging.findViewById(R.id.messaging_list)).performItemClick(MessagingTest.row(messaging, "Welcome"));
        MessagingTest.shown(messaging, MessagingReadFragment.class);

        // Forward: the subject and the original text are carried over, the recipients are not
        Session.pressMenuItem(messaging, R.id.messaging_read_menu_forward);
        MessagingTest.shown(messaging, MessagingComposeFragment.class);
        assertEquals("FW: Welcome", ((TextView) messaging.findViewById(R.id.messaging_compose_subject)).getText().toString());
        assertEquals("", ((TextView) messaging.findViewById(R.id.messaging_compose_to)).getText().toString());
        MessagingTest.pickRecipient(messaging, "Bob Okafor");
        Session.pressMenuItem(messaging, R.id.messaging_compose_menu_send);
        Host.waitFor("the forward in Bob's box", () -> MessagingTest.find(server, Session.BOB, "FW: Welcome") != null);
        assertTrue(MessagingTest.find(server, Session.BOB, "FW: Welcome").get("Body").getAsString().contains("Check the work orders for today, please."));

        // Delete on the read screen, after the confirmation
        MessagingTest.shown(messaging, MessagingReadFragment.class);
        Session.pressMenuItem(messaging, R.id.messaging_read_menu_delete);
        Host.dialog(messaging, ConfirmDialogFragment.class).getDialog().findViewById(R.id.buttonPositive).performClick();
        MessagingTest.shown(messaging, MessagingListFragment.class);
        Host.waitFor("Welcome deleted on the server", () -> MessagingTest.find(server, Session.ALICE, "Welcome") == null);
        assertFalse(subjects(messaging).contains("Welcome"));

        // A new message comes with Refresh; checked in the list, it is deleted from the menu
        server.sendMessage(Session.BOB, List.of(Session.ALICE), "Shift change", "Start at 7 tomorrow.");
        Session.pressMenuItem(messaging, R.id.messaging_menu_refresh);
        int row = MessagingTest.row(messaging, "Shift change");
        ListView list = messaging.findViewById(R.id.messaging_list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_row_messaging_checkbox).performClick();
        Session.pressMenuItem(messaging, R.id.messaging_menu_delete);
        Host.dialog(messaging, ConfirmDialogFragment.class).getDialog().findViewById(R.id.buttonPositive).performClick();
        Host.waitFor("Shift change deleted on the server", () -> MessagingTest.find(server, Session.ALICE, "Shift change") == null);
        assertFalse(subjects(messaging).contains("Shift change"));
        assertNull(MessagingTest.find(server, Session.ALICE, "Welcome"));
    }

    private static List<String> subjects(MessagingActivity messaging)
    {
        ListView list = messaging.findViewById(R.id.messaging_list);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            out.add(((Message) list.getAdapter().getItem(i)).getSubject());
        }
        return out;
    }
}
