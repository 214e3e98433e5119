package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** A form saved as a draft is listed under the module's drafts, reopens with its values and, once sent, leaves the drafts. */
@RunWith(HostRunner.class)
public class DraftTest
{
    @Test
    public void savedDraftReopensWithItsValues()
    {
        FormSteps.withoutDeviceFields();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        FormOptionsActivity options = FormSteps.openModule(menu, "Site Inspection");
        assertFalse(options.findViewById(R.id.form_options_drafts).isEnabled());
        FormActivity form = FormSteps.newForm(options);
        FormSteps.type(form, 1, 1, "Maple Library");
        FormSteps.type(form, 1, 2, "3");
        FormSteps.type(form, 1, 3, "1.5");
        FormSteps.pick(form, 1, 6, "Poor");

        form.findViewById(R.id.form_footer_button_draft).performClick();
        assertEquals(form.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertTrue(Host.server().state().formSubmissions().isEmpty());

        FormOptionsActivity again = FormSteps.openModule(menu, "Site Inspection");
        Button drafts = again.findViewById(R.id.form_options_drafts);
        assertEquals(again.getString(R.string.form_options_drafts, 1), drafts.getText().toString());
        drafts.performClick();
        Host.waitFor("the drafts list", () -> again.findViewById(R.id.form_drafts_list) != null
                && ((ListView) again.findViewById(R.id.form_drafts_list)).getChildCount() == 1);
        Shadows.shadowOf((ListView) again.findViewById(R.id.form_drafts_list)).performItemClick(0);

        FormActivity draft = FormSteps.shown(Host.follow(again, FormActivity.class));
        assertEquals("Maple Library", FormSteps.field(draft, 1, 1).getValue());
        assertEquals("3", FormSteps.field(draft, 1, 2).getValue());
        assertEquals("1.5", FormSteps.field(draft, 1, 3).getValue());
        assertEquals("4.5", FormSteps.field(draft, 1, 4).getValue());
        assertTrue(Host.texts(FormSteps.field(draft, 1, 6)).contains("Poor"));

        draft.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the draft at the server", () -> Host.server().state().formSubmissions().size() == 1);
        assertTrue(Host.server().state().formSubmissions().get(0).toString().contains("{\"Path\":\"P:1;F:1\",\"Value\":\"Maple Library\"}"));
        assertFalse("the sent draft is gone", FormSteps.openModule(menu, "Site Inspection").findViewById(R.id.form_options_drafts).isEnabled());
    }
}
