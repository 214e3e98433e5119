package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivity;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The submission history lists a sent form, and its preview shows the form's values. */
@RunWith(HostRunner.class)
public class SubmissionHistoryTest
{
    @Test
    public void historyListsTheSentFormAndPreviewsIt() throws Exception
    {
        FormSteps.withoutDeviceFields();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        FormSteps.sendInspection(menu, "North Clinic");

        Session.pressMenuItem(menu, R.id.main_menu_submission_history);
        SubmissionHistoryActivity history = Host.follow(menu, SubmissionHistoryActivity.class);
        ExpandableListView list = history.findViewById(R.id.submission_history_list);
        Host.waitFor("the form in the history", () -> Host.texts(list).contains("Site Inspection"));
        list.performItemClick(list.getChildAt(1), 1, 0);

        FormPreviewActivity preview = Host.follow(history, FormPreviewActivity.class);
        WebView web = preview.findViewById(R.id.form_webview);
        String html = new String(Files.readAllBytes(Paths.get(URI.create(Shadows.shadowOf(web).getLastLoadedUrl()))), StandardCharsets.UTF_8);
        for (String shown : new String[] {"Customer name", "North Clinic", "Total", "10", "Condition", "Good"})
        {
            assertTrue(shown, html.contains(shown));
        }
    }
}
