/*
 * Backs an expandable list whose groups are the keys of the supplied map and whose children are
 * the SubmissionHistoryItem lists under those keys. Group rows show the key, the child count and
 * an arrow for the expanded state. Child rows show the status timestamp and, when present, the
 * entry number. Both row types reuse recycled views through holders stored in the view tag. The
 * key list is copied once in the constructor and nothing here replaces the map afterwards, so keys
 * added to the map later get no group position.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomSubmissionsListExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	
	private CustomDateTimeFormatter dateTimeFormatter;
	
	private Map<String, List<SubmissionHistoryItem>> map;
	
	/**
	 * Group positions index this list. Its order is the map's key iteration order at construction
	 * time.
	 */
	private ArrayList<String> groupList;
	
	public CustomSubmissionsListExpandableAdapter(Context context, Map<String, List<SubmissionHistoryItem>> map) {
		this.context = context;
		this.groupList = new ArrayList<String>(map.keySet());
		this.map = map;

        this.dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// getChild throws if the group key has no list or the child position is out of range.
		final SubmissionHistoryItem item = (SubmissionHistoryItem) getChild(groupPosition, childPosition);
		
		ChildViewHolder holder;
		// A holder is created only on first inflation; recycled rows carry theirs in the tag.
		if (convertView == null) {
			holder = new ChildViewHolder();
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_form_submission_history, null);
            holder.title = (TextView)convertView.findViewById(R.id.list_row_form_submission_history_title);
            holder.entryNumber = (TextView) convertView.findViewById(R.id.list_row_form_submission_history_entry_number);
            convertView.setTag(holder);   
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		if(item != null) {
			holder.title.setText(dateTimeFormatter.print(item.getStatusTimestamp()));

			// The else branch is required because a recycled row may still show an earlier item's
			// entry number.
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final String title = (String)getGroup(groupPosition);
		
		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission_header, null); 
            holder.title = (TextView)convertView.findViewById(R.id.submission_group_title);
            holder.arrow = (ImageView)convertView.findViewById(R.id.submission_group_arrow);
            holder.count = (TextView)convertView.findViewById(R.id.submission_group_count);
            convertView.setTag(holder);   
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}
		
		holder.title.setText(title);
		// The count is read live from the map through getChildrenCount.
		holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
		// The arrow points down when the group is expanded and up when it is collapsed.
		holder.arrow.setImageResource((isExpanded) ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);
		
		return convertView;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Precondition: the key at groupPosition maps to a non-null list that contains
		// childPosition.
		return map.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions and are unique only inside one group, which fits hasStableIds
		// returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return map.get(groupList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches the child row's title and entry-number views in the row tag.
	 */
	private static class ChildViewHolder {
        private TextView title;
        private TextView entryNumber;
    }
	
	private static class GroupViewHolder {
		private TextView title;
		private ImageView arrow;
		private TextView count;
	}
}
