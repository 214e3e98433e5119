/*
 * Backs an expandable list of submission history in which each group is a key of the supplied map
 * and its children are that key's SubmissionHistoryItem list. Resource strings and the date
 * formatter are read once in the constructor and reused for every row. getGroupView shows the key,
 * the child count and an expand arrow. getChildView fills the same six-line row in one of five
 * ways, chosen by the item's module type, and sets a form indicator. updateMap replaces the map
 * and the group key list together and then asks the list to redraw.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CustomSubmissionHistoryListAdapter extends BaseExpandableListAdapter {
	private Context context;

	private CustomDateTimeFormatter dateTimeFormatter;

	/**
	 * Keys of map in the map's own iteration order. Group positions index into this list, so it
	 * has to be rebuilt whenever map is replaced.
	 */
	private ArrayList<String> groupList;

	/**
	 * When true, the first text line of each child row is hidden. The flag is applied only when a
	 * row is first inflated, which works because it is set once in the constructor.
	 */
	private boolean hideItemType;

	private Map<String, List<SubmissionHistoryItem>> map;

	private String form;
	
	private String timekeeping;
	
	/**
	 * Resource text used as a format pattern that receives hours and then minutes as longs.
	 */
	private String timekeepingHours;
	
	/**
	 * After the constructor this holds a two-slot format pattern, filled with the item name and
	 * then the job number.
	 */
	private String dispatch;

	private String transfer;

	private String crewTimekeeping;

	public CustomSubmissionHistoryListAdapter(Context context,
											  Map<String, List<SubmissionHistoryItem>> map, boolean hideItemType) {
		this.context = context;
		// Copies the keys at this moment, so later changes to the map's key set get no group
		// position until updateMap is called.
		this.groupList = new ArrayList<String>(map.keySet());
		this.map = map;

		this.hideItemType = hideItemType;

		Resources res = context.getResources();
		form = res.getString(R.string.form);

		timekeeping = res.getString(R.string.timekeeping);
		timekeepingHours = res.getString(R.string.net_hours);

		dispatch = res.getString(R.string.dispatch);
		// The two literal "%s" arguments survive as placeholders. If the resources read "Dispatch"
		// and "Order", this yields "Dispatch Order %s #%s", and a name "A12" with job "7" later
		// renders as "Dispatch Order A12 #7". A percent sign inside either resource string would
		// be read as a format specifier at that later step.
		dispatch = String.format(Locale.US, "%s %s %s #%s", dispatch, res.getString(R.string.order), "%s", "%s");

        transfer = res.getString(R.string.transfer);

		crewTimekeeping = res.getString(R.string.crew_timekeeping);

		this.dateTimeFormatter = CustomDateTimeFormatter.getFullDateShortTimeFormatter();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final SubmissionHistoryItem item = (SubmissionHistoryItem) getChild(
				groupPosition, childPosition);

		ChildViewHolder holder;
		// A recycled row arrives with its holder in the tag, so the view lookups by id run only on
		// first inflation.
		if (convertView == null) {
			holder = new ChildViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_row_submission_history,
					null);
			holder.line_one = (TextView) convertView
					.findViewById(R.id.submission_history_line_one);
			if (hideItemType) holder.line_one.setVisibility(View.GONE);
			holder.line_two = (TextView) convertView
					.findViewById(R.id.submission_history_line_two);
			holder.line_three = (TextView) convertView
					.findViewById(R.id.submission_history_line_three);
			holder.line_four = (TextView) convertView
					.findViewById(R.id.submission_history_line_four);
			holder.line_five = (TextView) convertView
					.findViewById(R.id.submission_history_line_five);
			holder.line_six = (TextView) convertView
					.findViewById(R.id.submission_history_line_six);
			holder.form_indicator = (ImageView) convertView
					.findViewById(R.id.submission_history_form_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		if (item != null) {
			// Reset first because recycled rows keep their old visibility. Only the Form and
			// FormRouting branches show this line again, and only when an entry number exists.
			holder.line_six.setVisibility(View.GONE);
			// Each branch below sets the text or visibility of every line it uses and hides the
			// rest, so a row recycled from another module type shows no stale lines.
			if (item.getModuleType() == ModuleType.Form) {
				holder.line_one.setText(form);
				holder.line_two.setText(item.getName());
				holder.line_four.setText(dateTimeFormatter.print(item
						.getCreatedTimestamp()));
				holder.line_two.setVisibility(View.VISIBLE);
				holder.line_three.setVisibility(View.GONE);
				holder.line_five.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(item.getEntryNumber())) {
                    holder.line_six.setText(context.getString(R.string.entry_number, item.getEntryNumber()));
                    holder.line_six.setVisibility(View.VISIBLE);
                }

				holder.form_indicator.setVisibility(View.VISIBLE);
			} else if (item.getModuleType() == ModuleType.TimeKeeping) {
				holder.line_one.setText(timekeeping);
				holder.line_two.setText(item.getName());
				holder.line_four.setText(dateTimeFormatter.print(item
						.getCreatedTimestamp()));
				// The cast requires the extra info of a timekeeping item to be a
				// TimekeepingExtraInfo; any other type throws ClassCastException.
				TimekeepingExtraInfo extra = null;
				if (item.getExtraInfo() != null) {
					extra = (TimekeepingExtraInfo) item.getExtraInfo();
				}

				if(extra != null) {
					// Net hours are shown only for a root entry that is not the start event. Every
					// other entry hides line five.
					if(extra.isRoot() && !extra.isStart() ) {
						long millis = extra.getRootDuration();
						long hours = TimeUnit.MILLISECONDS.toHours(millis);
						// Worked example: 5,400,000 ms gives hours 1 and minutes
						// toMinutes(5,400,000 − 3,600,000) = 30, so the pattern receives 1 and 30.
						long minutes = TimeUnit.MILLISECONDS.toMinutes(millis
								- TimeUnit.HOURS.toMillis(hours));

						String value = String.format(Locale.US, timekeepingHours, hours, minutes);
						holder.line_five.setText(value);
						holder.line_five.setVisibility(View.VISIBLE);
					} else {
						holder.line_five.setVisibility(View.GONE);
					}
					holder.form_indicator.setVisibility(extra.getHasFormPreview() ? View.VISIBLE : View.GONE);
				} else {
					holder.line_five.setVisibility(View.GONE);
					holder.form_indicator.setVisibility(View.GONE);
				}

				holder.line_two.setVisibility(View.VISIBLE);
				holder.line_three.setVisibility(View.GONE);
			} else if (item.getModuleType() == ModuleType.Dispatching) {
				OrderExtraInfo info = null;
				if (item.getExtraInfo() != null) {
					info = (OrderExtraInfo) item.getExtraInfo();
				}

				// Without extra info, the job number slot is filled with an empty string, so the
				// label ends at "#".
				String label = String.format(Locale.US, dispatch, item.getName(), info != null ? info.getJobNumber() : "");
				holder.line_one.setText(label);
				if (info != null) {
					holder.line_two.setText(info.getCustomerName());
					holder.line_three.setText(info.getStatus());
					holder.line_two.setVisibility(View.VISIBLE);
					holder.line_three.setVisibility(View.VISIBLE);
				} else {
					holder.line_two.setVisibility(View.GONE);
					holder.line_three.setVisibility(View.GONE);
				}
				holder.line_four.setText(dateTimeFormatter.print(item
						.getCreatedTimestamp()));
				holder.line_five.setVisibility(View.GONE);
				// The indicator needs both extra info and a form preview flag.
				holder.form_indicator.setVisibility(info != null && info.getHasFormPreview() ? View.VISIBLE : View.GONE);
            } else if (item.getModuleType() == ModuleType.FormRouting) {
				TransferExtraInfo info = null;
                if (item.getExtraInfo() != null) {
                    info = (TransferExtraInfo) item.getExtraInfo();
                }

                holder.line_one.setText(transfer);
                if (info != null) {
                    holder.line_two.setText(info.getActionLabel());
					holder.line_two.setVisibility(View.VISIBLE);
                    holder.line_three.setText(item.getName());
					holder.line_three.setVisibility(View.VISIBLE);
                } else {
					holder.line_two.setVisibility(View.GONE);
					holder.line_three.setVisibility(View.GONE);
                }
				holder.line_four.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
				holder.line_five.setVisibility(View.GONE);

                // For transfers, the presence of extra info alone shows the indicator;
                // getHasFormPreview is not consulted.
                if (info != null) {
					holder.form_indicator.setVisibility(View.VISIBLE);
                } else {
					holder.form_indicator.setVisibility(View.GONE);
                }

                // line_six was already hidden at the top of this method, so no else branch is
                // needed.
                if (!TextUtils.isEmpty(item.getEntryNumber())) {
                    holder.line_six.setText(context.getString(R.string.entry_number, item.getEntryNumber()));
                    holder.line_six.setVisibility(View.VISIBLE);
                }
            } else if(item.getModuleType() == ModuleType.CrewTimekeeping) {
				holder.line_one.setText(crewTimekeeping);
				// Unlike the other branches, line four uses the status timestamp, prefixed with
				// the item name. This format call takes the default locale rather than Locale.US.
				holder.line_four.setText(String.format("%s: %s", item.getName(), dateTimeFormatter.print(item.getStatusTimestamp())));
				CrewTimekeepingExtraInfo extra = null;
				if (item.getExtraInfo() != null) {
					extra = (CrewTimekeepingExtraInfo) item.getExtraInfo();
				}

				if(extra != null) {
					// The crew member's name takes the place that the item name has on line two in
					// the timekeeping branch.
					holder.line_two.setText(extra.getCrewMemberName());
					// Uses the same net-hours rule and hour/minute split as the timekeeping
					// branch.
					if(extra.isRoot() && !extra.isStart() ) {
						long millis = extra.getRootDuration();
						long hours = TimeUnit.MILLISECONDS.toHours(millis);
						long minutes = TimeUnit.MILLISECONDS.toMinutes(millis
								- TimeUnit.HOURS.toMillis(hours));

						String value = String.format(Locale.US, timekeepingHours, hours, minutes);
						holder.line_five.setText(value);
						holder.line_five.setVisibility(View.VISIBLE);
					} else {
						holder.line_five.setVisibility(View.GONE);
					}
					holder.form_indicator.setVisibility(extra.getHasFormPreview() ? View.VISIBLE : View.GONE);
				} else {
					holder.line_five.setVisibility(View.GONE);
					holder.form_indicator.setVisibility(View.GONE);
				}

				holder.line_two.setVisibility(View.VISIBLE);
				holder.line_three.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final String title = (String) getGroup(groupPosition);

		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_row_submission_header,
					null);
			holder.title = (TextView) convertView
					.findViewById(R.id.submission_group_title);
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.submission_group_arrow);
			holder.count = (TextView) convertView
					.findViewById(R.id.submission_group_count);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		holder.title.setText(title);
		// The count comes from getChildrenCount, so it follows whichever map is current.
		holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
		// The arrow points down when the group is expanded and up when it is collapsed.
		holder.arrow
				.setImageResource((isExpanded) ? R.drawable.icon_arrow_down
						: R.drawable.icon_arrow_up);

		return convertView;
	}

	/**
	 * Replaces map and keys together so that group positions keep matching the map.
	 * notifyDataSetChanged then makes the list query counts and views again.
	 */
	public void updateMap(Map<String, List<SubmissionHistoryItem>> map) {
		this.map = map;
		this.groupList = new ArrayList<String>(map.keySet());

		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Precondition: the key at groupPosition maps to a non-null list and childPosition is
		// within it; otherwise this throws.
		return map.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are plain positions and are unique only within a group, which fits hasStableIds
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
	 * Caches a child row's views in the row tag, so each field is looked up by id only once per
	 * inflated row.
	 */
	private static class ChildViewHolder {
		private TextView line_one;
		private TextView line_two;
		private TextView line_three;
		private TextView line_four;
		private TextView line_five;
		private TextView line_six;

		private ImageView form_indicator;
	}

	private static class GroupViewHolder {
		private TextView title;
		private ImageView arrow;
		private TextView count;
	}
}
