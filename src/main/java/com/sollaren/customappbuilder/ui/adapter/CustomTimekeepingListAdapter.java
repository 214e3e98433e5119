/*
 * Backs a flat list of TimekeepingEvent rows. Each row shows the event's date and status, a
 * clock-in line with its time, and a total duration in hours and minutes. Formatters and resources
 * are fetched once in the constructor; the time formatter takes the context while the date
 * formatter does not. Rows are recycled through a ViewHolder kept in the view tag, and
 * updateEvents replaces the backing list.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CustomTimekeepingListAdapter extends BaseAdapter {
	private ArrayList<TimekeepingEvent> events;
	
	private Context context;
	private Resources res;
	
	private CustomDateTimeFormatter timeFormat;
	private CustomDateTimeFormatter dateFormat;
	
	public CustomTimekeepingListAdapter(Context context, ArrayList<TimekeepingEvent> events) {
		this.context = context;
		this.events = events;
		
		// Resources are kept so that getView can read the clock-in and total labels on every bind.
		this.res = context.getResources();
		this.timeFormat = CustomDateTimeFormatter.getShortTimeFormatter(context);
		this.dateFormat = CustomDateTimeFormatter.getFullDateFormatter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_timekeeping, null);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.timekeeping_list_row);
            holder.date = (TextView)convertView.findViewById(R.id.timekeeping_list_row_date);
            holder.status = (TextView)convertView.findViewById(R.id.timekeeping_list_row_status);
            holder.event = (TextView)convertView.findViewById(R.id.timekeeping_list_row_event);
            holder.total = (TextView)convertView.findViewById(R.id.timekeeping_list_row_total);
            convertView.setTag(holder);      
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
	        
        // The same timestamp feeds both the date line and the clock-in time, each through its own
        // formatter.
        TimekeepingEvent event = (TimekeepingEvent)getItem(position);
        if (event != null) {
            // Setup widgets with data for the list
        	holder.date.setText(dateFormat.print(event.getTimestamp()));
        	holder.status.setText(event.getStatus());
        	
        	// One builder is reused for the event line and then, after clearing, for the total
        	// line.
        	StringBuilder sb = new StringBuilder();
        	sb.append(res.getString(R.string.clock_in));
        	sb.append(" ");
        	sb.append(timeFormat.print(event.getTimestamp()));
        	holder.event.setText(sb.toString());
        	
            // Worked example: a duration of 3,900,000 ms gives hours 1 and minutes
            // toMinutes(3,900,000 − 3,600,000) = 5.
            long millis = event.getDuration();
        	long hours = TimeUnit.MILLISECONDS.toHours(millis);
        	long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        	
        	// Clears the clock-in text so the total line starts from an empty builder.
        	sb.delete(0, sb.length());
        	
        	sb.append(res.getString(R.string.total));
        	sb.append(" ");
        	// Minutes are padded to two digits, so the example above renders as "Total 1:05".
        	sb.append(hours);
        	sb.append(":");
        	if (minutes < 10) {
        		sb.append("0");
        	}
        	sb.append(minutes);
        	
        	holder.total.setText(sb.toString());
        }
		
		return convertView;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only swaps the reference. No notifyDataSetChanged call happens here, so the caller has to
	 * trigger a redraw for the new rows to appear.
	 */
	public void updateEvents(ArrayList<TimekeepingEvent> events) {
		this.events = events;
	}

	/**
	 * Caches the row's views in its tag so recycled rows skip the lookups by id.
	 */
	private static class ViewHolder {
        private RelativeLayout layout;
        private TextView date;
        private TextView status;
        private TextView event;
        private TextView total;
    }
}
