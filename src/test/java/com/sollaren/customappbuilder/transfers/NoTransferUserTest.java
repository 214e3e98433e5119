package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.ServerState;

/** When the transfer rules name nobody but the sender, the picker says so and the form is sent without a transfer. */
@RunWith(HostRunner.class)
public class NoTransferUserTest
{
    @Test
    public void formWithNobodyToTransferToIsSubmitted()
    {
        ServerState server = Host.server().state();
        JsonObject request = TransferTest.requestModule(server);
        request.getAsJsonObject("Settings").getAsJsonObject("Form").getAsJsonArray("Pages").get(1).getAsJsonObject()
                .add("TransferRules", JsonParser.parseString("{'GotoFirstPage': false, 'UserIds': [101], 'GroupIds': []}"));
        server.addModule(request);

        FormActivity form = FormSteps.newForm(FormSteps.openModule(Session.logIn(Session.ALICE, Session.ALICE_PASSWORD), "Purchase Request"));
        FormSteps.type(form, 1, 1, "Ladder");
        FormSteps.type(form, 1, 2, "240");
        form.findViewById(R.id.form_footer_button_send).performClick();
        Dialog noUsers = Host.dialog(form, AlertDialogFragment.class).getDialog();
        assertEquals(form.getString(R.string.no_transfer_users), Host.texts(noUsers.getWindow().getDecorView()).get(0));
        noUsers.findViewById(R.id.buttonOK).performClick();
        Host.waitFor("the form at the server", () -> server.formSubmissions().size() == 1
                && "Completed".equals(server.formSubmissions().get(0).get("Status").getAsString()));
        JsonObject sent = server.formSubmissions().get(0).getAsJsonObject("Body");
        assertEquals("Submit", sent.getAsJsonObject("Transfer").get("Action").getAsString());
        assertFalse(server.transferForm(sent.get("FormHeaderId").getAsLong()).get("Active").getAsBoolean());
    }
}
