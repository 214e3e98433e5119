package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionsListExpandableAdapter;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The submitted forms of one form module, newest first, grouped by their transport status. A tap
 * opens the submission's preview through the host.
 */
public class FormSubmissionsFragment extends BaseFragment {

    private static final String COMPANY_MODULE_ID = "companyModuleId";

    private IDataAccess da;
    private long companyModuleId;
    private Activity context;
    private FormOptionsActivityListener listener;
    private ExpandableListView listView;

    public static FormSubmissionsFragment newInstance(long companyModuleId) {
        FormSubmissionsFragment fragment = new FormSubmissionsFragment();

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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_submissions, parent, false);

        listView = view.findViewById(R.id.form_submissions_list);
        listView.setEmptyView(view.findViewById(R.id.form_submissions_list_empty));
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SubmissionHistoryItem item = (SubmissionHistoryItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                listener.onSubmissionSelected(item.getId());
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Reloads the list; does nothing before the view exists.
     */
    public void updateList() {
        if (listView == null) {
            return;
        }

        List<SubmissionHistoryItem> items = da.getFormSubmissionHistoryList(companyModuleId, SortOrder.Descending);

        // Groups appear in the order their first (newest) submission has in the list.
        Map<String, List<SubmissionHistoryItem>> groups = new LinkedHashMap<>();
        for (SubmissionHistoryItem item : items) {
            String status = localizeTransportStatus(getResources(), item.getStatus() != null ? item.getStatus() : "");
            List<SubmissionHistoryItem> group = groups.get(status);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(status, group);
            }
            group.add(item);
        }

        CustomSubmissionsListExpandableAdapter adapter = new CustomSubmissionsListExpandableAdapter(context, groups);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }
}
