package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * An opened order shows its client and form values; each next status chosen reaches the
 * server's order job, and the status with a form sends the filled form with it (after a draft of
 * it is saved and continued from the order).
 */
@RunWith(HostRunner.class)
public class OrderStatusTest
{
    @Test
    public void statusesAndStatusFormReachTheServer()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        OrderActivity orders = OrderListTest.open(menu);
        Host.waitFor("alice's orders", () -> OrderListTest.clients(orders).size() == 2);
        FormSteps.tapRow(orders.findViewById(R.id.order_list), "Harbor Cafe");
        Host.waitFor("the order", () -> read(orders) != null && Host.texts(read(orders).getView()).contains("SC-1001"));
        RecyclerView rows = read(orders).getView().findViewById(R.id.fragmentNewOrderReadList);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Host.waitFor("the order's form values", () -> Host.texts(rows).contains("Leaking pipe under the sink"));

        choose(orders, "Accepted");
        Host.waitFor("Accepted at the server", () -> "Accepted".equals(job().get("StatusLabel").getAsString()));
        choose(orders, "Started");
        Host.waitFor("Started at the server", () -> "Started".equals(job().get("StatusLabel").getAsString()));

        choose(orders, "Completed");
        Host.waitFor("the status form", () -> form(orders) != null && FormSteps.field(form(orders), 1, 1) != null);
        FormSteps.type(form(orders), 1, 1, "Replaced the trap");
        // saved as a draft, the form is continued from the order instead of a new status
        orders.findViewById(R.id.form_footer_button_draft).performClick();
        Host.waitFor("the continue button", () -> read(orders) != null && read(orders).getView().findViewById(R.id.new_order_read_menu_continue_form) != null
                && read(orders).getView().findViewById(R.id.new_order_read_menu_continue_form).isShown());
        assertFalse(read(orders).getView().findViewById(R.id.new_order_read_menu_status).isShown());
        read(orders).getView().findViewById(R.id.new_order_read_menu_continue_form).performClick();
        Host.waitFor("the draft", () -> form(orders) != null && FormSteps.field(form(orders), 1, 1) != null
                && "Replaced the trap".equals(FormSteps.field(form(orders), 1, 1).getValue()));
        orders.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the form at the server", () -> job().has("StatusFieldValues"));
        assertEquals("Completed", job().get("StatusLabel").getAsString());
        assertTrue(job().get("Closed").getAsBoolean());
        assertEquals("Replaced the trap", job().getAsJsonArray("StatusFieldValues").get(0).getAsJsonObject().get("Value").getAsString());
        Host.waitFor("the list without the finished order", () -> OrderListTest.clients(orders).equals(List.of("Maple Library")));
    }

    private static JsonObject job()
    {
        return Host.server().state().orderJob(4100001);
    }

    private static NewOrderReadFragment read(OrderActivity orders)
    {
        NewOrderReadFragment f = (NewOrderReadFragment) orders.getSupportFragmentManager().findFragmentByTag(NewOrderReadFragment.class.getName());
        return f != null && f.isVisible() ? f : null;
    }

    private static FormPagerFragment form(OrderActivity orders)
    {
        FormPagerFragment f = FormSteps.pager(orders);
        return f != null && f.getView() != null ? f : null;
    }

    /** Taps the status button of the order, picks the status and saves. */
    private static void choose(OrderActivity orders, String status)
    {
        Host.waitFor("the status button", () -> read(orders) != null && read(orders).getView().findViewById(R.id.new_order_read_menu_status) != null
                && read(orders).getView().findViewById(R.id.new_order_read_menu_status).isShown());
        read(orders).getView().findViewById(R.id.new_order_read_menu_status).performClick();
        View dialog = Host.dialog(orders, OrderStatusDialogFragment.class).getDialog().getWindow().getDecorView();
        FormSteps.tapRow(dialog, status);
        dialog.findViewById(R.id.order_status_list_button_save).performClick();
    }
}
