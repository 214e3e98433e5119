package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The items of a repeatable section add up in a SUM calculation of the form. */
@RunWith(HostRunner.class)
public class SectionSumTest
{
    @Test
    public void sectionItemsAddUpInTheSum()
    {
        FormSteps.withoutDeviceFields();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        FormActivity form = FormSteps.newForm(FormSteps.openModule(menu, "Site Inspection"));
        form.findViewById(R.id.form_footer_button_pages).performClick();
        FormSteps.tapRow(Host.dialog(form, FormTocDialogFragment.class).getDialog().getWindow().getDecorView(), "Evidence");
        FormSteps.tap(FormSteps.field(form, 2, 5), "Materials used");
        Host.waitFor("the section form", () -> section(form) != null && section(form).getView() != null);
        FormSteps.type(section(form), 1, 1, "Copper pipe");
        FormSteps.type(section(form), 1, 2, "3");
        section(form).getView().findViewById(R.id.form_footer_button_save_add).performClick();
        Host.waitFor("a blank item", () -> FormSteps.field(section(form), 1, 1).getValue().isEmpty());
        FormSteps.type(section(form), 1, 1, "Elbow joint");
        FormSteps.type(section(form), 1, 2, "4");
        section(form).getView().findViewById(R.id.form_footer_button_done).performClick();
        Host.waitFor("the list of both items", () -> Host.texts(form.getWindow().getDecorView()).containsAll(List.of(": Copper pipe", ": Elbow joint")));
        FormSteps.tap(form.getWindow().getDecorView(), form.getString(R.string.close));
        Host.waitFor("the form again", () -> FormSteps.field(form, 2, 6).isShown());
        assertEquals("7", FormSteps.field(form, 2, 6).getValue());

        form.findViewById(R.id.form_footer_button_previous).performClick();
        FormSteps.type(form, 1, 1, "Harbor Cafe");
        FormSteps.pick(form, 1, 6, "Good");
        form.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the form at the server", () -> Host.server().state().formSubmissions().size() == 1);
        String sent = Host.server().state().formSubmissions().get(0).getAsJsonObject("Body").get("FieldValues").toString();
        assertTrue(sent, sent.contains("{\"Path\":\"P:2;F:6\",\"Value\":7},{\"Path\":\"P:2;F:5;I:1;SF:1\",\"Value\":\"Copper pipe\"},"
                + "{\"Path\":\"P:2;F:5;I:1;SF:2\",\"Value\":3},{\"Path\":\"P:2;F:5;I:2;SF:1\",\"Value\":\"Elbow joint\"},{\"Path\":\"P:2;F:5;I:2;SF:2\",\"Value\":4}"));
    }

    private static FormPagerFragment section(FormActivity form)
    {
        return (FormPagerFragment) form.getSupportFragmentManager().findFragmentByTag(FormPagerFragment.SECTION_TAG);
    }
}
