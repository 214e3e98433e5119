/*
 * Shows the supported languages in a dialog and reports the one the user saves to the host
 * activity. onCreateView pairs two string-array resources into LanguageItem objects and puts the
 * current culture's name into a header text view. List taps only record and highlight a row; the
 * Save button passes that row to MainActivityInterface.onLanguagePackSelected. Deep links are
 * disabled in onCreate and allowed again in onDestroy, so they stay blocked for as long as the
 * fragment exists.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePacksDialogFragment
        extends BaseDialogFragment
{
    /**
     * Public tag string equal to the class's fully qualified name, offered to callers that show or
     * look up this dialog.
     */
    public static final String LANGUAGE_PACKS_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment";

    private static final Logger Log = LoggerFactory.getLogger(LanguagePacksDialogFragment.class);
    /**
     * Arguments key for the culture that newInstance stores and onCreateView reads back.
     */
    private static final String SELECTED_CULTURE = "selected_culture";

    private Activity activity;
    private MainActivityInterface fragmentInterface;
    private ListView listView;
    /**
     * Stays null until a row is tapped; the Save handler checks it before closing.
     */
    private LanguageItem selectedLanguageItem;

    /**
     * Default constructor
     */
    public LanguagePacksDialogFragment()
    {
    }

    /**
     * Puts the culture into the arguments bundle rather than a field, so the value is still there
     * when the framework re-creates the fragment through the no-argument constructor.
     */
    public static LanguagePacksDialogFragment newInstance(String selectedCulture)
    {
        LanguagePacksDialogFragment languagePacksDialogFragment = new LanguagePacksDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_CULTURE, selectedCulture);
        languagePacksDialogFragment.setArguments(bundle);
        return languagePacksDialogFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the host activity does not implement MainActivityInterface.
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the ALLOW in onDestroy.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the language packs dialog layout
        View rootView = inflater.inflate(R.layout.dialog_fragment_language_packs, null, false);
        listView = rootView.findViewById(R.id.language_packs_list);

        // Do not display the fragment's title
        Dialog dialog = getDialog();
        // Runs before the dialog's content view is set, which requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        TextView textView = rootView.findViewById(R.id.language_packs_value);
        
        // Grab the currently selected language culture (if any)
        String selectedCulture = getArguments().getString(SELECTED_CULTURE);

        // Get the available languages and cultures from xml
        String[] languages = getResources().getStringArray(R.array.supported_languages);
        String[] cultures = getResources().getStringArray(R.array.supported_cultures);
        List<LanguageItem> languageItems = new ArrayList<LanguageItem>();

        // Pairs languages[i] with cultures[i], so the two resource arrays must be in the same
        // order. For example, if selectedCulture equals cultures[2], the header shows
        // languages[2]. A null or empty selectedCulture leaves the header text as the layout
        // defines it.
        for (int i = 0; i < languages.length; i++)
        {
            LanguageItem languageItem = new LanguageItem(languages[i], cultures[i]);
            languageItems.add(languageItem);

            if (!TextUtils.isEmpty(selectedCulture) && languageItem.getCulture().equals(selectedCulture))
            {
                textView.setText(languageItem.getName());
            }
        }

        final CustomSimpleListAdapter adapter = new CustomSimpleListAdapter(getActivity(), languageItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Remembers the item and highlights the row; the host hears nothing until Save is
                // pressed.
                selectedLanguageItem = (LanguageItem) adapter.getItem(position);
                adapter.setSelectedIndex(position);
            }
        });

        // Listen for Cancel button clicks
        Button btnCancel = rootView.findViewById(R.id.language_packs_list_button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                dismiss();
            }
        });

        // Listen for Save button clicks
        Button btnSave = rootView.findViewById(R.id.language_packs_list_button_save);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (selectedLanguageItem != null)
                {
                    // Dismissing does not clear selectedLanguageItem, so the host still receives
                    // the tapped item.
                    dismiss();
                    fragmentInterface.onLanguagePackSelected(selectedLanguageItem);
                }
                else
                {
                    // With no row tapped, the dialog stays open and a long toast explains why.
                    Toast.makeText(getActivity(), R.string.no_language_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the DISABLE set in onCreate.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }
}
