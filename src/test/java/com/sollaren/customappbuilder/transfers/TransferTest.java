package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.ServerState;

/**
 * Transfers between two users on one phone: Alice declines the approval Bob asked her for (it goes back
 * to him), fills a purchase request and transfers it to Bob through the user picker; Bob signs in,
 * finds both in his transfers, approves and completes the request, and may fill the declined one again.
 */
@RunWith(HostRunner.class)
public class TransferTest
{
    @Test
    public void aliceTransfersBobCompletesDeclineReturns()
    {
        ServerState server = Host.server().state();
        server.setEulaAccepted(Session.BOB, true);
        server.addModule(requestModule(server));
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);

        TransferActivity transfers = open(menu);
        openTransfer(transfers, "Purchase Approval");
        Session.pressMenuItem(transfers, R.id.menu_transfer_form_decline);
        View decline = Host.dialog(transfers, TransferDeclineOrCancelDialogFragment.class).getView();
        ((EditText) decline.findViewById(R.id.transferDeclineOrCancelNotes)).setText("Quote missing");
        decline.findViewById(R.id.transferDeclineOrCancelConfirm).performClick();
        Host.waitFor("the decline at the server", () -> "bob".equals(server.transferForm(5000001).get("HolderUserName").getAsString()));
        JsonObject declined = last(server.transferForm(5000001));
        assertTrue(declined.get("Declined").getAsBoolean());
        assertEquals("Alice Moreno", declined.getAsJsonObject("DeclinedByUser").get("Name").getAsString());
        assertEquals("Quote missing", declined.get("DeclineNotes").getAsString());
        transfers.finish();

        FormActivity form = FormSteps.newForm(FormSteps.openModule(menu, "Purchase Request"));
        FormSteps.type(form, 1, 1, "Ladder");
        FormSteps.type(form, 1, 2, "240");
        form.findViewById(R.id.form_footer_button_send).performClick();
        View users = Host.dialog(form, TransferUsersDialogFragment.class).getView();
        Host.waitFor("Bob in the picker", () -> FormSteps.find(users, "Bob Okafor") != null);
        FormSteps.tapRow(users, "Bob Okafor");
        users.findViewById(R.id.transferUsersConfirm).performClick();
        Host.waitFor("the transfer at the server", () -> server.formSubmissions().size() == 2);
        long id = server.formSubmissions().get(1).getAsJsonObject("Body").get("FormHeaderId").getAsLong();
        Host.waitFor("the transfer held by Bob", () -> server.transferForm(id) != null && "bob".equals(server.transferForm(id).get("HolderUserName").getAsString()));
        TransferActivity again = open(menu);
        Session.pressMenuItem(again, R.id.transferSubmissionHistoryMenuItem);
        SubmissionHistoryActivity history = Host.follow(again, SubmissionHistoryActivity.class);
        Host.waitFor("both steps in Alice's history", () -> Host.texts(history.getWindow().getDecorView()).containsAll(
                List.of(history.getString(R.string.declined_to, "Bob Okafor"), history.getString(R.string.transferred_to, "Bob Okafor"))));
        history.finish();
        again.finish();

        // Alice signs out; Bob signs in on the same phone
        Session.logOut(menu);
        MainActivity bobMenu = Session.signInToMenu(menu, Session.BOB, Session.BOB_PASSWORD);
        TransferActivity bobTransfers = open(bobMenu);
        Host.waitFor("the declined approval listed", () -> Host.texts(bobTransfers.findViewById(R.id.transferListView))
                .contains(bobTransfers.getString(R.string.declined_by, "Alice Moreno")));
        FormPagerFragment transfer = openTransfer(bobTransfers, "Purchase Request");
        assertEquals("Ladder", FormSteps.field(transfer, 1, 1).getValue());
        FormSteps.pick(bobTransfers, transfer, 2, 1, "Approve");
        FormSteps.type(transfer, 2, 2, "Go ahead");
        bobTransfers.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the transfer completed at the server", () -> !server.transferForm(id).get("Active").getAsBoolean());
        JsonObject approved = last(server.transferForm(id));
        assertEquals("Bob Okafor", approved.getAsJsonObject("SubmittedByUser").get("Name").getAsString());
        assertEquals("[2]", approved.get("Pages").toString());
        assertTrue(approved.get("FieldsValues").toString().contains("{\"Path\":\"P:2;F:1\",\"Value\":\"0\"},{\"Path\":\"P:2;F:2\",\"Value\":\"Go ahead\"}"));
        assertEquals("Complete", server.formSubmissions().get(2).getAsJsonObject("Body").getAsJsonObject("Transfer").get("Action").getAsString());

        // The declined request is Bob's to fill again, with Alice's notes
        FormPagerFragment returned = openTransfer(bobTransfers, "Purchase Approval");
        View message = Host.dialog(bobTransfers, TransferDeclineMessageDialogFragment.class).getView();
        assertTrue(Host.texts(message).contains("Quote missing"));
        assertFalse(FormSteps.field(returned, 1, 1).isReadOnly());
    }

    /** A form module that starts the Purchase Approval form (its second page has transfer rules). */
    static JsonObject requestModule(ServerState server)
    {
        JsonObject request = server.module(1005);
        request.addProperty("CompanyModuleId", 1006);
        request.addProperty("Type", "Form");
        request.addProperty("Name", "Purchase Request");
        request.addProperty("DefaultLangPack", "en-US");
        return request;
    }

    /** Opens the transfers module from the module menu. */
    static TransferActivity open(MainActivity menu)
    {
        Session.openModule(menu, "Purchase Approval");
        return Host.follow(menu, TransferActivity.class);
    }

    /** Taps the transfer in the list and waits for its form. */
    static FormPagerFragment openTransfer(TransferActivity transfers, String name)
    {
        Host.waitFor(name + " in the list", () -> FormSteps.find(transfers.findViewById(R.id.transferListView), name) != null);
        FormSteps.tapRow(transfers.findViewById(R.id.transferListView), name);
        Host.waitFor("the transfer form", () -> FormSteps.pager(transfers) != null && FormSteps.pager(transfers).getView() != null && FormSteps.field(FormSteps.pager(transfers), 2, 1) != null);
        return FormSteps.pager(transfers);
    }

    static JsonObject last(JsonObject transferForm)
    {
        JsonArray submissions = transferForm.getAsJsonArray("Submissions");
        return submissions.get(submissions.size() - 1).getAsJsonObject();
    }
}
