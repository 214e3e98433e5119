package com.sollaren.customappbuilder.push;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.Database;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The daily purge removes submission history older than 30 days and keeps the newer. */
@RunWith(HostRunner.class)
public class PurgeTest
{
    @Test
    public void purgeKeepsOnlyTheLastThirtyDays() throws Exception
    {
        FormSteps.withoutDeviceFields();
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        DataAccess data = (DataAccess) DataAccess.getInstance();
        FormSteps.sendInspection(menu, "Old Mill");
        Host.waitFor("the first form in the history", () -> history(data).size() == 1);

        // the phone's clock is the host's: the first form becomes one sent 31 days ago
        Field userDatabase = DataAccess.class.getDeclaredField("userDatabase");
        userDatabase.setAccessible(true);
        ((Database) userDatabase.get(data)).get().execSQL("update form_submission_history set created_timestamp = created_timestamp - ?", new Object[] {Duration.ofDays(31).toMillis()});
        FormSteps.sendInspection(menu, "New Dock");
        Host.waitFor("the second form in the history", () -> history(data).size() == 2);
        long newer = history(data).get(0).getId();

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        Host.waitFor("the purge of the older form", () -> history(data).size() == 1);
        assertEquals(newer, history(data).get(0).getId());
    }

    private static List<SubmissionHistoryItem> history(DataAccess data)
    {
        return data.getFormSubmissionHistoryList(1001, SortOrder.Descending);
    }
}
