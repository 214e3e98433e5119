/*
 * A vertical radio group built from a form field's options. If the field has a lookup map, each
 * entry becomes a button labelled with the map value and tagged with the key; otherwise each
 * string in the values list is both label and tag. While the buttons are added, the one whose tag
 * equals the stringified preselected value is checked. The change listener is attached before that
 * check, so it is notified of the initial selection too.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.List;
import java.util.Map;

public class CustomRadioGroup extends RadioGroup {

    private Context context;
    /**
     * Field supplying the options; read only during init.
     */
    private FormField radioFormField;
    private RadioGroup.OnCheckedChangeListener oncheckedChangeListener;
    private String checkedValue;

    /**
     * Buttons appear in the map's iteration order.
     */
    private void addRadioButtonsFromLookupValues(Map<String, String> lookupValues) {
        for (Map.Entry<String, String> e : lookupValues.entrySet()) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setTextColor(context.getResources().getColor(R.color.black_80));
            radioButton.setText(e.getValue());

            String key = e.getKey();
            radioButton.setTag(key);
            radioButton.setGravity(Gravity.TOP);
            radioButton.setPadding(0,
                    Utilities.convertDpToPixels(3, context), 0, 0);
            addView(radioButton);

            // Check the radiobutton's value
            if (checkedValue != null && checkedValue.equals(key)) {
                // RadioGroup gives each added child without an id a generated one, so the check
                // must come after addView for getId to be valid.
                check(radioButton.getId());
            }
        }
    }

    private void addRadioButtonsFromValues(List<String> values) {
        for (String s : values) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setTextColor(context.getResources().getColor(R.color.black_80));
            radioButton.setText(s);
            radioButton.setTag(s);
            radioButton.setGravity(Gravity.TOP);
            // This top padding is 4dp, while lookup-based buttons get 3dp.
            radioButton.setPadding(0,
                    Utilities.convertDpToPixels(4, context), 0, 0);
            addView(radioButton);

            // Check the radiobutton's value
            if (checkedValue != null && s.equals(checkedValue)) {
                check(radioButton.getId());
            }
        }
    }

    private void init() {
        setOrientation(RadioGroup.VERTICAL);
        setOnCheckedChangeListener(oncheckedChangeListener);

        // A lookup map takes priority over the value list; if both are null, the group has no
        // buttons.
        if (radioFormField.getLookupValues() != null) {
            addRadioButtonsFromLookupValues(radioFormField.getLookupValues());

        } else if(radioFormField.getValues() != null) {
            addRadioButtonsFromValues(radioFormField.getValues());
        }
    }


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public CustomRadioGroup(Context context) {
        super(context);
    }

    public CustomRadioGroup(Context context, final FormField radioFormField,
                            OnCheckedChangeListener oncheckedChangeListener, Object checkedValue) {
        super(context);

        this.context = context;
        this.radioFormField = radioFormField;
        this.oncheckedChangeListener = oncheckedChangeListener;

        // The preselected value is stored as a string so it can match string keys; for example,
        // Integer 2 becomes "2" and checks the button tagged "2".
        if (checkedValue != null) {
            this.checkedValue = checkedValue.toString();
        }

        init();
    }
}
