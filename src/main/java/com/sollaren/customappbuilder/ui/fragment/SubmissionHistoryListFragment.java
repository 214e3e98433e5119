package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionHistoryListAdapter;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local submission history, newest first, grouped by the day it was created. With a module
 * type only that type's submissions are listed and the type line of each row is hidden. A tap
 * hands the item to the host, asking for the plain read view when the item has no preview.
 */
public class SubmissionHistoryListFragment extends BaseFragment {

    private static final String MODULE_TYPE = "module_type";

    private IDataAccess da;
    private String moduleType;
    private Activity context;
    private SubmissionHistoryActivityInterface listener;
    private ExpandableListView listView;
    private CustomSubmissionHistoryListAdapter adapter;

    public static SubmissionHistoryListFragment newInstance() {
        return new SubmissionHistoryListFragment();
    }

    /**
     * moduleType is a ModuleType constant name, such as "FormRouting".
     */
    public static SubmissionHistoryListFragment newInstance(String moduleType) {
        SubmissionHistoryListFragment fragment = new SubmissionHistoryListFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_TYPE, moduleType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SubmissionHistoryActivityInterface.
        listener = (SubmissionHistoryActivityInterface) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        moduleType = getArguments() != null ? getArguments().getString(MODULE_TYPE) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submission_history_list, parent, false);

        listView = view.findViewById(R.id.submission_history_list);
        listView.setEmptyView(view.findViewById(R.id.submission_history_list_empty));
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SubmissionHistoryItem item = (SubmissionHistoryItem) adapter.getChild(groupPosition, childPosition);
                listener.onSubmissionSelected(item, !hasPreview(item));
                return true;
            }
        });

        adapter = new CustomSubmissionHistoryListAdapter(context, loadGroups(), !TextUtils.isEmpty(moduleType));
        listView.setAdapter(adapter);
        expandAll();

        return view;
    }

    /**
     * Reloads the list; does nothing before the view exists.
     */
    public void updateItems() {
        if (adapter == null) {
            return;
        }
        adapter.updateMap(loadGroups());
        expandAll();
    }

    private void expandAll() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    private Map<String, List<SubmissionHistoryItem>> loadGroups() {
        List<SubmissionHistoryItem> items = da.getSubmissionHistoryList(moduleType);
        CustomDateTimeFormatter dayFormatter = CustomDateTimeFormatter.getFullDateFormatter();

        // Items come newest first, so the days do too.
        Map<String, List<SubmissionHistoryItem>> groups = new LinkedHashMap<>();
        for (SubmissionHistoryItem item : items) {
            String day = item.getCreatedTimestamp() != null ? dayFormatter.print(item.getCreatedTimestamp()) : "";
            List<SubmissionHistoryItem> group = groups.get(day);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(day, group);
            }
            group.add(item);
        }
        return groups;
    }

    /**
     * Same rule as the form indicator of the list row. Timekeeping items without extra info count
     * as having one: the host shows their own timekeeping screen.
     */
    private static boolean hasPreview(SubmissionHistoryItem item) {
        if (item.getModuleType() == ModuleType.Dispatching) {
            OrderExtraInfo info = (OrderExtraInfo) item.getExtraInfo();
            return info != null && info.getHasFormPreview();
        } else if (item.getModuleType() == ModuleType.FormRouting) {
            return item.getExtraInfo() != null;
        } else if (item.getModuleType() == ModuleType.TimeKeeping) {
            TimekeepingExtraInfo extra = (TimekeepingExtraInfo) item.getExtraInfo();
            return extra == null || extra.getHasFormPreview();
        } else if (item.getModuleType() == ModuleType.CrewTimekeeping) {
            CrewTimekeepingExtraInfo extra = (CrewTimekeepingExtraInfo) item.getExtraInfo();
            return extra == null || extra.getHasFormPreview();
        }
        return true;
    }
}
