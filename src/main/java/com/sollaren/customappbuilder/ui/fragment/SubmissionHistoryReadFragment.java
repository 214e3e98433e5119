package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.att.workforcemanager.sec.R;

/**
 * Read view of one submission history entry: its name, when it was created, its transport status
 * with the time of that status, the server's entry number and, for a failed submission, the error.
 */
public class SubmissionHistoryReadFragment extends BaseFragment {

    private static final String ID = "id";

    public static SubmissionHistoryReadFragment newInstance(long id) {
        SubmissionHistoryReadFragment fragment = new SubmissionHistoryReadFragment();

        Bundle args = new Bundle();
        args.putLong(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submission_history_read, parent, false);

        TextView name = view.findViewById(R.id.submission_read_name);
        TextView created = view.findViewById(R.id.submission_read_created);
        TextView status = view.findViewById(R.id.submission_read_status);
        TextView entryNumber = view.findViewById(R.id.submission_read_entry_number);
        TextView error = view.findViewById(R.id.submission_read_error);

        SubmissionHistoryItem item = DataAccess.getInstance().getSubmissionHistoryItemById(getArguments().getLong(ID));
        if (item == null) {
            name.setText(R.string.submission_read_not_found);
            created.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            entryNumber.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            return view;
        }

        CustomDateTimeFormatter formatter = CustomDateTimeFormatter.getFullDateShortTimeFormatter();

        name.setText(item.getName());

        if (item.getCreatedTimestamp() != null) {
            created.setText(getString(R.string.submission_read_created, formatter.print(item.getCreatedTimestamp())));
        } else {
            created.setVisibility(View.GONE);
        }

        String statusText = localizeTransportStatus(getResources(), item.getStatus() != null ? item.getStatus() : "");
        if (item.getStatusTimestamp() != null) {
            status.setText(getString(R.string.submission_read_status_at, statusText, formatter.print(item.getStatusTimestamp())));
        } else {
            status.setText(getString(R.string.submission_read_status, statusText));
        }

        if (!TextUtils.isEmpty(item.getEntryNumber())) {
            entryNumber.setText(getString(R.string.entry_number, item.getEntryNumber()));
        } else {
            entryNumber.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getStatusError())) {
            error.setText(item.getStatusError());
        } else {
            error.setVisibility(View.GONE);
        }

        return view;
    }
}
