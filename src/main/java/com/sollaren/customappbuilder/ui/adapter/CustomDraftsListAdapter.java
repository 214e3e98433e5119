/*
 * Binds a list of saved form drafts to rows that each show the draft's timestamp and a delete
 * icon. Each row is inflated once and then reused through a ViewHolder kept in the view's tag.
 * Each icon carries its row position as a tag. One shared click listener reads that tag back and
 * hands the position to the CustomDraftsListInterface given at construction, which does the
 * removal itself.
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

public class CustomDraftsListAdapter extends BaseAdapter
{
    private Context                     context;
    /**
     * The caller's list is kept by reference. Changes the caller makes to it show up once
     * notifyDataSetChanged is called.
     */
    private ArrayList<SavedFormDataItem> items;
    private CustomDateTimeFormatter     dateTimeFormatter;
    private CustomDraftsListInterface   listener;

    public CustomDraftsListAdapter(Context context, ArrayList<SavedFormDataItem> savedFormDataItems, CustomDraftsListInterface listener)
    {
        this.context = context;
        this.items = savedFormDataItems;
        this.listener = listener;

        // Built once per adapter and reused for every row, rather than created on each bind.
        dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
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
            // A recycled row already holds its ViewHolder, so no findViewById lookups are
            // repeated.
            viewHolder = (ViewHolder)view.getTag();
        }

        SavedFormDataItem savedFormDataItem = (SavedFormDataItem)getItem(position);
        if(savedFormDataItem != null)
        {
            viewHolder.text.setText(dateTimeFormatter.print(savedFormDataItem.getTimestamp()));
            // The tag is rewritten on every bind because a recycled row can now stand for a
            // different position. The click listener trusts this tag to be the row's current
            // position.
            viewHolder.icon.setTag(position);
            viewHolder.icon.setOnClickListener(onClickListener);
        }

        return view;
    }

    /**
     * One listener is shared by all rows. For example, tapping the icon on the third row reads tag
     * 2 and calls deleteItem(2).
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int position = (Integer)view.getTag();
            listener.deleteItem(position);
        }
    };

    private static class ViewHolder
    {
        private TextView text;
        private ImageView icon;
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
        // The position doubles as the id, so an item's id changes when items before it are
        // removed.
        return position;
    }

    public CustomDraftsListInterface getListener() {
        return listener;
    }
}
