package com.sollaren.customappbuilder.forms;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.robolectric.Shadows;

/** What a user does on the form screens: opens a form module from the menu, starts a form, types. */
public final class FormSteps
{
    private FormSteps()
    {
    }

    /**
     * Site Inspection without what needs a device or a card reader to send it: the customer's
     * signature becomes optional and the form takes no payment.
     */
    public static void withoutDeviceFields()
    {
        Host.server().state().changeModule(1001, module -> {
            JsonObject form = module.getAsJsonObject("Settings").getAsJsonObject("Form");
            form.remove("PaymentFieldPath");
            form.getAsJsonArray("Pages").get(1).getAsJsonObject().getAsJsonArray("Fields").get(2).getAsJsonObject().addProperty("Required", false);
        });
    }

    /** Fills in and sends a Site Inspection for the customer; returns when the server has completed it. */
    public static void sendInspection(MainActivity menu, String customer)
    {
        FormActivity form = newForm(openModule(menu, "Site Inspection"));
        type(form, 1, 1, customer);
        type(form, 1, 2, "4");
        type(form, 1, 3, "2.5");
        pick(form, 1, 6, "Good");
        form.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the form to be completed", () -> !Host.server().state().formSubmissions().isEmpty()
                && "Completed".equals(Host.server().state().formSubmissions().get(0).get("Status").getAsString()));
    }

    /** Taps the module in the module menu and returns the screen it opens. */
    public static FormOptionsActivity openModule(MainActivity menu, String name)
    {
        Session.openModule(menu, name);
        return Host.follow(menu, FormOptionsActivity.class);
    }

    /** Taps "New form" and waits for the form's pages. */
    public static FormActivity newForm(FormOptionsActivity options)
    {
        options.findViewById(R.id.form_options_new_form).performClick();
        return shown(Host.follow(options, FormActivity.class));
    }

    /** Waits until the form activity shows its pages. */
    public static FormActivity shown(FormActivity form)
    {
        Host.waitFor("the form's pages", () -> form.getFormPagerFragment() != null && form.getFormPagerFragment().getView() != null
                && form.getFormPagerFragment().getFieldView(FieldPathUtils.buildPath(1, 1)) != null);
        return form;
    }

    /** The form an activity shows in its FormPagerFragment (a time clock, order or transfer form), or null. */
    public static FormPagerFragment pager(FragmentActivity activity)
    {
        return (FormPagerFragment) activity.getSupportFragmentManager().findFragmentByTag(FormPagerFragment.class.getName());
    }

    public static FieldView field(FormActivity form, int page, int field)
    {
        return field(form.getFormPagerFragment(), page, field);
    }

    public static FieldView field(FormPagerFragment form, int page, int field)
    {
        return form.getFieldView(FieldPathUtils.buildPath(page, field));
    }

    /** Types into a field and leaves it, as a user moving on to the next field. */
    public static void type(FormActivity form, int page, int field, String text)
    {
        type(form.getFormPagerFragment(), page, field, text);
    }

    public static void type(FormPagerFragment form, int page, int field, String text)
    {
        EditText edit = (EditText) field(form, page, field).getView();
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drop-down field's list and taps the entry. */
    public static void pick(FormActivity form, int page, int field, String entry)
    {
        pick(form, form.getFormPagerFragment(), page, field, entry);
    }

    /** The same in a form that another screen (transfers, orders) shows. */
    public static void pick(Activity screen, FormPagerFragment form, int page, int field, String entry)
    {
        field(form, page, field).getView().performClick();
        DropDownSearchActivity list = Host.follow(screen, DropDownSearchActivity.class);
        Host.waitFor("the entry " + entry, () -> find(list.getWindow().getDecorView(), entry) != null);
        tap(list.getWindow().getDecorView(), entry);
        Host.waitFor("the choice to show", () -> Host.texts(field(form, page, field)).contains(entry));
    }

    /** Taps the clickable view that shows the text. */
    public static void tap(View root, String text)
    {
        View view = find(root, text);
        if (view == null)
        {
            throw new AssertionError("Nothing shows " + text);
        }
        while (!view.isClickable())
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(View root, String text)
    {
        View row = find(root, text);
        while (!(row.getParent() instanceof AdapterView))
        {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    public static View find(View view, String text)
    {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
