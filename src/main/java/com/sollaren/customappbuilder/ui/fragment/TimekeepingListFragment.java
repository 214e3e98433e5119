package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomTimekeepingListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;

/**
 * History of timekeeping sessions, one row per clock-in, newest first. Tapping a row opens the
 * session's details through the host.
 */
public class TimekeepingListFragment extends BaseFragment {

    private TimekeepingActivityListener listener;
    private IDataAccess da;
    private CustomTimekeepingListAdapter adapter;

    public TimekeepingListFragment() {
    }

    public static TimekeepingListFragment newInstance() {
        return new TimekeepingListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (TimekeepingActivityListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_timekeeping_list, container, false);

        ListView listView = rootView.findViewById(R.id.timekeeping_history_list);
        listView.setEmptyView(rootView.findViewById(R.id.timekeeping_history_empty));
        adapter = new CustomTimekeepingListAdapter(requireContext(), da.getTimekeepingHistory());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimekeepingEvent event = (TimekeepingEvent) adapter.getItem(position);
                listener.onListItemSelected(event.getId());
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.setTitle((AppCompatActivity) requireActivity(), getString(R.string.timekeeping_history));
    }

    /**
     * Reloads the history, for example after a submission status changed. Does nothing before the
     * view exists.
     */
    public void updateList() {
        if (adapter == null) {
            return;
        }
        ArrayList<TimekeepingEvent> events = da.getTimekeepingHistory();
        adapter.updateEvents(events);
        adapter.notifyDataSetChanged();
    }
}
