/*
 * Lists page names and highlights the current page with a translucent black background. The
 * highlight is tracked in two ways. getView applies it from selectedPosition on every bind.
 * setSelectedItem repaints the given view directly and remembers it in selectedView, so a tap
 * updates the look without a full rebind.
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

public class CustomFormPageListAdapter extends BaseAdapter
{
    private ArrayList<String> items;
    private Context context;
    /**
     * Index of the page getView highlights. It is set at construction and changed only by
     * setSelectedItem.
     */
    private int selectedPosition;

    /**
     * The last view painted as selected, by either getView or setSelectedItem. It is reset to
     * transparent when setSelectedItem picks another view.
     */
    private View selectedView;

    public CustomFormPageListAdapter(Context context, int selectedPageIndex, ArrayList<String> pages)
    {
        this.context = context;
        this.selectedPosition = selectedPageIndex;
        this.items = pages;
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
            viewHolder.text = (TextView)(view.findViewById(R.id.list_row_text));

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        // The highlight is applied on every bind, so recycled rows show the state of their position.
        if(position == selectedPosition)
        {
            viewHolder.text.setBackgroundResource(R.color.black_20);
            // Remembering this TextView lets setSelectedItem clear its highlight later without a
            // rebind.
            selectedView = viewHolder.text;
        }
        else
        {
            viewHolder.text.setBackgroundResource(R.color.transparent);
        }


        String item = (String)getItem(position);
        if(item != null)
            viewHolder.text.setText(item);

        return view;
    }

    public void setSelectedItem(View view, int selectedPageIndex)
    {
        // With a null view only the index changes, and the highlight moves on the next bind.
        if(view != null)
        {
            if(selectedView != null)
                selectedView.setBackgroundResource(R.color.transparent);

            // The passed view itself is painted, whatever view the caller supplies.
            view.setBackgroundResource(R.color.black_20);
            selectedView = view;
        }
        // Updated even when view is null, so later binds highlight the new page.
        selectedPosition = selectedPageIndex;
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
        // The position doubles as the id, so ids follow row order.
        return position;
    }
}
