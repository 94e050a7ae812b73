/*
 * Lets the user pick a start date and time and returns it to the caller. The incoming starttime
 * fills the pickers. stoptime and stopNum describe the repeat's end and are used only to check the
 * choice on confirm. Confirm formats the picked fields and checks them against the end date, then
 * either shows a toast and stays or sets the result and finishes. Back finishes with no result
 * set.
 */
package com.priratia.svwentrynaviapp.calendar.newbuild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Start time chooser: a date and a time of day. It returns "starttime" as "yyyy-MM-dd HH:mm" with
 * result code 2.
 */
public class TimeActivity extends BaseActivity implements View.OnClickListener {
    private String tag = "Wanglb_TimeActivity";
    private Context context;
    private ImageView backButton;
    private TextView titleView;
    private TextView nextButton;
    private RelativeLayout titleBar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * The repeat end date as yyyy-MM-dd; may be null or empty when no end date applies.
     */
    private String stopTime;
    /**
     * Repeat-end mode from the caller; only 1 triggers the date check on confirm.
     */
    private int stopNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        context = this;
        initViews();
        readIntentExtras();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        titleBar = (RelativeLayout) findViewById(R.id.button_title);
        setStatusBarMargin(titleBar, context);
        datePicker = (DatePicker) findViewById(R.id.dp_time_date);
        timePicker = (TimePicker) findViewById(R.id.tp_time_time);
        // The 24-hour view matches the HH pattern used to format the result.
        timePicker.setIs24HourView(true);
        titleView.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_Starttime));
        nextButton.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_OK));
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * The pickers open on the given start time, or on now when it is unreadable.
     */
    private void readIntentExtras() {
        stopTime = getIntent().getStringExtra("stoptime");
        stopNum = getIntent().getIntExtra("stopNum", 0);
        // start already holds the current time, so only a successful parse moves it.
        Calendar start = Calendar.getInstance();
        try {
            start.setTimeInMillis(DateUtil.parseToMillis(getIntent().getStringExtra("starttime"), "yyyy-MM-dd HH:mm"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar and DatePicker both count months from 0, so MONTH passes through unchanged.
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(start.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                Calendar start = Calendar.getInstance();
                // clear zeroes seconds and milliseconds, so the result is exactly the picked
                // minute.
                start.clear();
                start.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                String startTime = DateUtil.formatMillis(start.getTimeInMillis(), "yyyy-MM-dd HH:mm");
                // With a repeat that stops on a date (stopNum 1), the start day may not come after
                // that date, the same rule StopRepeatActivity applies the other way round.
                if (stopNum == 1 && stopTime != null && !stopTime.equals("")) {
                    try {
                        // substring(0, 10) takes the yyyy-MM-dd prefix, so only days are compared:
                        // a start on the stop day at any hour passes, while a start one day later
                        // is refused.
                        if (DateUtil.parseToMillis(startTime.substring(0, 10), "yyyy-MM-dd") > DateUtil.parseToMillis(stopTime, "yyyy-MM-dd")) {
                            CommonUtils2.showLongToast(context, CommonUtils2.getString2(this, R.string.LANG_SETTINHG_TIME_AGIN));
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                Logger.logDebug(tag, "starttime:" + startTime);
                Intent intent = new Intent();
                intent.putExtra("starttime", startTime);
                // The back path sets no result, so the caller sees RESULT_CANCELED there instead
                // of code 2.
                setResult(2, intent);
                finish();
                break;
        }
    }
}
