package com.sollaren.customappbuilder.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

/**
 * The part number is looked up in the server's custom list, page by page as the list
 * scrolls, and the chosen row fills the part's name; the condition's drop-down filters its
 * entries as the user types.
 */
@RunWith(HostRunner.class)
public class ListLookupTest
{
    @Test
    public void lookupPagesAndFillsTheChildFieldAndDropDownFilters()
    {
        for (int i = 0; i < 25; i++)
        {
            Host.server().state().addCustomListRow(3001, String.format("P-4%02d", i), "Fitting kit " + i, "Kits", "4.00");
        }
        FormActivity form = FormSteps.newForm(FormSteps.openModule(Session.logIn(Session.ALICE, Session.ALICE_PASSWORD), "Site Inspection"));

        FormSteps.field(form, 1, 7).getView().performClick();
        CustomListSearchActivity search = Host.follow(form, CustomListSearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.activityCustomListSearchList);
        Host.waitFor("the first rows", () -> Host.texts(rows).contains("P-100"));
        ((EditText) search.findViewById(R.id.activityCustomListSearchText)).setText("P-4");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitFor("the first page of P-4 parts", () -> Host.texts(rows).contains("P-400") && rows.getAdapter().getItemCount() == 20);
        assertFalse(Host.texts(rows).contains("P-100"));
        rows.scrollBy(0, 5000);
        Host.waitFor("the second page", () -> rows.getAdapter().getItemCount() == 25);
        rows.scrollToPosition(0);
        Host.waitFor("the first row", () -> Host.texts(rows).contains("P-401"));
        FormSteps.tap(rows, "P-401");
        Host.waitFor("the part's name filled in", () -> "Fitting kit 1".equals(FormSteps.field(form, 1, 8).getValue()));
        assertTrue(Host.texts(FormSteps.field(form, 1, 7)).contains("P-401"));

        FormSteps.field(form, 1, 6).getView().performClick();
        DropDownSearchActivity conditions = Host.follow(form, DropDownSearchActivity.class);
        Host.waitFor("the conditions", () -> Host.texts(conditions.getWindow().getDecorView()).containsAll(List.of("Good", "Fair", "Poor")));
        ((EditText) conditions.findViewById(R.id.searchInput)).setText("po");
        Host.waitFor("only Poor", () -> !Host.texts(conditions.getWindow().getDecorView()).contains("Good"));
        assertEquals(List.of("Poor"), Host.texts(conditions.findViewById(R.id.activityDropDownList)));
        FormSteps.tap(conditions.getWindow().getDecorView(), "Poor");
        Host.waitFor("the choice to show", () -> Host.texts(FormSteps.field(form, 1, 6)).contains("Poor"));
    }
}
