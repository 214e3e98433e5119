/*
 * Shows the drafts of one group at a time, drawn from a list of groups; each row shows a draft's
 * time and a delete icon. The caller picks a group with setItems, which swaps the backing list and
 * rebinds, and the adapter shows no rows until then. A delete tap is passed on as a position
 * within the current group to the CustomDraftsListInterface. getFormId and getIndex let the caller
 * map that position back to a form id and a group index.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;

public class CustomDraftsListTimeAdapter extends BaseAdapter
{
    private Context                                             context;
    private CustomDraftsListInterface                           listener;
    /**
     * The outer list is indexed by the value setItems receives. Each inner list holds one group's
     * drafts.
     */
    private ArrayList<ArrayList<SavedFormDataItem>>             timesCollection;
    /**
     * Null until setItems is first called. After that it is one of the inner lists of
     * timesCollection itself.
     */
    private ArrayList<SavedFormDataItem>                        items;
    private CustomDateTimeFormatter                             timeFormatter;

    public CustomDraftsListTimeAdapter(
            Context context, CustomDraftsListInterface listener, ArrayList<ArrayList<SavedFormDataItem>> times)
    {
        this.context = context;
        this.listener = listener;
        this.timesCollection = times;

        timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
    }

    @Override
    public int getCount() {
        // Returning zero while no group is chosen stops the list from calling getView, which reads
        // items without a null check.
        if(items == null) return 0;
        else return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;

        if(view == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_draft, null);

            viewHolder.text = (TextView)view.findViewById(R.id.list_row_draft_text);
            viewHolder.icon = (ImageView)view.findViewById(R.id.list_row_draft_icon);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        SavedFormDataItem item = items.get(position);
        if(item != null)
        {
            viewHolder.icon.setOnClickListener(onClickListener);
            // The position is relative to the current group. For example, the second row of the
            // selected group gets tag 1.
            viewHolder.icon.setTag(position);
            viewHolder.text.setText(timeFormatter.print(item.getTimestamp()));
        }

        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int position = (Integer)view.getTag();
            // The listener gets only a row position. It needs getFormId or getIndex to tell which
            // draft and group were meant.
            listener.deleteItem(position);
        }
    };

    private static class ViewHolder
    {
        private TextView text;
        private ImageView icon;
    }

    public void setItems(int position)
    {
        // position must be a valid index into timesCollection, or ArrayList.get throws.
        items = timesCollection.get(position);
        notifyDataSetChanged();
    }

    public long getFormId(int position) {
        return items.get(position).getFormId();
    }

    public int getIndex() {
        // indexOf compares with equals, which for ArrayList compares contents. It therefore
        // returns the first group whose drafts equal the current ones.
        return timesCollection.indexOf(items);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
