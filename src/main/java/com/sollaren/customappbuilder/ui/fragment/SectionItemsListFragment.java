/*
 * Lists the saved instances of one repeating form section and lets the user open, add or delete
 * them. One factory passes page and field indices, and the section field is then looked up through
 * the FormPagerFragment target. The other passes the field as JSON and carries its own indices.
 * onCreate picks up that target fragment, and onCreateView resolves the field, queries the rows
 * and builds the adapter. The adapter's delete callback opens a confirm dialog whose positive
 * answer reaches dialogPositive, which deletes the row, updates the adapter and clears the pager's
 * aggregate cache. Selecting or adding pops this fragment and then notifies the pager; for
 * selection only, OrderActivity is notified when there is no pager.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.adapter.CustomSectionItemsListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.att.workforcemanager.sec.R;

import java.util.List;

public class SectionItemsListFragment extends BaseFragment implements AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {

    public static final String TAG = SectionItemsListFragment.class.getName();

    /**
     * Argument keys. A bundle holds either SECTION_FORM_FIELD or the page and field index pair,
     * and onCreateView checks which one is present.
     */
    public static final String FORM_HEADER_ID = "form_header_id";

    public static final String SECTION_FORM_FIELD = "section_form_field";
    public static final String SECTION_FIELD_PAGE_INDEX = "section_field_page_index";
    public static final String SECTION_FIELD_INDEX = "section_field_index";
    public static final String READ_ONLY = "read_only";

    /**
     * How many of the section's fields are fetched and shown for each item; it goes both to the
     * CSV query builder and to the adapter.
     */
    public static final int NUM_FIELDS_TO_DISPLAY = 3;

    private IDataAccess da;
    private long formHeaderId;
    private int sectionFieldPageIndex;
    private int sectionFieldIndex;
    /**
     * Built once in onCreateView and reused by refreshList, so a refresh asks for the same
     * columns.
     */
    private String sectionFieldIndiciesCsv;
    private boolean readOnly;
    /**
     * Null unless the target fragment is a FormPagerFragment; without it the limit check is
     * skipped, and Add only pops this fragment.
     */
    private FormPagerFragment mainFormPagerFragment;
    private CustomSectionItemsListAdapter adapter;
    private Context context;

    /**
     * Dialog ids that tell apart which dialog a Listener callback came from.
     */
    public static final int DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT = 1;
    public static final int DIALOG_ID_CONFIRM_ITEM_DELETE = 2;

    /*
        Static factory methods
     */

    public static SectionItemsListFragment newInstance(long formHeaderId, int sectionFieldPageIndex, int sectionFieldIndex, boolean readOnly) {

        // With this factory onCreateView looks the section field up through the FormPagerFragment
        // target, so that target must be set before the view is created.
        SectionItemsListFragment fragment = new SectionItemsListFragment();

        // Supply the arguments
        Bundle args = new Bundle();
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putInt(SECTION_FIELD_PAGE_INDEX, sectionFieldPageIndex);
        args.putInt(SECTION_FIELD_INDEX, sectionFieldIndex);
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);

        return fragment;
    }

    public static SectionItemsListFragment newInstance(long formHeaderId, FormField sectionFormField, boolean readOnly) {

        SectionItemsListFragment fragment = new SectionItemsListFragment();

        // Supply the arguments
        Bundle args = new Bundle();
        args.putLong(FORM_HEADER_ID, formHeaderId);
        // The field is stored as JSON, and its own page and field indices are read back from it,
        // so no pager is needed for the lookup.
        args.putString(SECTION_FORM_FIELD, sectionFormField.toJson());
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns true only when a pager exists and reports the limit reached, and then shows an alert
     * targeted at this fragment; with no pager it always returns false.
     */
    private boolean checkSectionMaxInstanceLimitAndShowError(int pageIndex, int fieldIndex) {

        boolean maxReached = false;

        // Check for max instance reached, only when owned by the main form pager fragment
        if (mainFormPagerFragment != null) {

            maxReached = mainFormPagerFragment.checkSectionMaxInstanceLimit(pageIndex, fieldIndex, null);

            // Show an alert dialog
            if (maxReached) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT, R.string.section_max_item_warning, pageIndex, fieldIndex);
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
            }
        }

        return maxReached;
    }

    // Called by the Alert Dialog when the OK button is selected
    @Override
    public void dialogDismissed(int dialogId, long pageIndex, long fieldIndex) {

    }

    @Override
    public void dialogNegative(int dialogId, Object data) {
    }

    @Override
    public void dialogPositive(int dialogId, Object data) {
        // data is the 0-based adapter position handed to the confirm dialog, while database items
        // are numbered from 1. For example, position 2 deletes item 3 and then removes adapter row
        // 2. Clearing the cache makes the pager recompute section aggregates without the deleted
        // item.
        if (dialogId == DIALOG_ID_CONFIRM_ITEM_DELETE) {
            // Delete item from database
            da.deleteSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, (int) data + 1);

            // Notify adapter
            adapter.removeItem((Integer) data);

            // Clear the aggregate cache
            if (mainFormPagerFragment != null ) {
                mainFormPagerFragment.clearSectionFormFieldAggValuesCache(sectionFieldPageIndex, sectionFieldIndex);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Kept for building the adapter in onCreateView.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run, which clears every item already in the menu while this
        // list is shown.
        setHasOptionsMenu(true);

        da = DataAccess.getInstance();

        // Get the main form pager fragment, which owns this fragment
        Fragment target = getTargetFragment();
        // instanceof is false for a null target, so mainFormPagerFragment simply stays null.
        if (target instanceof FormPagerFragment) {
            mainFormPagerFragment = (FormPagerFragment)target;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clear the menu
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_section_items_list, container, false);

        // Initialize the view
        Bundle args = getArguments();


        // Get the form header id argument
        formHeaderId = args.getLong(FORM_HEADER_ID);

        // Get the section form field
        FormField sectionFormField;
        // The JSON argument takes priority; otherwise the stored indices are used.
        if (args.containsKey(SECTION_FORM_FIELD)) {
            sectionFormField = (FormField) BaseModel.fromJson(args.getString(SECTION_FORM_FIELD), FormField.class);
            sectionFieldPageIndex = sectionFormField.getPageIndex();
            sectionFieldIndex = sectionFormField.getIndex();
        }
        else {
            sectionFieldPageIndex = args.getInt(SECTION_FIELD_PAGE_INDEX);
            sectionFieldIndex = args.getInt(SECTION_FIELD_INDEX);
            // This branch dereferences mainFormPagerFragment, so the index-based factory needs the
            // pager as target.
            sectionFormField = mainFormPagerFragment.getForm().findFormField(sectionFieldPageIndex, sectionFieldIndex);
        }

        // Read only flag
        readOnly = args.getBoolean(READ_ONLY, false);

        // Get the items to prepopulate the list with



        // Prepare field indicies to use in query
        this.sectionFieldIndiciesCsv = sectionFormField.getSectionFieldIndiciesCsv(NUM_FIELDS_TO_DISPLAY);

        // Rows for this form and section, limited to the columns named in the CSV.
        List<FormData> sectionFormItems = da.getSectionFormItems(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldIndiciesCsv);

        // The adapter's delete callback gets an item position, which the confirm dialog returns
        // later as data in dialogPositive.
        adapter = new CustomSectionItemsListAdapter(context, sectionFormField.getSection().getFields(), sectionFormItems, NUM_FIELDS_TO_DISPLAY, readOnly, item ->  {
            // Delete the selected item on yes
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_CONFIRM_ITEM_DELETE, R.string.section_item_delete_confirm, item);
            dialog.setTargetFragment(SectionItemsListFragment.this, 0);
            dialog.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
        });
        ListView listView = view.findViewById(R.id.section_items_list_listview);
        listView.setAdapter(adapter);
        final FormField finalSectionFormField = sectionFormField;
        // List positions are 0-based and item numbers 1-based, so position 0 opens item 1. This
        // fragment is popped before the pager or activity is told to open the item.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Pop the section items list
            getParentFragmentManager().popBackStack();

            // Notify the main form pager fragment
            if (mainFormPagerFragment != null) {
                mainFormPagerFragment.sectionItemsListFragmentItemSelected(sectionFieldPageIndex, sectionFieldIndex, position + 1, readOnly, getFragmentManager());
            }
            else {
                ((OrderActivity) requireActivity()).onSectionItemPressed(formHeaderId, finalSectionFormField, position + 1);
            }
        });

        // Close button
        Button closeButton = view.findViewById(R.id.section_items_list_button_close);
        closeButton.setOnClickListener(v -> {
            getParentFragmentManager().popBackStack();
        });

        // Add button
        Button addButton = view.findViewById(R.id.section_items_list_button_add);
        // In read-only mode Add is hidden and never gets a listener.
        if (readOnly) {
            addButton.setVisibility(View.GONE);
        }
        else {
            // Nothing happens beyond the alert when the limit is reached; otherwise this list is
            // popped and the pager opens a new item.
            addButton.setOnClickListener(v -> {
                // Check if the section's max instance limit has been reached
                if (!checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex)) {
                    // Pop this fragment from the back stack
                    getParentFragmentManager().popBackStack();

                    // Notify the main form pager fragment
                    if (mainFormPagerFragment != null) {
                        mainFormPagerFragment.sectionItemsListFragmentAdd(sectionFieldPageIndex, sectionFieldIndex, getParentFragmentManager());
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The one-time read-only help is checked each time the view is created.
        showInfoDialog();
    }

    /**
     * Does nothing until onCreateView has built the adapter; otherwise it re-queries with the
     * stored ids and CSV and replaces the adapter's items.
     */
    public void refreshList() {

        // Pull the items from the database
        if (adapter != null) {
            List<FormData> sectionFormItems = da.getSectionFormItems(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldIndiciesCsv);

            // Tell the adapter about the items
            adapter.setItems(sectionFormItems);
        }
    }

    public void showInfoDialog() {
        // The shown flag is stored before the dialog opens, so the help appears at most once, and
        // only for read-only lists.
        if (readOnly && !da.getFormSectionListReadOnlyHelpShown()) {
            // Update the value in the local database
            da.setFormSectionListReadOnlyHelpShown();
            // Show the dialog
            DialogInfo dialog = new DialogInfo(getActivity(), DialogInfo.TYPE_FORM_SECTION_LIST_READ_ONLY, null, null);
            dialog.show();
        }
    }
}
