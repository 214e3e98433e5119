package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListDateAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListTimeAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved drafts of one form module. Phones show one list of date and time rows; tablets show
 * the days on the left and the drafts of the selected day on the right. A tap opens the draft, the
 * row icon deletes it after a confirmation. Once the last draft is gone the host is told.
 */
public class FormDraftsFragment extends BaseFragment implements CustomDraftsListInterface, ConfirmDialogFragment.Listener {

    private static final String COMPANY_MODULE_ID = "companyModuleId";
    private static final String SELECTED_DAY = "selectedDay";

    private static final int DIALOG_ID_DELETE_DRAFT = 1;

    private IDataAccess da;
    private long companyModuleId;
    private Activity context;
    private FormOptionsActivityListener listener;

    private ListView draftsList;
    private ListView datesList;
    private ListView timesList;

    /**
     * Phone list rows, in the order the data layer returns them (oldest save first).
     */
    private ArrayList<SavedFormDataItem> drafts = new ArrayList<>();

    /**
     * Tablet lists: one label and one group of drafts per day, in the same order.
     */
    private ArrayList<String> days = new ArrayList<>();
    private ArrayList<ArrayList<SavedFormDataItem>> draftsByDay = new ArrayList<>();
    private int selectedDay;
    private CustomDraftsListDateAdapter dateAdapter;
    private CustomDraftsListTimeAdapter timeAdapter;

    public static FormDraftsFragment newInstance(long companyModuleId) {
        FormDraftsFragment fragment = new FormDraftsFragment();

        Bundle args = new Bundle();
        args.putLong(COMPANY_MODULE_ID, companyModuleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FormOptionsActivityListener.
        listener = (FormOptionsActivityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        companyModuleId = getArguments().getLong(COMPANY_MODULE_ID);
        if (savedInstanceState != null) {
            selectedDay = savedInstanceState.getInt(SELECTED_DAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_drafts, parent, false);

        draftsList = view.findViewById(R.id.form_drafts_list);
        datesList = view.findViewById(R.id.form_drafts_dates_list);
        timesList = view.findViewById(R.id.form_drafts_times_list);
        View tabletPanes = view.findViewById(R.id.form_drafts_panes);

        if (Utilities.isTablet()) {
            draftsList.setVisibility(View.GONE);
            tabletPanes.setVisibility(View.VISIBLE);

            datesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectDay(position);
                }
            });

            timesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onDraftSelected(timeAdapter.getFormId(position));
                }
            });
        } else {
            tabletPanes.setVisibility(View.GONE);
            draftsList.setVisibility(View.VISIBLE);

            draftsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onDraftSelected(drafts.get(position).getFormId());
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_DAY, selectedDay);
    }

    /**
     * The position is a row of the phone list, or of the selected day's list on tablets.
     */
    @Override
    public void deleteItem(int position) {
        SavedFormDataItem item;
        if (Utilities.isTablet()) {
            item = draftsByDay.get(timeAdapter.getIndex()).get(position);
        } else {
            item = drafts.get(position);
        }
        showConfirmDialog(DIALOG_ID_DELETE_DRAFT, R.string.form_draft_delete_confirm, R.string.delete, R.string.keep, item.getFormId());
    }

    @Override
    public void dialogPositive(int dialogId, Object tag) {
        if (dialogId == DIALOG_ID_DELETE_DRAFT) {
            long formId = (Long) tag;
            Log.debug("dialogPositive(): Deleting draft {}", formId);
            // The draft's own image and audio folder goes with it.
            da.deleteSavedFormData(context, formId, true);
            updateList();
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
        // Keep the draft
    }

    private void updateList() {
        if (draftsList == null) {
            return;
        }

        List<SavedFormDataItem> items = da.getSavedFormDataList(companyModuleId, false);
        if (items.isEmpty()) {
            listener.onEmptyDraftList();
            return;
        }

        if (Utilities.isTablet()) {
            groupByDay(items);
            if (selectedDay >= days.size()) {
                selectedDay = days.size() - 1;
            }
            dateAdapter = new CustomDraftsListDateAdapter(context, selectedDay, days);
            datesList.setAdapter(dateAdapter);
            timeAdapter = new CustomDraftsListTimeAdapter(context, this, draftsByDay);
            timesList.setAdapter(timeAdapter);
            timeAdapter.setItems(selectedDay);
        } else {
            drafts = new ArrayList<>(items);
            draftsList.setAdapter(new CustomDraftsListAdapter(context, drafts, this));
        }
    }

    private void selectDay(int position) {
        selectedDay = position;
        dateAdapter.setSelectedItem(null, position);
        timeAdapter.setItems(position);
    }

    /**
     * Drafts come oldest first, so each day's group is appended in order and keeps that order.
     */
    private void groupByDay(List<SavedFormDataItem> items) {
        CustomDateTimeFormatter dayFormatter = CustomDateTimeFormatter.getFullDateFormatter();
        days = new ArrayList<>();
        draftsByDay = new ArrayList<>();
        for (SavedFormDataItem item : items) {
            String day = dayFormatter.print(item.getTimestamp());
            int index = days.indexOf(day);
            if (index < 0) {
                days.add(day);
                draftsByDay.add(new ArrayList<SavedFormDataItem>());
                index = days.size() - 1;
            }
            draftsByDay.get(index).add(item);
        }
    }
}
