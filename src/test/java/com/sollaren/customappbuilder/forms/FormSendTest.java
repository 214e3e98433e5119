package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** A new form is filled (its calculation follows the inputs), refused while a required field is empty, sent. */
@RunWith(HostRunner.class)
public class FormSendTest
{
    @Test
    public void filledFormReachesTheServerAndShowsCompleted()
    {
        FormSteps.withoutDeviceFields();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        FormOptionsActivity options = FormSteps.openModule(menu, "Site Inspection");
        FormActivity form = FormSteps.newForm(options);

        FormSteps.type(form, 1, 2, "4");
        FormSteps.type(form, 1, 3, "2.5");
        assertEquals("10", FormSteps.field(form, 1, 4).getValue());
        FormSteps.pick(form, 1, 6, "Fair");

        form.findViewById(R.id.form_footer_button_send).performClick();
        assertEquals(String.format(form.getString(R.string.required_warning), "Customer name"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        FormSteps.type(form, 1, 1, "Harbor Cafe");
        // the company's white title text selects the dark theme, whose light screens keep dark texts
        assertNotEquals(Color.WHITE, ((EditText) FormSteps.field(form, 1, 1).getView()).getCurrentTextColor());
        form.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the form at the server", () -> Host.server().state().formSubmissions().size() == 1);
        JsonObject sent = Host.server().state().formSubmissions().get(0).getAsJsonObject("Body");
        assertEquals(1001, sent.get("CompanyModuleId").getAsLong());
        assertEquals("[{\"Path\":\"P:1;F:1\",\"Value\":\"Harbor Cafe\"},{\"Path\":\"P:1;F:2\",\"Value\":4},{\"Path\":\"P:1;F:3\",\"Value\":2.5},"
                + "{\"Path\":\"P:1;F:4\",\"Value\":10},{\"Path\":\"P:1;F:6\",\"Value\":\"1\"},{\"Path\":\"P:2;F:6\",\"Value\":0}]", sent.get("FieldValues").toString());
        Host.waitFor("the server to complete it", () -> "Completed".equals(Host.server().state().formSubmissions().get(0).get("Status").getAsString()));

        FormOptionsActivity again = FormSteps.openModule(menu, "Site Inspection");
        again.findViewById(R.id.form_options_submissions).performClick();
        Host.waitFor("the form listed as completed", () -> again.findViewById(R.id.form_submissions_list) != null
                && Host.texts(again.findViewById(R.id.form_submissions_list)).contains(again.getString(R.string.completed)));
        ExpandableListView list = again.findViewById(R.id.form_submissions_list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertFalse("the preview is shown", Host.follow(again, FormPreviewActivity.class).isFinishing());
    }
}
