package com.sollaren.customappbuilder.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingListFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerState;

/**
 * Messaging between two users on one phone: Alice writes to Bob (a message without recipients is
 * refused), signs out; Bob signs in, finds it unread, reads it (read on the server) and replies.
 */
@RunWith(HostRunner.class)
public class MessagingTest
{
    @Test
    public void aliceWritesBobReadsAndReplies()
    {
        ServerState server = Host.server().state();
        server.setEulaAccepted(Session.BOB, true);
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        MessagingActivity messaging = open(menu);

        Session.pressMenuItem(messaging, R.id.messaging_menu_compose);
        MessagingComposeFragment compose = shown(messaging, MessagingComposeFragment.class);
        ((EditText) messaging.findViewById(R.id.messaging_compose_subject)).setText("Gate 4");
        ((EditText) messaging.findViewById(R.id.messaging_compose_body)).setText("Closed until noon.");
        Session.pressMenuItem(messaging, R.id.messaging_compose_menu_send);
        assertEquals(messaging.getString(R.string.messaging_no_recipients), ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isVisible());

        pickRecipient(messaging, "Bob Okafor");
        Session.pressMenuItem(messaging, R.id.messaging_compose_menu_send);
        shown(messaging, MessagingListFragment.class);
        Host.waitFor("the message in Bob's box", () -> find(server, Session.BOB, "Gate 4") != null);
        assertFalse(find(server, Session.BOB, "Gate 4").get("Read").getAsBoolean());
        assertEquals("Alice Moreno", find(server, Session.BOB, "Gate 4").getAsJsonObject("Sender").get("Name").getAsString());

        // Alice leaves messages and signs out; Bob signs in on the same phone
        messaging.onBackPressed();
        Session.logOut(menu);
        MainActivity bobMenu = Session.signInToMenu(menu, Session.BOB, Session.BOB_PASSWORD);
        MessagingActivity bobMessaging = open(bobMenu);

        (bobMessaging.findViewById(R.id.messaging_list_type_unread)).performClick();
        int row = row(bobMessaging, "Gate 4");
        ListView list = bobMessaging.findViewById(R.id.messaging_list);
        assertFalse(((Message) list.getAdapter().getItem(row)).isRead());
        Shadows.shadowOf(list).performItemClick(row);
        shown(bobMessaging, MessagingReadFragment.class);
        assertEquals("Closed until noon.", ((TextView) bobMessaging.findViewById(R.id.messaging_read_body)).getText().toString());
        Host.waitFor("the message read on the server", () -> find(server, Session.BOB, "Gate 4").get("Read").getAsBoolean());

        // The reply goes to the sender with the subject marked
        Session.pressMenuItem(bobMessaging, R.id.messaging_read_menu_reply);
        shown(bobMessaging, MessagingComposeFragment.class);
        assertEquals("Alice Moreno", ((TextView) bobMessaging.findViewById(R.id.messaging_compose_to)).getText().toString());
        ((EditText) bobMessaging.findViewById(R.id.messaging_compose_body)).setText("Noted.");
        Session.pressMenuItem(bobMessaging, R.id.messaging_compose_menu_send);
        Host.waitFor("the reply in Alice's box", () -> find(server, Session.ALICE, "RE: Gate 4") != null);
        assertTrue(find(server, Session.ALICE, "RE: Gate 4").get("Body").getAsString().startsWith("Noted."));
    }

    /** Opens Messages from the module menu. */
    static MessagingActivity open(MainActivity menu)
    {
        Session.openModule(menu, "Messages");
        MessagingActivity messaging = Host.follow(menu, MessagingActivity.class);
        shown(messaging, MessagingListFragment.class);
        return messaging;
    }

    /** Waits until the messaging screen of the type shows. */
    static <T extends Fragment> T shown(MessagingActivity messaging, Class<T> type)
    {
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(messaging.getSupportFragmentManager().findFragmentById(R.id.messaging_container))
                && messaging.getSupportFragmentManager().findFragmentById(R.id.messaging_container).isResumed());
        return type.cast(messaging.getSupportFragmentManager().findFragmentById(R.id.messaging_container));
    }

    /** The position of the message with the subject in the list shown. */
    static int row(MessagingActivity messaging, String subject)
    {
        ListView list = messaging.findViewById(R.id.messaging_list);
        int[] found = {-1};
        Host.waitFor(subject + " in the list", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                if (subject.equals(((Message) list.getAdapter().getItem(i)).getSubject()))
                {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps To:, checks the user in the recipients dialog and taps OK. */
    static void pickRecipient(MessagingActivity messaging, String name)
    {
        messaging.findViewById(R.id.messaging_compose_to).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.messaging_recipients_list);
        ListAdapter users = list.getAdapter();
        for (int i = 0; i < users.getCount(); i++)
        {
            if (name.equals(users.getItem(i).toString()))
            {
                users.getView(i, null, list).findViewById(androidx.appcompat.R.id.checkbox).performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message with the subject in the user's box on the server, or null. */
    static JsonObject find(ServerState server, String user, String subject)
    {
        for (JsonObject message : server.messagesOf(user))
        {
            if (subject.equals(message.get("Subject").getAsString()) && "Incoming".equals(message.get("MessageType").getAsString()))
            {
                return message;
            }
        }
        return null;
    }
}
