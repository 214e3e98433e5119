/*
 * Shows pages as table-of-contents rows, highlighting the selected position and hidden pages. The
 * adapter keeps the caller's list itself, so the adds and removes in updateList change that list.
 * Selection is stored as a list index: setSelectedPage turns a page number into an index, and
 * updateList finds the selected page again after an insert or removal.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.view.PageView;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Class provides custom list adapter
 */
public class CustomPageViewListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PageView> items;
    /**
     * An index into items, not a page number; it starts at 0, so the first row is highlighted
     * until a page is selected.
     */
    private int selectedPosition;

    /**
     * Initialize new instance
     *
     * @param context App context
     * @param items   List to display
     */
    public CustomPageViewListAdapter(final Context context,
                                     final ArrayList<PageView> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(final int i) {
        return i;
    }

    /**
     * Returns the page number of the last page in the list of pages
     *
     * @return int, 0 if the list is empty
     */
    public int getLastPageNumber() {
        // Reads the last element; updateList sorts items ascending by page number after each
        // insert, so this is then the highest page number.
        if (items.size() > 0) {
            return items.get(items.size() - 1)
                    .getPageNumber();
        }
        return 0;
    }

    /**
     * Returns the list position of the selected page
     *
     * @return int
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_row_form_toc, null);
            holder = new ViewHolder();
            holder.text = (TextView) row.findViewById(R.id.list_row_text);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        PageView item = (PageView) getItem(position);

        if (item != null) {
            holder.text.setText(item.getPage()
                    .getCaption());
        }

        // The selection highlight wins over the hidden tint; resource 0 clears any background left
        // on a recycled row.
        if (position == selectedPosition) {
            holder.text.setBackgroundResource(R.color.toc_selected);
        } else if (item.getVisibility() == View.GONE) {
            holder.text.setBackgroundResource(R.color.toc_hidden);
        } else {
            holder.text.setBackgroundResource(0);
        }

        return row;
    }

    /**
     * Sets the selected page
     *
     * @param pageNumber Page number
     */
    public void setSelectedPage(final int pageNumber) {
        // The loop has no break, so with duplicate page numbers the last match wins; when no page
        // matches, the selection stays where it was.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)
                    .getPageNumber() == pageNumber) {
                this.selectedPosition = i;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Method adds or removes an item and sorts the list after adding
     *
     * @param item        List item
     * @param enabledItem Whether the item should be in the list
     */
    public void updateList(final PageView item, final boolean enabledItem) {
        boolean needUpdate = false;
        // The selected page is captured before the list changes, so it can be found again
        // afterwards; an index past the end yields null.
        final PageView selectedItem = selectedPosition < items.size() ? items.get(selectedPosition) : null;

        if (!enabledItem) {
            if (items.remove(item)) {
                needUpdate = true;
            }
        } else if (!items.contains(item)) {
            needUpdate = true;
            items.add(item);
            // Sorts ascending by page number: inserting page 2 into [1, 3] gives [1, 2, 3].
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    final int x = ((PageView) lhs).getPageNumber();
                    final int y = ((PageView) rhs).getPageNumber();
                    if (x < y)
                        return -1;
                    else if (x == y)
                        return 0;
                    else
                        return 1;
                }
            });
        }
        if (needUpdate) {
            // With page 3 selected at index 1 of [1, 3], inserting page 2 moves it to index 2. If
            // the selected page itself was removed, indexOf returns -1 and the old index stays.
            final int newSelectedPosition = selectedItem != null ? items.indexOf(selectedItem) : -1;
            if (newSelectedPosition >= 0) {
                selectedPosition = newSelectedPosition;
            }
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        private TextView text;
    }
}
