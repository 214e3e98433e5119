package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A form whose calculation can't be parsed still takes the values its formula refers to. */
@RunWith(HostRunner.class)
public class FormulaErrorTest
{
    @Test
    public void aFormulaThatCannotBeParsedLeavesItsFieldEmpty()
    {
        FormSteps.withoutDeviceFields();
        Host.server().state().changeModule(1001, module -> module.getAsJsonObject("Settings").getAsJsonObject("Form").getAsJsonArray("Pages")
                .get(0).getAsJsonObject().getAsJsonArray("Fields").get(3).getAsJsonObject().addProperty("Formula", "[P:1;F:2] * [P:1;F:3])"));
        FormActivity form = FormSteps.newForm(FormSteps.openModule(Session.logIn(Session.ALICE, Session.ALICE_PASSWORD), "Site Inspection"));

        FormSteps.type(form, 1, 2, "4");
        FormSteps.type(form, 1, 3, "2.5");
        assertEquals("", FormSteps.field(form, 1, 4).getValue());
        assertFalse(form.isFinishing());
    }
}
