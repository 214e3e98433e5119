/*
 * Shows a single-choice list of API domains, with one radio button per entry in the
 * cab_api_domain_types string array. The button at the index stored in IDataAccess starts checked.
 * Each check updates a pending index on the fragment. OK writes that index back through
 * setSelectedCabApiDomainIndex, and Cancel closes without saving.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.att.workforcemanager.sec.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogURL extends DialogFragment {

    private static final Logger Log = LoggerFactory.getLogger(DialogURL.class);

    /**
     * Pending choice, kept separate from the stored value so that Cancel discards it. It is loaded
     * from IDataAccess in onCreateDialog and changed only by the radio listeners.
     */
    private int selectedDomainIndex = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final IDataAccess da = DataAccess.getInstance();

        View view;
        view = inflater.inflate(R.layout.dialog_url, null);

        // The stored index is matched against array positions. If it falls outside the array, no
        // button starts checked, and OK saves the stored value unchanged unless the user picks
        // one.
        String[] domainOptions = getResources().getStringArray(R.array.cab_api_domain_types);
        selectedDomainIndex = da.getSelectedCabApiDomainIndex();

        RadioButton radioButton;
        RadioGroup radioGroup;

        radioGroup = (RadioGroup) view.findViewById(R.id.dialog_radiogroup);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int i = 0;
        for (String option : domainOptions) {
            radioButton = new RadioButton(getActivity());
            radioButton.setLayoutParams(layoutParams);
            radioButton.setText(option);
            // The tag holds the button's array position so the shared listener can recover it as
            // an Integer.
            radioButton.setTag(i);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // RadioGroup also reports the previously checked button turning off; only the
                    // true event carries the new choice.
                    if (b) {
                        selectedDomainIndex = (Integer) compoundButton.getTag();
                    }
                }
            });
            // The button is added to the group before being checked so the group sees the check
            // and keeps only one button selected.
            radioGroup.addView(radioButton);
            if (i == selectedDomainIndex) {
                radioButton.setChecked(true);
            }
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                da.setSelectedCabApiDomainIndex(selectedDomainIndex);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = builder.show();

        return alertDialog;
    }

}
