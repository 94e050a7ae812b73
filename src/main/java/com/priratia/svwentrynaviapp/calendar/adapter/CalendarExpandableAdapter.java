/*
 * Feeds an ExpandableListView with reminders grouped by day. Each group is one key of dateKeys,
 * and its children are the ReminderModel list stored under that key in eventsByDate. A group row
 * shows the key, or a relative day name when DateUtil returns one, plus a map link that opens
 * CalendarMapActivity for that day. A child row shows a numbered title, the start time as HH:mm, a
 * location and separator images. Clicking a child opens CalendarDetailActivity for a result,
 * returned to the hosting CalendarActivity. Every callback reads both collections, so each key in
 * dateKeys needs a list in eventsByDate.
 */
package com.priratia.svwentrynaviapp.calendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.calendar.CalendarActivity;
import com.priratia.svwentrynaviapp.calendar.CalendarDetailActivity;
import com.priratia.svwentrynaviapp.calendar.CalendarMapActivity;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.util.List;
import java.util.Map;

public class CalendarExpandableAdapter extends BaseExpandableListAdapter {
	private String TAG = "CalenderListAdapter";
	/**
	 * Day key to the reminders of that day; every group and child callback reaches it through
	 * dateKeys.
	 */
	private Map<String, List<ReminderModel>> eventsByDate;
	/**
	 * Ordered group keys; a group's position is its index here, and the key text is both the
	 * fallback title and the "time" extra for the map screen.
	 */
	private List<String> dateKeys;
	/**
	 * Caches a child row's views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ChildViewHolder {
		TextView titleText;
		TextView locationText;
		TextView timeText;
		ImageView lineImage;
        ImageView grayLineImage;
		ImageView pictureImage;
	}

	private Context context;
	private LayoutInflater inflater;

	public CalendarExpandableAdapter(Context context,
			Map<String, List<ReminderModel>> eventsByDate,
			List<String> dateKeys) {
		this.context = context;
		this.eventsByDate = eventsByDate;
		this.dateKeys = dateKeys;
		this.inflater = LayoutInflater.from(context);
		
	}

	/**
	 * Replaces both collections but does not call notifyDataSetChanged, so the list shows the new
	 * data only after the caller notifies or resets the adapter.
	 */
	public void updateData(Map<String, List<ReminderModel>> eventsByDate,
			List<String> dateKeys) {
		this.eventsByDate = eventsByDate;
		this.dateKeys = dateKeys;
		
	}

	@Override
	public int getGroupCount() {
		return dateKeys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Needs a list under every key in dateKeys; a missing key makes get return null and this
		// call throw a NullPointerException.
		return eventsByDate.get(dateKeys.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the day's whole reminder list, not the key string.
		return eventsByDate.get(dateKeys.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return eventsByDate.get(dateKeys.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_scheduling_title_layout,
					null);
		}

		TextView mainTitle = (TextView) convertView
				.findViewById(R.id.tv_scheduling_main_title);
		TextView mainMap = (TextView) convertView
				.findViewById(R.id.tv_scheduling_main_map);

		// An empty relative name means DateUtil has no label for that day, so the raw key is
		// shown; otherwise the label replaces it.
		if (DateUtil.getRelativeDayName(dateKeys.get(groupPosition), context).equals("")) {
			mainTitle.setText(dateKeys.get(groupPosition));
		} else {
			mainTitle.setText(DateUtil.getRelativeDayName(dateKeys.get(groupPosition), context));
		}

		// The listener is set again on every bind, so a recycled group view opens the map for its
		// current day rather than the day it was first inflated for.
		mainMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mapInent = new Intent();
				mapInent.putExtra("time", dateKeys.get(groupPosition));
				// Passes 0 as CreateTime, whereas a child click passes the reminder's own creation
				// time.
				mapInent.putExtra("CreateTime", 0);
				mapInent.setClass(context, CalendarMapActivity.class);
				context.startActivity(mapInent);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder;
		if (convertView == null) {
			childViewHolder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.item_scheduling_content_layout,
					null);

			childViewHolder.titleText = (TextView) convertView
					.findViewById(R.id.tv_scheduling_main_content_title);
			childViewHolder.locationText = (TextView) convertView
					.findViewById(R.id.tv_scheduling_main_content_location);
			childViewHolder.timeText = (TextView) convertView
					.findViewById(R.id.tv_scheduling_main_content_time);
			childViewHolder.lineImage = (ImageView) convertView
					.findViewById(R.id.image_line_schulde);
            childViewHolder.grayLineImage = (ImageView) convertView
                    .findViewById(R.id.gray_line);
			childViewHolder.pictureImage = (ImageView) convertView
					.findViewById(R.id.sche_pic);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}

		// The last child of a day, such as position 2 of a 3-item list, shows the gray line in
		// place of the connecting line. Both branches set both images because a recycled row keeps
		// the visibility from its last use.
		if (childPosition == eventsByDate.get(dateKeys.get(groupPosition))
				.size() - 1) {

			childViewHolder.lineImage.setVisibility(View.GONE);
            childViewHolder.grayLineImage.setVisibility(View.VISIBLE);
		} else {
			childViewHolder.lineImage.setVisibility(View.VISIBLE);
			childViewHolder.grayLineImage.setVisibility(View.GONE);
		}

		// A non-zero repeat number shows the picture image; zero hides it.
		if (eventsByDate.get(dateKeys.get(groupPosition)).get(childPosition)
				.getRepeatNum() != 0) {
			childViewHolder.pictureImage.setVisibility(View.VISIBLE);

		} else {
			childViewHolder.pictureImage.setVisibility(View.GONE);
		}

        // Prefers the POI address and falls back to the POI name when the address is null or
        // empty; getPoiModel must not return null here.
        String address = eventsByDate.get(dateKeys.get(groupPosition))
                .get(childPosition).getPoiModel().getAddress();
       if(address != null && !address.equals("")){
           childViewHolder.locationText.setText(address);
       }else{
           childViewHolder.locationText.setText(eventsByDate
                   .get(dateKeys.get(groupPosition)).get(childPosition)
                   .getPoiModel().getName());

       }

		// Numbering is one-based: child position 0 shows "1." before the title.
		childViewHolder.titleText.setText((childPosition + 1) + "."
				+ eventsByDate.get(dateKeys.get(groupPosition)).get(childPosition)
				.getTitle());
		childViewHolder.timeText.setText(DateUtil.formatMillis(eventsByDate.get(dateKeys.get(groupPosition))
				.get(childPosition).getStarttime(),"HH:mm"));

		// The context must be a CalendarActivity because of the cast below; the detail screen's
		// result comes back there with request code 9.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent();
				long time = eventsByDate.get(dateKeys.get(groupPosition))
						.get(childPosition).getCreatTime();
				detailIntent.putExtra("CreateTime", time);
				Log.d("time:",""+ DateUtil.formatMillis(time,"yyyy-MM-dd HH:mm:ss"));

				detailIntent.setClass(CalendarExpandableAdapter.this.context,
						CalendarDetailActivity.class);
				((CalendarActivity) context).startActivityForResult(detailIntent,
						9);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child clicks are handled by the listener that getChildView sets on each row view.
		return false;
	}

}
