/*
 * Lists submission history entries. Each row shows a masked employee number, the creation time
 * and, for unfinished entries, a pending label. The adapter starts empty and is filled by
 * updateItems, which replaces the list and rebinds. The employee number comes from the first field
 * value of a FormExtraInfo attached to the item. It is masked so that only its last three
 * characters show.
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
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.att.workforcemanager.sec.R;

import java.util.List;

public class CustomDriverPunchLandingAdapter extends BaseAdapter
{
    private Context                     context;
    private List<SubmissionHistoryItem> items;
    private CustomDateTimeFormatter     dateTimeFormat;

    public CustomDriverPunchLandingAdapter(Context context)
    {
        this.context = context;
        dateTimeFormat = CustomDateTimeFormatter.getShortDateTimeFormatter();
    }

    /**
     * Mask an employee number by replacing the first (len - 3) characters with asterisks
     * @param rawEmployeeNum the raw value of the employee number
     * @return a masked string
     */
    private String maskEmployeeNumber(String rawEmployeeNum)
    {
        // For example, "1234567" has len 7, so indexes 0 to 3 become '*' and the result is
        // "****567". A value of three or fewer characters, such as "789", comes back unchanged.
        int len = rawEmployeeNum.length();

        if(len > 3)
        {
            // Capacity is len because the masked string has the same length as the input.
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++)
            {
                if(i < len-3)
                    sb.append('*');
                else
                    sb.append(rawEmployeeNum.charAt(i));
            }
            rawEmployeeNum = sb.toString();
        }

        return rawEmployeeNum;
    }

    @Override
    public int getCount() {
        // items stays null until the first updateItems call, so the list shows no rows until then.
        return items == null? 0: items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;

        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_driver_punch, null);
            viewHolder = new ViewHolder();

            viewHolder.employeeNumber = (TextView)view.findViewById(R.id.list_row_driver_punch_employee_number);
            viewHolder.timestamp = (TextView)view.findViewById(R.id.list_row_driver_punch_timestamp);
            viewHolder.status = (TextView)view.findViewById(R.id.list_row_driver_punch_status);

            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder)view.getTag();


        SubmissionHistoryItem item = (SubmissionHistoryItem)items.get(position);
        if(item != null)
        {
            // Hidden first, so a recycled row does not keep showing the previous item's number
            // when this item has none.
            viewHolder.employeeNumber.setVisibility(View.GONE);
            // Only extra info of type FormExtraInfo supplies a number. Any other type leaves the
            // field hidden.
            if(item.getExtraInfo() != null && item.getExtraInfo() instanceof FormExtraInfo)
            {
                FormExtraInfo obj = (FormExtraInfo)item.getExtraInfo();

                // TextUtils.isEmpty is true for both null and "", so maskEmployeeNumber never
                // receives either.
                if(!TextUtils.isEmpty(obj.getFirstFieldValue()))
                {
                    viewHolder.employeeNumber.setText(maskEmployeeNumber(obj.getFirstFieldValue()));
                    viewHolder.employeeNumber.setVisibility(View.VISIBLE);
                }
            }
                        
            // The status is compared by exact, case-sensitive string match. Any other value, such
            // as "Submitted", shows the "Pending" label.
            if(item.getStatus().equals("Completed")
                    || item.getStatus().equals("Failed"))
            {
                viewHolder.status.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.status.setText("Pending");
                viewHolder.status.setVisibility(View.VISIBLE);
            }

            // One formatter, created in the constructor, is shared by every row.
            viewHolder.timestamp.setText(dateTimeFormat.print(item.getCreatedTimestamp()));
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder
    {
        private TextView employeeNumber;
        private TextView timestamp;
        private TextView status;
    }

    public void updateItems(List<SubmissionHistoryItem> items)
    {
        // Stored by reference. Passing null empties the list, because getCount then returns 0.
        this.items = items;
        notifyDataSetChanged();
    }

    public long getFormId(int position)
    {
        // Returns the history item's own id, not the row position that getItemId returns.
        return items.get(position).getId();
    }

    public int getIndex()
    {
        return items.indexOf(items);
    }
}
