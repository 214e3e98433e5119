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

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class provides list adapter for viewing recipients
 */
public class CustomRecipientUsersAdapter extends BaseAdapter implements Filterable {

    private List<User> users;
    private List<User> filteredUsers;
    private LayoutInflater inflator;
    private List<User> checkedUsers;
    private Drawable accept;
    private RecipientFilter recipientFilter;

    /**
     * Constructor
     *
     * @param a     {@link Activity} that is using this adapter.
     * @param users {@link List} who's contents should be the view content.
     */
    public CustomRecipientUsersAdapter(final Activity a, final List<User> users, final List<User> checked) {
        this.users = users;
        this.filteredUsers = users;
        this.inflator = a.getLayoutInflater();
        // The initial selection is copied, but setChecked later stores the caller's list as is.
        this.checkedUsers = new ArrayList<>();
        this.checkedUsers.addAll(checked);
        this.accept = a.getResources()
                .getDrawable(R.drawable.ic_action_accept);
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

            // The listener is attached once per inflated row. It reads the position from the tag
            // at click time, since the row may have been rebound. Every user can be toggled.
            holder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = (Integer) v.getTag();
                    final User data = filteredUsers.get(position);
                    toggleChecked(data);
                    notifyDataSetChanged();
                }
            });

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // The tag is refreshed on every bind so the click listener resolves the user now shown in
        // this row.
        holder.chk.setTag(position);
        final User item = filteredUsers.get(position);
        holder.name.setText(item.getName());

        // Membership is decided by User.equals.
        final boolean isChecked = checkedUsers.contains(item);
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
     * Mark or unmark an user
     *
     * @param user The <code>User</code> to mark/unmark
     */
    public void toggleChecked(final User user) {
        // Removes by index, so only the first equal entry is dropped.
        final int idx = checkedUsers.indexOf(user);
        if (idx == -1) {
            checkedUsers.add(user);
        } else {
            checkedUsers.remove(idx);
        }
    }

    @Override
    public User getItem(final int index) {
        return filteredUsers.get(index);
    }

    /**
     * Gets the list containing all the {@link User}s that have been selected
     * to receive the messages. The <code>List</code> will be empty if
     * no <code>User</code>s have been selected.
     *
     * @return The <code>List</code> of <code>User</code>s that have been selected.
     */
    public List<User> getChecked() {
        // Returns the live selection list, not a copy.
        return checkedUsers;
    }

    @Override
    public int getCount() {
        return filteredUsers.size();
    }

    @Override
    public long getItemId(final int id) {
        return id;
    }

    /**
     * Specify the {@link User}s that should be checked by default.
     *
     * @param checked The <code>User</code>s that should be checked by default.
     */
    public void setChecked(final List<User> checked) {
        // Stored by reference, so later changes to the caller's list change the selection.
        this.checkedUsers = checked;
    }

    private class RecipientFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence searchTerm) {
            final FilterResults filterResults = new FilterResults();

            if ((searchTerm != null) && (searchTerm.length() != 0)) {
                // Searching goes through DataAccess for Messaging users matching the term instead
                // of narrowing the users list in memory. This call runs on the Filter's worker
                // thread.
                final List<User> filteredUserCopy = DataAccess.getInstance().getUserList(ModuleType.Messaging,
                        searchTerm.toString());

                filterResults.values = filteredUserCopy;
                filterResults.count = filteredUserCopy.size();
            } else {
                // A null or empty term publishes the full users list unchanged.
                filterResults.values = users;
                filterResults.count = users.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence contraint, final FilterResults results) {
            // The unfiltered branch publishes users itself, so this cast holds only if users is an
            // ArrayList.
            filteredUsers = (ArrayList<User>) results.values; // has the filtered values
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
