package com.sollaren.customappbuilder.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Group;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class provides list adapter for viewing recipient groups.
 */
public class CustomRecipientGroupsAdapter extends BaseAdapter implements Filterable {

    private List<Group> groups;
    private List<Group> filteredGroups;
    private LayoutInflater inflator;
    private List<Group> checkedGroups;
    private Drawable accept;
    private int colorEnabled, colorDisabled;
    private RecipientFilter recipientFilter;

    /**
     * Constructor
     *
     * @param a      {@link Activity} that is using this adapter.
     * @param groups {@link List} who's contents should be the view content.
     */
    public CustomRecipientGroupsAdapter(final Activity a, final List<Group> groups, final List<Group> checked) {
        this.groups = groups;
        // Until a filter publishes results, the unfiltered list object itself is shown.
        this.filteredGroups = groups;
        this.inflator = a.getLayoutInflater();
        // The initial selection is copied, but setChecked later stores the caller's list as is.
        this.checkedGroups = new ArrayList<>();
        this.checkedGroups.addAll(checked);
        this.accept = a.getResources()
                .getDrawable(R.drawable.ic_action_accept);
        colorEnabled = a.getResources()
                .getColor(R.color.black_100);
        colorDisabled = a.getResources()
                .getColor(R.color.black_30);
    }

    @Override
    public Filter getFilter() {
        if (recipientFilter == null) {
            recipientFilter = new RecipientFilter();
        }

        return recipientFilter;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = inflator.inflate(R.layout.list_row_get_recipient, null);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(androidx.media.R.id.title);
            holder.chk = (CheckBox) vi.findViewById(androidx.appcompat.R.id.checkbox);

            // The listener is attached once per inflated row. It reads the position from the
            // checkbox tag at click time because the row may since have been rebound to another
            // group.
            holder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = (Integer) v.getTag();
                    final Group data = filteredGroups.get(position);

                    // check the group if message routing is allowed
                    if (data.hasMessageRoutingModuleType()) {
                        // Only groups with message routing are toggled and redrawn on click.
                        toggleChecked(data);
                        notifyDataSetChanged();
                    }
                }
            });
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // The tag is refreshed on every bind so the click listener resolves the group now shown in
        // this row.
        holder.chk.setTag(position);
        final Group item = filteredGroups.get(position);

        String indent = "";
        if (item.getIndent() > 0) {
            // Four spaces per indent level, so level 2 gives 8 spaces. The array starts as '\0'
            // characters, which are then replaced with spaces.
            indent = new String(new char[item.getIndent() * 4]).replace("\0", " ");
        }
        holder.name.setText(indent + item.getName());

        // change the color based on if messaging is allowed
        final int color = item.hasMessageRoutingModuleType() ? colorEnabled : colorDisabled;
        holder.name.setTextColor(color);

        // Membership is decided by Group.equals.
        final boolean isChecked = checkedGroups.contains(item);
        holder.chk.setChecked(isChecked);

        // The accept drawable marks checked rows; unchecked rows have it cleared so a recycled row
        // does not keep it.
        if (holder.chk.isChecked()) {
            holder.chk.setBackgroundDrawable(accept);
        } else {
            holder.chk.setBackgroundDrawable(null);
        }

        return vi;
    }

    /**
     * Mark or unmark a group
     *
     * @param group The <code>Group</code> to mark/unmark
     */
    public void toggleChecked(final Group group) {
        // Removes by index, so only the first equal entry is dropped.
        final int idx = checkedGroups.indexOf(group);
        if (idx == -1) {
            checkedGroups.add(group);
        } else {
            checkedGroups.remove(idx);
        }
    }

    @Override
    public Group getItem(final int index) {
        return filteredGroups.get(index);
    }

    /**
     * Gets the list containing all the {@link Group}s that have been selected
     * to receive the messages. The <code>List</code> will be empty if
     * no <code>Group</code>s have been selected.
     *
     * @return The <code>List</code> of <code>Group</code>s that have been selected.
     */
    public List<Group> getChecked() {
        // Returns the live selection list, not a copy.
        return checkedGroups;
    }

    @Override
    public int getCount() {
        return filteredGroups.size();
    }

    @Override
    public long getItemId(final int id) {
        return id;
    }

    /**
     * Specify the {@link Group}s that should be checked by default.
     *
     * @param checked The <code>Group</code>s that should be checked by default.
     */
    public void setChecked(final List<Group> checked) {
        // Stored by reference, so later changes to the caller's list change the selection.
        this.checkedGroups = checked;
    }

    private class RecipientFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence searchTerm) {
            final FilterResults filterResults = new FilterResults();

            // A null or empty term publishes the full groups list unchanged.
            if ((searchTerm != null) && (searchTerm.length() != 0)) {
                String searchTermDownCase = searchTerm.toString()
                        .toLowerCase();

                List<Long> groupIds = new ArrayList<>();
                final List<Group> filteredGroupCopy = new ArrayList<>();

                // Walking from the end and inserting at index 0 keeps the original order in the
                // results. A parent is pulled in only if it comes before its matching child in
                // groups, because its id is recorded when the child is visited.
                for (int i = groups.size() - 1; i >= 0; --i) {
                    final Group group = groups.get(i);

                    // if the group contains the search term, add it to the search results
                    final boolean containsSearchTerm = group.getName()
                            .toLowerCase()
                            .contains(searchTermDownCase);

                    // a child was already added, so we need to add the group to the search results
                    final boolean hasChildGroup = groupIds.contains(group.getGroupId());

                    if (containsSearchTerm || hasChildGroup) {
                        filteredGroupCopy.add(0, group);

                        /*
                         * This group should be highlighted - check to see if it has a parent group
						 * that should be highlighted as well.
						 */
                        final long parentId = group.getParentGroupId();
                        // A parent id of -1 is never recorded, and each id is recorded at most
                        // once.
                        if (parentId != -1 && !groupIds.contains(parentId)) {
                            groupIds.add(parentId);
                        }

                        // don't check ourself - we already matched
                        groupIds.remove(group.getGroupId());
                    }
                }

                filterResults.values = filteredGroupCopy;
                filterResults.count = filteredGroupCopy.size();

            } else {
                filterResults.values = groups;
                filterResults.count = groups.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence contraint, final FilterResults results) {
            // The unfiltered branch publishes groups itself, so this cast holds only if groups is
            // an ArrayList.
            filteredGroups = (ArrayList<Group>) results.values; // has the filtered values
            notifyDataSetChanged(); // notifies the data with new filtered values
        }
    }

    /**
     * This class simply contains references to UI elements used to populate
     * the fields of a row.
     */
    static class ViewHolder {
        protected TextView name;
        protected CheckBox chk;
    }
}
