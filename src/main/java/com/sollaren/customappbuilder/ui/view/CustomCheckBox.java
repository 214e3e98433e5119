/*
 * Vertical list of checkboxes built from a form field's options that reports the full set of
 * checked tags after every user change. Options come from the field's lookup map when present,
 * with key as tag and value as label, or else from its plain value list, with each value as both.
 * Boxes whose tag is in the initial checked list start checked. The listener gets the box that
 * changed and the tags of all checked boxes in display order.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
	private Context context;
	private CheckChangedListener checkChangedListener;
	private List<Object> checkedValues;
	private int checkBoxColor;
	private boolean disableOnCheckedChange;

	/**
	 * Sets up nothing: no context, listener or boxes.
	 */
	public CustomCheckBox(Context context)
	{
		super(context);
	}

	private void addCheckboxesFromLookupValues(Map<String, String> lookupValues)
	{
		Set<Map.Entry<String, String>> entrySet = lookupValues.entrySet();

		for(Map.Entry<String, String> entry : entrySet)
		{
			createCheckbox(entry.getKey(), entry.getValue());
		}
	}

	private void addCheckboxesFromValues(List<String> values)
	{
		for(String value : values)
		{
			createCheckbox(value, value);
		}
	}

	private void createCheckbox(String tag, String text)
	{
		CheckBox checkBox = new CheckBox(context);
		checkBox.setOnCheckedChangeListener(CustomCheckBox.this);
		checkBox.setTextColor(checkBoxColor);
		checkBox.setText(text);
		checkBox.setTag(tag);
		checkBox.setGravity(Gravity.TOP);
		checkBox.setPadding(0, Utilities.convertDpToPixels(4.0f, context), 0, 0);

		// Matched with contains, so the checked values must equal the tags, e.g. the lookup keys
		// rather than the labels.
		if((checkedValues != null) && checkedValues.contains(tag))
		{
			checkBox.setChecked(true);
		}

		addView(checkBox);
	}

	private void init(FormField field)
	{
		// Suppresses the callback while pre-checked boxes are set, so building the list reports
		// nothing.
		disableOnCheckedChange = true;
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		checkBoxColor = context.getResources().getColor(R.color.black_80);

		if(field.getLookupValues() != null)
		{
			addCheckboxesFromLookupValues(field.getLookupValues());
		}
		else if(field.getValues() != null)
		{
			addCheckboxesFromValues(field.getValues());
		}

		disableOnCheckedChange = false;
	}

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(!disableOnCheckedChange)
        {
            List<Object> selectedTags = new ArrayList<>();

            // Every child is cast to CheckBox, so only checkboxes may be added to this layout.
            for(int i = 0; i < getChildCount(); i++)
            {
                CheckBox checkBox = (CheckBox)getChildAt(i);

                if(checkBox.isChecked())
                {
                    selectedTags.add(checkBox.getTag());
                }
            }

            if(checkChangedListener != null)
            {
                checkChangedListener.onCheckedChange(buttonView, selectedTags);
            }
        }
    }

    public CustomCheckBox(Context context, FormField field,
            CheckChangedListener checkChangedListener, List<Object> checkedValues)
    {
        super(context);
        // Stored before init because createCheckbox builds each box with this context.
        this.context = context;
        this.checkChangedListener = checkChangedListener;
        this.checkedValues = checkedValues;
        init(field);
    }

    public interface CheckChangedListener
    {
        void onCheckedChange(CompoundButton buttonView, List<Object> selectedTags);
    }
}
