package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A driver-punch module lists its punches, shows the time since the last one and warns on a punch within 30 minutes. */
@RunWith(HostRunner.class)
public class DriverPunchTest
{
    @Test
    public void punchWithinHalfAnHourIsWarned()
    {
        Host.server().state().addModule(JsonParser.parseString("{'CompanyModuleId': 1006, 'ModuleId': 6, 'Position': 6, 'Name': 'Driver Punch',"
                + "'Description': 'Start of a drive #*#*DRIVER PUNCH*#*#', 'Type': 'Form', 'Version': '1', 'ModifiedDate': '2024-05-01T12:00:00Z',"
                + "'ApiModuleId': 'driver-punch', 'DefaultLangPack': 'en-US', 'Settings': {'Form': {'EngineVersion': 17, 'Pages': [{'Index': 1,"
                + "'Caption': 'Punch', 'Fields': [{'Index': 1, 'Caption': 'Employee number', 'ControlType': 'TextBox', 'DataType': 'Text', 'Required': true}]}]}}}")
                .getAsJsonObject());
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        FormOptionsActivity landing = FormSteps.openModule(menu, "Driver Punch");
        assertTrue(landing.findViewById(R.id.driver_punch_listview_empty).isShown());
        landing.findViewById(R.id.driver_punch_new).performClick();
        FormActivity punch = FormSteps.shown(Host.follow(landing, FormActivity.class));
        FormSteps.type(punch, 1, 1, "4471205");
        punch.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the punch at the server", () -> Host.server().state().formSubmissions().size() == 1);

        FormOptionsActivity again = FormSteps.openModule(menu, "Driver Punch");
        Host.waitFor("the punch listed", () -> Host.texts(again.getWindow().getDecorView()).contains("****205"));
        TextView timer = again.findViewById(R.id.driver_punch_timer_label);
        assertTrue(timer.isShown());
        assertEquals(String.format(again.getString(R.string.time_since_last_punch), "0:00"), timer.getText().toString());

        again.findViewById(R.id.driver_punch_new).performClick();
        Dialog warning = Host.dialog(again, ConfirmDialogFragment.class).getDialog();
        assertEquals(again.getString(R.string.driver_punch_warning, 30), Host.texts(warning.getWindow().getDecorView()).get(0));
        warning.findViewById(R.id.buttonPositive).performClick();
        FormSteps.shown(Host.follow(again, FormActivity.class));
    }
}
