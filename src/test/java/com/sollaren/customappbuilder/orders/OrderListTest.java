package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The user's orders from the server, searched, sorted by date; a refresh brings a new order
 * and marks one taken away, which goes once the user confirms.
 */
@RunWith(HostRunner.class)
public class OrderListTest
{
    @Test
    public void listSearchSortRefresh()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        OrderActivity orders = open(menu);
        Host.waitFor("alice's orders", () -> clients(orders).size() == 2);
        assertEquals(List.of("Harbor Cafe", "Maple Library"), clients(orders));

        SearchView search = (SearchView) ((Toolbar) orders.findViewById(R.id.toolbar)).getMenu().findItem(R.id.list_orders_search).getActionView();
        search.setQuery("maple", false);
        Host.waitFor("the search result", () -> clients(orders).equals(List.of("Maple Library")));
        search.setQuery("", false);
        Host.waitFor("all orders again", () -> clients(orders).size() == 2);

        JsonObject job = Host.server().state().orderJob(4100002);
        job.addProperty("OrderJobId", 4100009);
        job.addProperty("Num", "SC-1009");
        job.addProperty("OrderDate", "2024-05-09T00:00:00Z");
        job.getAsJsonObject("Client").addProperty("Name", "Quarry Bakery");
        // a list value with an empty entry and a number written with an exponent
        job.add("FieldValues", JsonParser.parseString("[{\"Path\":\"P:1;F:1\",\"Value\":[\"a\",null,\"b\"]},{\"Path\":\"P:1;F:2\",\"Value\":1e3}]"));
        Host.server().state().addOrderJob(4001, job, Session.ALICE);
        Session.pressMenuItem(orders, R.id.menu_dispatch_refresh);
        Host.waitFor("the new order", () -> clients(orders).size() == 3);
        assertEquals("Quarry Bakery", clients(orders).get(2));

        Session.pressMenuItem(orders, R.id.menu_dispatch_sort_order);
        assertEquals("Quarry Bakery", clients(orders).get(0));

        // an order given to another user shows as removed until the user confirms it
        Host.server().state().assignOrderJob(4100002, Session.BOB);
        Session.pressMenuItem(orders, R.id.menu_dispatch_refresh);
        Host.waitFor("the order marked removed", () -> Host.texts(orders.findViewById(R.id.order_list)).contains(orders.getString(R.string.removed)));
        FormSteps.tapRow(orders.findViewById(R.id.order_list), "Maple Library");
        Host.shownDialog(orders, AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG).findViewById(R.id.buttonOK).performClick();
        assertEquals(Set.of("Quarry Bakery", "Harbor Cafe"), Set.copyOf(clients(orders)));
    }

    static OrderActivity open(MainActivity menu)
    {
        Session.openModule(menu, "Work Orders");
        OrderActivity orders = Host.follow(menu, OrderActivity.class);
        Host.waitFor("the order list", () -> orders.findViewById(R.id.order_list) != null);
        return orders;
    }

    /** The client names of the orders the list shows, top to bottom. */
    static List<String> clients(OrderActivity orders)
    {
        ListView list = orders.findViewById(R.id.order_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
        {
            out.add(((OrderJob) list.getAdapter().getItem(i)).getClient().getName());
        }
        return out;
    }
}
