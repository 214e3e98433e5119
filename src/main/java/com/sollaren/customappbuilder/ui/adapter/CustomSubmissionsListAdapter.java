/*
 * Backs a flat list of SubmissionHistoryItem rows, each showing the item's status timestamp in the
 * short date-time format and, when one is present, its entry number. The caller's list is kept as
 * given, positions index straight into it, and row views are recycled through a ViewHolder stored
 * in each row's tag.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;

public class CustomSubmissionsListAdapter extends BaseAdapter {
    private Context context;

    private CustomDateTimeFormatter dateTimeFormatter;

    private ArrayList<SubmissionHistoryItem> items;

    public CustomSubmissionsListAdapter(Context context, ArrayList<SubmissionHistoryItem> items) {
        this.context = context;
        // Stored without copying; getCount and getItem read this same list.
        this.items = items;

        this.dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only on first inflation; recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_form_submission_history,
                    null);
            holder.text = (TextView) convertView.findViewById(R.id.list_row_form_submission_history_title);
            holder.entryNumber = (TextView) convertView.findViewById(R.id.list_row_form_submission_history_entry_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SubmissionHistoryItem item = (SubmissionHistoryItem) getItem(position);
        if (item != null) {
            holder.text.setText(dateTimeFormatter.print(item.getStatusTimestamp()));
            // The else branch is required because a recycled row may still show the previous
            // item's entry number.
            if (!TextUtils.isEmpty(item.getEntryNumber())) {
                holder.entryNumber.setText(context.getString(R.string.entry_number, item.getEntryNumber()));
                holder.entryNumber.setVisibility(View.VISIBLE);
            } else {
                holder.entryNumber.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    private static class ViewHolder {
        private TextView text;
        private TextView entryNumber;
    }
}
