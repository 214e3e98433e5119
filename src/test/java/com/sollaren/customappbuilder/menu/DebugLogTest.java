package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/** Debug logging turned on from About, the log sent through the transport queue to the server. */
@RunWith(HostRunner.class)
public class DebugLogTest
{
    @Test
    public void debugLogSentReachesTheServer() throws Exception
    {
        MainActivity main = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Session.pressMenuItem(main, R.id.main_menu_about);
        Host.shownDialog(main, "aboutFragment.EULA_DIALOG_FRAGMENT_TAG").findViewById(R.id.about_fragment_debug_log).performClick();
        Dialog dialog = Host.shownDialog(main, DebugDialogFragment.class.getName());

        Button enable = dialog.findViewById(R.id.debug_dialog_enable_debug);
        assertEquals(main.getString(R.string.enable_debug), enable.getText().toString());
        enable.performClick();
        assertEquals(main.getString(R.string.disable_debug), enable.getText().toString());

        dialog.findViewById(R.id.debug_dialog_send_debug).performClick();
        Host.waitFor("the log upload", () -> !Host.server().state().debugLogs().isEmpty()
                && Host.server().state().debugLogs().get(0).get("Uploaded").getAsBoolean());
        JsonObject log = Host.server().state().debugLogs().get(0);
        assertEquals(Session.ALICE, log.get("UserName").getAsString());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Host.server().state().blob(log.get("BlobId").getAsString()))))
        {
            assertTrue("a log file in the zip", zip.getNextEntry() != null);
        }
    }
}
