/*
 * Shows one stored schedule entry, found by the creation timestamp passed in the launching Intent,
 * and lets the user delete it, edit it or open its map. onCreate binds the views, loads the row
 * from NaviDatabaseHelper, copies its remind and repeat fields into instance fields, and only then
 * fills the text views, because fillViews reads those fields. Edits come back through
 * onActivityResult with result code 1, which reloads the row, redraws the views and reschedules
 * the reminder. Deletion goes through a confirm dialog that removes the row, sends trips when the
 * connection check returns 102, and closes the screen.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.List;

public class CalendarDetailActivity extends BaseActivity implements View.OnClickListener {

	private String TAG="DevTag_CalendarDetailActivity";
    private Context context;
    private ReminderModel schedule;
    /**
     * Key of the entry in ScheduleTable; it is also forwarded to the edit and map screens. It is 0
     * when the Intent carries no "CreateTime" extra.
     */
    private long createTime;
    private TextView titleText, contentText, locationText, startTimeView, remind1Text, repeatText, stopRepeatText, noteText, mapText;
    private Button deleteButton, editButton;
	private ImageView backButton;
	private RelativeLayout titleLayout, noDataLayout, hasDataLayout;
    /**
     * Read from the Intent and only passed on to the map screen; nothing here displays it.
     */
    private long time;
    private ConfirmDialog deleteDialog;
    /**
     * startTimeText holds the start time as "yyyy-MM-dd HH:mm" and is parsed by updateRepeatText,
     * so it must be set before that method runs.
     */
    private String startTimeText, remindText;
    /**
     * selfDefinedData is comma separated; the custom repeat branch parses its first two fields as
     * ints.
     */
    private String selfDefinedData, selfRemindString;
    /**
     * remindNum is 0 for no reminder, 10 for a custom reminder, and otherwise an index into
     * MyApp.reminderOptions.
     */
    private int remindNum, repeatNum;

	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar_detail);
		this.context = this;
		initViews();
		bindListeners();
		// Must run before fillViews: it sets schedule and the copied fields that fillViews and
		// updateRepeatText read.
		loadSchedule();
		fillViews();
		// Built once here; clicking delete only shows this existing dialog.
		initDeleteDialog();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void initViews () {
		this.backButton = (ImageView) findViewById(R.id.btn_button_title_back);
		this.titleText = (TextView) findViewById(R.id.tv_button_title);
		this.titleLayout = (RelativeLayout) findViewById(R.id.button_title);
		setStatusBarMargin(titleLayout, context);
		this.contentText = (TextView) findViewById(R.id.tv_scheduling_detail_content);
		this.locationText = (TextView) findViewById(R.id.tv_scheduling_detail_location);
		this.startTimeView = (TextView) findViewById(R.id.tv_scheduling_detail_starttime);
		this.remind1Text = (TextView) findViewById(R.id.tv_scheduling_detail_remind1);
		this.repeatText = (TextView) findViewById(R.id.tv_scheduling_detail_repeat);
		this.stopRepeatText = (TextView) findViewById(R.id.tv_scheduling_detail_stoprepeat);
		this.noteText = (TextView) findViewById(R.id.tv_scheduling_detail_note);
		this.mapText = (TextView) findViewById(R.id.tv_scheduling_detail_map);
		this.deleteButton = (Button) findViewById(R.id.btn_scheduling_delete);
		this.editButton = (Button) findViewById(R.id.btn_scheduling_edit);
		this.noDataLayout = (RelativeLayout) findViewById(R.id.rel_detial_nodata);
		this.hasDataLayout = (RelativeLayout) findViewById(R.id.rel_detial_havedata);
		titleText.setText(CommonUtils2.getString2(this, R.string.LANG_TRIP_DETAILS_Headline));
	}
	
	private void bindListeners () {
		this.backButton.setOnClickListener(this);
		this.mapText.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.editButton.setOnClickListener(this);
	}
	
	private void loadSchedule() {
		// Both extras fall back to 0 when absent, and the query then runs with key 0.
		this.createTime = getIntent().getLongExtra("CreateTime", 0);
		this.time = this.getIntent().getLongExtra("time", 0);
		Logger.logDebug(TAG, "time："+time+"CreateTime："+createTime);
		List<ReminderModel> schedules = NaviDatabaseHelper.getInstance(context).queryScheduleByCreateTime(this.createTime);
		// With several matching rows only the first is shown; with none, schedule stays null, only
		// the no-data layout is visible and fillViews returns early.
		if (schedules != null && schedules.size() > 0) {
			this.schedule = schedules.get(0);
			noDataLayout.setVisibility(View.GONE);
			hasDataLayout.setVisibility(View.VISIBLE);
			loadScheduleFields();
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			hasDataLayout.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Requires schedule to be non-null; it is called only after a row was found.
	 */
	public void loadScheduleFields() {
        this.remindNum = schedule.getRemindNum();
        this.selfRemindString = schedule.getSelfRemindString();
        this.repeatNum = schedule.getRepeatNum();
        this.selfDefinedData = schedule.getSelfdefinedData();
    }
	
	public void initDeleteDialog() {
		// The listener reads the createTime field when confirmed, so after an edit changes the key
		// it deletes the updated entry.
		deleteDialog = new ConfirmDialog(this, R.style.CommonDialog, CommonUtils2.getString2(this, R.string.LANG_DELETE_MSG1_Text), CommonUtils2.getString2(this, R.string.LANG_DELETE_MSG1_No), CommonUtils2.getString2(this, R.string.LANG_DELETE_MSG1_Yes), new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				// The key is passed as text, e.g. createTime 42 becomes "42".
				NaviDatabaseHelper.getInstance(context).deleteByColumn("ScheduleTable", "CreateTime", "" + createTime);
				// Trips are sent only when the connection check returns exactly 102; any other
				// value skips sending, but the row is still deleted.
				if(ConnectManager.getInstantiation().isWlanConnected() == 102){
					TripSendManager.getInstance().sendTrips(context, ConnectManager.getInstantiation().getBinder(context), 0, 3, 0L);
				}
				// The screen closes after deletion whether or not trips were sent.
				finish();
			}

			@Override
			public void onCancel() { 
				
			}

		});
	}
	
	private void fillViews() {
		// Guards the no-data case, so none of the field reads below run without a loaded row.
		if (schedule == null)
			return;
		
		Logger.logDebug(TAG, "repeatNum:"+schedule.getRepeatNum()+"stopRepeatNum:"+schedule.getStoprepeatNum());
		titleText.setText(CommonUtils2.getString2(this, R.string.LANG_TRIP_DETAILS_Headline));
		contentText.setText(schedule.getTitle());
		Logger.logDebug(TAG, "address:"+schedule.getPoiModel().getAddress());
      	// A null or empty address falls back to the POI name.
      	if(schedule.getPoiModel().getAddress()!=null&&!schedule.getPoiModel().getAddress().equals("")){
      		locationText.setText(schedule.getPoiModel().getAddress());
      	}else{
      		locationText.setText(schedule.getPoiModel().getName());
      	}
      	startTimeView.setText(DateUtil.formatMillis(schedule.getStarttime(), "yyyy-MM-dd HH:mm"));
      		 // Kept for updateRepeatText, which parses this same string.
      		 startTimeText =DateUtil.formatMillis(schedule.getStarttime(), "yyyy-MM-dd HH:mm");
		updateRemindText();
		updateRepeatText(schedule.getRepeatNum());
        // The reminder label is chosen by remindNum: 0 gives the no-reminder text, 10 gives the
        // custom text from selfRemindString, and any other value, e.g. 3, puts reminderOptions[3]
        // into the "before start time" format.
        if (remindNum == 0) {
	        remind1Text.setText(CommonUtils2.getString2(this, R.string.LANG_REMIND_NO));
		} else if (remindNum == 10){
	        remind1Text.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_BEGINTIME_before), CalendarUtils.getSelfDefinedRemindText(schedule.getSelfRemindString(), this)));
	    } else {
	    	remind1Text.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_BEGINTIME_before), MyApp.reminderOptions[remindNum]));
	    }
        // A repeat type of 0 hides the stop-repeat line; any other type shows it and fills it from
        // the stop-repeat type.
        if (schedule.getRepeatNum() == 0) {
        	stopRepeatText.setVisibility(View.GONE);
        } else {
        	stopRepeatText.setVisibility(View.VISIBLE);
            updateStopRepeatText(schedule.getStoprepeatNum());
        }
        noteText.setText(CommonUtils2.getString2(this, R.string.LANG_DETAIL_NOTE)+schedule.getNote());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// ------标题栏---------
		case R.id.btn_button_title_back:
			finish();
			break;

		case R.id.btn_scheduling_delete:
			deleteDialog.show();
			break;
		case R.id.btn_scheduling_edit:
			Intent editIntent = new Intent();
			editIntent.putExtra("isEditState", true);
			editIntent.putExtra("CreateTime", this.createTime);
			editIntent.setClass(context, CalendarNewBuildActivity.class);
			// Both editor and map use request code 0; onActivityResult tells them apart only by
			// result code.
			startActivityForResult(editIntent, 0);
			break;
		case R.id.tv_scheduling_detail_map:
			Intent mapIntent = new Intent();
			mapIntent.putExtra("time", this.time);
			mapIntent.putExtra("CreateTime", this.createTime);
			mapIntent.setClass(context, CalendarMapActivity.class);
			startActivityForResult(mapIntent, 0);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A null result Intent or one without extras is ignored, which leaves the current display
		// unchanged.
		if (data == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}
		switch (resultCode) {
		// Result code 1 means the editor returned a possibly new CreateTime; the row is read again
		// with that key.
		case 1:
			this.createTime = bundle.getLong("CreateTime");
			List<ReminderModel> schedules = NaviDatabaseHelper.getInstance(context).queryScheduleByCreateTime(this.createTime);
			if (schedules != null && schedules.size() > 0) {
				this.schedule = schedules.get(0);
				loadScheduleFields();
				fillViews();
				// The reminder is rescheduled from the reloaded entry, after the views show it.
				CalendarUtils.getInstance().scheduleRemind(this, schedule);
			} else {
				// If the returned key no longer matches a row, the screen closes.
				finish();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; the method returns false for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}
	
	/**
	 * Computes the same reminder label as the branch in fillViews, but stores it in remindText
	 * instead of setting a view.
	 */
	private void updateRemindText(){
        if (remindNum == 10){
            remindText = CalendarUtils.getSelfDefinedRemindText(selfRemindString, this);
        } else {
        	remindText = MyApp.reminderOptions[remindNum];
        }
    }
	public void updateRepeatText(int repeatType) {
        // The start time is reformatted and later split on spaces. Token 1 is used as a month
        // number, token 2 as a day of month, token 3 goes to getRepeatOrdinal and token 4 to
        // getRepeatWeekdayName.
        String time =  DateUtil.formatDateDetail(startTimeText, this);
        // Repeat types: 0 shows its option alone, 1 to 3 show the option with the "Repeat" label,
        // 4 to 7 fill a pattern from the start date, and 8 or more use the custom data. In a
        // non-Chinese locale the label goes first, otherwise it goes last.
        if (repeatType < 4) {
        	if(repeatType==0){
        		repeatText.setText(MyApp.repeatOptions[repeatType]);
        	}else{
        		if(CommonUtils2.isNotChineseLocale(this)){
       			 	this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+MyApp.repeatOptions[repeatType]);
       		 	}else{
       		 		this.repeatText.setText(MyApp.repeatOptions[repeatType]+" "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
       		 	}
        	}
        } else if (repeatType > 3 && repeatType < 8) {
            switch (repeatType) {
            // Weekly: the weekday name is taken from token 4 of the formatted start time.
            case 4:
            	if(CommonUtils2.isNotChineseLocale(this)){
          			 this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,time.split(" ")[4])));
                 }else{
    			 	this.repeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,time.split(" ")[4]))+" "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)); 
                 }
                break;
            // Monthly by weekday: token 3 gives the ordinal and token 4 gives the weekday.
            case 5:
            	if(CommonUtils2.isNotChineseLocale(this)){
             		this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,time.split(" ")[3]), DateUtil.getRepeatWeekdayName(this,time.split(" ")[4])));
                 }else{
                	 this.repeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,time.split(" ")[3]), DateUtil.getRepeatWeekdayName(this,time.split(" ")[4]))+" "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
        		 }
                
                break;
            // Monthly by date: token 2 is parsed as an int, so the day number is shown without any
            // leading zero it had.
            case 6:
            	if(CommonUtils2.isNotChineseLocale(this)){
            		this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(time.split(" ")[2])));
                }else{
            		this.repeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(time.split(" ")[2]))+" "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
                }
                
                break;
            // Yearly: the non-Chinese text turns token 1 into a month name through getMonthName,
            // while the Chinese text passes the month as a number.
            case 7:
            	if(CommonUtils2.isNotChineseLocale(this)){
            		this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context,Integer.parseInt(time.split(" ")[1])), Integer.parseInt(time.split(" ")[2])));
               }else{
            	   this.repeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Yearly), Integer.parseInt(time.split(" ")[1]), Integer.parseInt(time.split(" ")[2]))+" "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
               }
                   
                break;
            }
        } else {
        	// Custom repeat: with selfDefinedData "2,1", getRepeatDescription receives 2 and 1 and
        	// its result is shown in parentheses.
        	if(CommonUtils2.isNotChineseLocale(this)){
        		 this.repeatText.setText(this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)+" "+CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined)+"("+CalendarUtils.getRepeatDescription(Integer.parseInt(selfDefinedData.split(",")[0]), Integer.parseInt(selfDefinedData.split(",")[1]), this)+")");
          	}else{
          		 this.repeatText.setText(CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined)+"("+CalendarUtils.getRepeatDescription(Integer.parseInt(selfDefinedData.split(",")[0]), Integer.parseInt(selfDefinedData.split(",")[1]), this)+") "+this.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
         	}
           
        }
    }
	
	/**
	 * 0 means never stop, 1 shows the stop time and 2 shows the stop count; any other value leaves
	 * the text as it was.
	 */
	public void updateStopRepeatText(int stopRepeatType) {
        switch (stopRepeatType) {
        case 0:
        	if(CommonUtils2.isNotChineseLocale(this)){
        		stopRepeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never_tostop), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never)));
            }else{
            	stopRepeatText.setText(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never));
            }
            break;
        case 1:
        	stopRepeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Headline), schedule.getStoprepeatTime()));
            break;
        case 2:
        	stopRepeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Headline_count), schedule.getStoprepeatCount()));
            break;
        }
    }
	
}
