/*
 * Backs a list of reminders shown inside DialogActivity. Each row shows a title and the start
 * time, labelled with a relative day name when DateUtil returns one and otherwise shown as a full
 * date and time. Tapping a row opens CalendarDetailActivity with that reminder's creation time and
 * then finishes the host. The context passed in must therefore be a DialogActivity.
 */
package com.priratia.svwentrynaviapp.calendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.calendar.CalendarDetailActivity;
import com.priratia.svwentrynaviapp.calendar.DialogActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.util.List;

public class CalendarReminderAdapter extends BaseAdapter {
	private List<ReminderModel> events;
	private Context context;
	
	public CalendarReminderAdapter(Context context, List<ReminderModel> events) {
		this.events = events;
		this.context=context;
	}

	/**
	 * A null list is ignored and the current data stays in place; a non-null list replaces it and
	 * triggers a redraw.
	 */
	public void setEvents(List<ReminderModel> events) {
		if (events != null) {
			this.events = events;
			notifyDataSetChanged();
		}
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReminderViewHolder reminderViewHolder;
		 // Inflates the row and caches its two text views in a holder kept in the tag; a recycled
		 // row reuses that holder.
		 if (convertView == null) {
			 convertView = LayoutInflater.from(context).inflate(
			 R.layout.activity_remind_listitem, null);
			 reminderViewHolder = new ReminderViewHolder();
			 reminderViewHolder.titleView = (TextView) convertView
			 .findViewById(R.id.item_remind_title);
			 reminderViewHolder.timeView = (TextView) convertView
			 .findViewById(R.id.item_remind_time);
			 convertView.setTag(reminderViewHolder);

		 } else {
			 reminderViewHolder = (ReminderViewHolder) convertView.getTag();
		 }

		if(events!=null){
			 
			 reminderViewHolder.titleView.setText(events.get(position).getTitle());
			 // Reduces the start time to a yyyy-MM-dd day to look up a label. An empty label gives
			 // the "yyyy-MM-dd HH:mm" form; otherwise the text is the label, a space and "HH:mm".
			 if(DateUtil.getRelativeDayName(DateUtil.formatMillis(events.get(position).getStarttime(),"yyyy-MM-dd"), context).equals("")) {
				 reminderViewHolder.timeView.setText(DateUtil.
						 formatMillis(events.get(position).getStarttime(),"yyyy-MM-dd HH:mm"));
			 } else {
				 reminderViewHolder.timeView.setText(DateUtil.getRelativeDayName(DateUtil.formatMillis(events.get(position).getStarttime(),"yyyy-MM-dd"), 
						 context)+" "+DateUtil.formatMillis(events.get(position).getStarttime(),"HH:mm"));
			 }
			 
			 // Rebound on every getView, so a recycled row opens the reminder at its current
			 // position.
			 convertView.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Logger.logDebug("click list", position+"");
					 Intent i = new Intent(context, CalendarDetailActivity.class);
					 i.putExtra("CreateTime", events.get(position).getCreatTime());
					 context.startActivity(i);
					 ((DialogActivity)context).finish();

				 }
	
			 });
		}
		
		 
		return convertView;
	}

	

	/**
	 * Holds the title and time views of one row.
	 */
	public final class ReminderViewHolder {
		public TextView titleView;
		public TextView timeView;
	}

}
