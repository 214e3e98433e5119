/*
 * Shows a list of month-year strings and highlights one selected row with a translucent black
 * background. The adapter holds the selected index itself. setSelectedItem changes that index and
 * asks the list to rebind, and getView sets each row's highlight from the index alone.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;

import java.util.ArrayList;

public class CustomDraftsListDateAdapter extends BaseAdapter
{
    private Context             context;
    private ArrayList<String>   items;
    /**
     * Index into items of the highlighted row. A value outside the list's range highlights no row.
     */
    private int                 selectedPosition;

    public CustomDraftsListDateAdapter(Context context, int selectedMonthPosition, ArrayList<String> months)
    {
        this.context = context;
        this.selectedPosition = selectedMonthPosition;
        this.items = months;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;

        if(view == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row, null);

            viewHolder.text = (TextView)view.findViewById(R.id.list_row_text);

            view.setTag(viewHolder);
        }
        else
        {
            // The reused row keeps its old background until the check below resets it.
            viewHolder = (ViewHolder)view.getTag();
        }

        String monthYear = (String)getItem(position);
        // A null entry leaves whatever text the recycled row last showed.
        if(monthYear != null)
            viewHolder.text.setText(monthYear);

        if(position == selectedPosition)
        {
            // Highlight the selected row
            viewHolder.text.setBackgroundResource(R.color.black_20);

        }
        else // clear the highlight for views that were previously set
            viewHolder.text.setBackgroundResource(0);

        return view;
    }

    public void setSelectedItem(View view, int selectedItemPosition)
    {
        // notifyDataSetChanged makes every visible row run getView again. The old row loses its
        // highlight and the new row gains it.
        selectedPosition = selectedItemPosition;
        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        private TextView text;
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
        // The position doubles as the id, so ids follow row order, not content.
        return position;
    }
}
