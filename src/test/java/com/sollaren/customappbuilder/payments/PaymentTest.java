package com.sollaren.customappbuilder.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Year;

/**
 * As the form is sent, its payment is collected on the card reader found over Bluetooth,
 * skipped, too small to collect, or paid with a card typed in by hand.
 */
@RunWith(HostRunner.class)
public class PaymentTest
{
    @Test
    public void paymentIsCollectedOnTheReaderOrSkipped()
    {
        // The customer's signature is optional; the payment field stays
        Host.server().state().changeModule(1001, module -> module.getAsJsonObject("Settings").getAsJsonObject("Form").getAsJsonArray("Pages")
                .get(1).getAsJsonObject().getAsJsonArray("Fields").get(2).getAsJsonObject().addProperty("Required", false));
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);

        FormActivity form = send(menu, "Harbor Cafe", "12.50");
        PaymentActivity pay = Host.follow(form, PaymentActivity.class);
        View screen = pay.getWindow().getDecorView();
        pay.findViewById(R.id.payment_summary_collect_menu_item).performClick();
        Host.waitFor("the collect screen", () -> pay.findViewById(R.id.card_reader_status_connect_button) != null);
        pay.findViewById(R.id.card_reader_status_connect_button).performClick();
        Host.waitFor("the reader", () -> FormSteps.find(screen, "BT-READER-1") != null);
        FormSteps.tapRow(screen, "BT-READER-1");
        Host.waitFor("the reader connected", () -> {
            // The reader may offer a software update: later
            Dialog update = ShadowDialog.getLatestDialog();
            if (update != null && update.isShowing() && update.findViewById(R.id.buttonNegative) != null)
            {
                update.findViewById(R.id.buttonNegative).performClick();
            }
            View collect = pay.findViewById(R.id.card_reader_status_collect_button);
            return collect != null && collect.isEnabled();
        });
        pay.findViewById(R.id.card_reader_status_collect_button).performClick();
        Host.returnResult(pay, form);

        JsonObject sent = sentForm(1);
        assertEquals(12.5, sent.get("PaymentAmount").getAsDouble(), 0);
        assertEquals("USD", sent.get("PaymentCurrencyCode").getAsString());
        assertEquals(0, sent.get("PaymentStatus").getAsInt());
        JsonObject payment = Host.server().state().payment(sent.get("PaymentId").getAsLong());
        assertEquals(1250, payment.get("Amount").getAsLong());
        assertEquals(0, payment.get("EntityType").getAsInt());
        assertEquals(1, payment.getAsJsonArray("Updates").size());
        assertEquals(payment.get("PaymentMethodId").getAsString(), payment.getAsJsonArray("Updates").get(0).getAsJsonObject().get("PaymentMethodId").getAsString());
        assertEquals("succeeded", payment.get("Status").getAsString());

        // Skipped: the form goes without a payment
        FormActivity second = send(menu, "Dock Store", "8");
        PaymentActivity skip = Host.follow(second, PaymentActivity.class);
        skip.findViewById(R.id.payment_summary_skip_menu_item).performClick();
        Host.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        Host.returnResult(skip, second);
        JsonObject unpaid = sentForm(2);
        assertFalse(unpaid.has("PaymentId"));
        assertEquals(1, unpaid.get("PaymentStatus").getAsInt());

        // Below the smallest card payment only Submit is offered
        FormActivity third = send(menu, "Pier Kiosk", "0.40");
        PaymentActivity small = Host.follow(third, PaymentActivity.class);
        assertFalse(small.findViewById(R.id.payment_summary_collect_menu_item).isShown());
        small.findViewById(R.id.payment_summary_submit_menu_item).performClick();
        Host.returnResult(small, third);
        assertEquals(2, sentForm(3).get("PaymentStatus").getAsInt());
        assertNull("no other payment intent", Host.server().state().payment(sent.get("PaymentId").getAsLong() + 1));

        // A card typed in by hand: incomplete, it pays nothing; complete, it pays the amount
        FormActivity fourth = send(menu, "Quay Bakery", "20.75");
        PaymentActivity byHand = Host.follow(fourth, PaymentActivity.class);
        byHand.findViewById(R.id.payment_summary_collect_menu_item).performClick();
        Host.waitFor("the collect screen", () -> byHand.findViewById(R.id.card_reader_status_manual_entry_button) != null);
        byHand.findViewById(R.id.card_reader_status_manual_entry_button).performClick();
        Host.waitFor("the card entry", () -> byHand.findViewById(R.id.manual_entry_payment_card_input) != null);
        ViewGroup card = byHand.findViewById(R.id.manual_entry_payment_card_input);
        ((EditText) card.getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) card.getChildAt(1)).setText("12/" + (Year.now().getValue() % 100 + 2));
        byHand.findViewById(R.id.manual_entry_payment_pay_button).performClick();
        TextView message = byHand.findViewById(R.id.manual_entry_payment_message);
        Host.waitFor("card details missing", () -> byHand.getString(R.string.card_details_missing).equals(message.getText().toString()));
        ((EditText) card.getChildAt(2)).setText("123");
        byHand.findViewById(R.id.manual_entry_payment_pay_button).performClick();
        Host.returnResult(byHand, fourth);

        JsonObject typed = sentForm(4);
        assertEquals(20.75, typed.get("PaymentAmount").getAsDouble(), 0);
        assertEquals(0, typed.get("PaymentStatus").getAsInt());
        assertEquals("no payment intent for the incomplete card", sent.get("PaymentId").getAsLong() + 1, typed.get("PaymentId").getAsLong());
        JsonObject typedPayment = Host.server().state().payment(typed.get("PaymentId").getAsLong());
        assertEquals(2075, typedPayment.get("Amount").getAsLong());
        assertEquals("succeeded", typedPayment.get("Status").getAsString());
    }

    /** A new Site Inspection for the customer with the amount due, sent. */
    private static FormActivity send(MainActivity menu, String customer, String amount)
    {
        FormActivity form = FormSteps.newForm(FormSteps.openModule(menu, "Site Inspection"));
        FormSteps.type(form, 1, 1, customer);
        FormSteps.pick(form, 1, 6, "Good");
        FormSteps.type(form, 3, 1, amount);
        form.findViewById(R.id.form_footer_button_send).performClick();
        return form;
    }

    private static JsonObject sentForm(int count)
    {
        Host.waitFor("the form at the server", () -> Host.server().state().formSubmissions().size() == count);
        return Host.server().state().formSubmissions().get(count - 1).getAsJsonObject("Body");
    }
}
