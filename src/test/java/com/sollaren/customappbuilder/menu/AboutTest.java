package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** About shows the app, Android and device versions; Terms shows the server's EULA read-only. */
@RunWith(HostRunner.class)
public class AboutTest
{
    @Test
    public void aboutShowsVersionsAndTheServersEula() throws Exception
    {
        MainActivity main = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Session.pressMenuItem(main, R.id.main_menu_about);
        Dialog about = Host.shownDialog(main, "aboutFragment.EULA_DIALOG_FRAGMENT_TAG");

        String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        List<String> texts = Host.texts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.version_number) + versionName));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.android_version) + " " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.device_model) + Build.MODEL));

        about.findViewById(R.id.about_terms).performClick();
        Dialog eula = Host.shownDialog(main, "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
        String content = ((TextView) eula.findViewById(R.id.eula_content)).getText().toString();
        assertTrue(content, content.contains("End user licence agreement"));
        assertEquals(View.VISIBLE, eula.findViewById(R.id.eula_button_ok).getVisibility());
        assertEquals(View.GONE, eula.findViewById(R.id.eula_button_accept).getVisibility());

        // the user leaves the app while the EULA downloads; it shows when they come back
        eula.findViewById(R.id.eula_button_ok).performClick();
        about.findViewById(R.id.about_terms).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        Host.waitFor("the EULA download", () -> !progress.isShowing());
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        Host.shownDialog(main, "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
    }
}
