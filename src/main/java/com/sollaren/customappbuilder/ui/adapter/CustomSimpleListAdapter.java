/*
 * Shows each item's toString in the list_row text view and paints the row at selectedIndex with
 * the icon_blue color. The list is held by reference, and setSelectedIndex moves the highlight and
 * redraws the list.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.att.workforcemanager.sec.R;

import java.util.List;

public class CustomSimpleListAdapter<T> extends BaseAdapter {
    private List<T> items;
    private Context context;
    private int selectedIndex;
    private int selectedColor;

    public CustomSimpleListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;

        // -1 means no row is highlighted.
        this.selectedIndex = -1;
        this.selectedColor = context.getResources().getColor(R.color.icon_blue);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row, null);
            viewHolder.text = (TextView) convertView.findViewById(R.id.list_row_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The background is reset on every bind because recycled views may still carry the
        // highlight from another position.
        if (selectedIndex != -1 && i == selectedIndex) {
            viewHolder.text.setBackgroundColor(selectedColor);
        } else {
            viewHolder.text.setBackgroundColor(Color.TRANSPARENT);
        }

        T item = getItem(i);

        // A null item leaves the recycled text unchanged.
        if (item != null) {
            viewHolder.text.setText(item.toString());
        }

        return convertView;

    }

    /**
     * No range check is done. An index matching no row just removes the highlight.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView text;
    }
}
