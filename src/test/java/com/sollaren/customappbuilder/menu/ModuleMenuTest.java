package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The server's modules in the grid and in the list layout, the search, a tap. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ModuleMenuTest
{
    @Test
    public void menuShowsTheServersModulesInGridAndListSearchesAndOpensOne()
    {
        List<String> names = new ArrayList<>();
        for (long id : new long[] {1001, 1002, 1003, 1004, 1005})
        {
            names.add(Host.server().state().module(id).get("Name").getAsString());
        }

        MainActivity grid = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        assertTrue(AppStart.firstScreen(grid) instanceof MenuGridFragment);
        Host.waitFor("the grid to show the modules", () -> Host.texts(AppStart.firstScreen(grid).getView()).containsAll(names));

        // The company moves to the list layout; the menu's Refresh brings it.
        Host.server().state().setLayout("List");
        Session.pressMenuItem(grid, R.id.main_menu_refresh);
        MainActivity list = Host.follow(grid, MainActivity.class);
        Host.waitFor("the list layout", () -> AppStart.firstScreen(list) instanceof MenuListFragment);
        Host.waitFor("the list to show the modules", () -> Host.texts(AppStart.firstScreen(list).getView()).containsAll(names));

        Session.pressMenuItem(list, R.id.main_menu_search);
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_menu_search).getActionView();
        search.setQuery("INSPECT", false);
        Host.waitFor("the search to keep one module", () -> !Host.texts(AppStart.firstScreen(list).getView()).contains(names.get(1)));
        List<String> shown = Host.texts(AppStart.firstScreen(list).getView());
        assertTrue(shown.contains(names.get(0)));
        for (String other : names.subList(1, names.size()))
        {
            assertFalse(shown.contains(other));
        }

        View row = find(AppStart.firstScreen(list).getView(), names.get(0));
        while (!row.isClickable())
        {
            ViewParent parent = row.getParent();
            row = (View) parent;
        }
        row.performClick();
        FormOptionsActivity form = Host.follow(list, FormOptionsActivity.class);
        assertEquals(1001, ((Module) form.getIntent().getSerializableExtra("module")).getCompanyModuleId());
    }

    private static View find(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
