/*
 * Lets the user pick how a repeating entry ends: never (row 0), on a stop date (row 1) or after a
 * number of occurrences (row 2). Incoming extras fill the three-row radio list, which is drawn by
 * OptionAdapter; a row shows as checked when its index is a key in checkedPositions. Tapping the
 * date or count row opens a TimePicker or an OptionsPicker, and their callbacks store the value
 * and rebuild the list. OK returns the position, date and count with result code 5, and the date
 * option requires a stop date on or after the start date. In onCreate, readIntentExtras must run
 * before initTimePicker, which parses startTime.
 */
package com.priratia.svwentrynaviapp.calendar.newbuild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.calendar.CalendarUtils;
import com.priratia.svwentrynaviapp.calendar.wheelviewjar.OptionsPicker;
import com.priratia.svwentrynaviapp.calendar.wheelviewjar.TimePicker;
import com.priratia.svwentrynaviapp.calendar.wheelviewjar.listener.CustomViewListener;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StopRepeatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context       context;
    private ImageView     backButton;
    private RelativeLayout titleBar;
    private TextView titleView;
    private TextView nextButton;
    private ListView listView;
    private BaseAdapter   adapter;
    private String[] options;
    /**
     * Keys are list row indexes and the values are never read; every writer clears the map before
     * putting one key, so exactly one row is checked.
     */
    private HashMap<Integer, Integer> checkedPositions = new HashMap<>();
    /**
     * Row of the last tapped date or count option. Picker callbacks copy it into selectedPosition.
     * The initial 4 matches none of the three rows.
     */
    private int lastSelected = 4;//最近点击的列表位置
    private String stopTime;//结束日期
    private String stopCount;//结束次数
    private  Calendar currentTime;
    /**
     * Row that OK acts on: 0 once "never" is tapped, 1 or 2 only after a picker returns a value.
     * Opening a picker and cancelling leaves it unchanged.
     */
    private int selectedPosition;
    private String startTime = null;//初始开始时间
    private String pickedDate;//选择器获取的时间
    /**
     * Holds counts 1..99. Picker index i means count i + 1, so index 0 is 1 and index 98 is 99.
     */
    private List<Integer> countValues;
    private OptionsPicker countPicker;
    private TimePicker timePicker;
    private String tag="Wanglb_StopRepeatActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_repeat);
        context=this;
        initViews();
        initCountValues();
        readIntentExtras();
        initCountPicker();
        initTimePicker();
        initListeners();
        initTexts();
    }
    public void initCountValues() {
        countValues = new ArrayList<>();
        for (int i = 1; i < 100; i++) {
            countValues.add(i);
        }
    }

    /**
     * 初始化选择结束次数的选择器
     */
    private void initCountPicker() {
        countPicker = new OptionsPicker.OptionsPickerBuilder(this, new OptionsPicker.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Turns the zero-based picker index into a count, e.g. index 4 gives "5".
                stopCount = (options1 + 1) + "";
                updateOptions();
            }
        }).setCenterTextColor(getResources().getColor(R.color.colorYellowN))
                .setOuterTextColor(getResources().getColor(R.color.colorGrey7))
                .setContentTextSize(21)
                .setTitleText(getResources().getString(R.string.LANG_STOP_REPEAT_NEVER_Count))
                .build();
        countPicker.setPicker(countValues, null, null);
    }

    /**
     * 初始化选择结束日期的时间选择器
     */
    private void initTimePicker() {
        // The picker opens on the day after the start date, parsed from the "starttime" extra with
        // the pattern yyyy-MM-dd.
        Calendar startDate = Calendar.getInstance();
        Date date = null;
        try {
            date = DateUtil.parseDate(startTime, "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        startDate.setTime(date);
        startDate.add(Calendar.DATE, 1);

        // This local Calendar hides the String field startTime until the method ends. Calendar
        // months are zero-based, so 00 is January here and 11 is December below, making the range
        // from 1 January three years back to 31 December ten years ahead.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Integer.parseInt(CalendarUtils.getCurrentYear()) - 3, 00, 1);
        Calendar endTime = Calendar.getInstance();
        endTime.set(Integer.parseInt(CalendarUtils.getCurrentYear()) + 10, 11, 31);
        timePicker = new TimePicker.TimePickerBuilder(this, new TimePicker.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                pickedDate = DateUtil.formatDate(date, "yyyy-MM-dd");
                applyPickedDate();
            }
        }).setCyclic(false)
                .setDate(startDate)
                .setTitleText(getResources().getString(R.string.LANG_STOP_REPEAT_NEVER_Time))
                .setType(TimePicker.TimePickerType.YEAR_MONTH_DAY)
                .setCenterTextColor(getResources().getColor(R.color.colorYellowN))
                .setRangeDate(startTime, endTime)
                .setContentTextSize(22)
                .setLayoutRes(R.layout.pickerview_custom_time_bottom, new CustomViewListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView ok = (TextView) v.findViewById(R.id.btnSubmit);
                        TextView cancel = (TextView) v.findViewById(R.id.btnCancel);
                        TextView titleText = (TextView) v.findViewById(R.id.remind_self);
                        titleText.setText(R.string.LANG_STOP_REPEAT_NEVER_Time);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData delivers the selected date to onTimeSelect, which
                                // then stores it and rebuilds the list before the picker is
                                // dismissed.
                                timePicker.returnData();
                                timePicker.dismiss();
                            }
                        });
                        //取消按钮
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timePicker.dismiss();
                            }
                        });
                    }
                }).setDialogMode(false).setOuterTextColor(getResources().getColor(R.color.colorGrey7)).build();
    }

    /**
     * 选择结束次数完成后更新列表
     */
    public void updateOptions() {
        // Checks the row that opened the count picker, normally 2 as set in onItemClick.
        selectedPosition = lastSelected;

        // An empty count falls back to "1", so the count label always shows a value, e.g. "(5)"
        // after picking 5.
        if (stopCount == null || "".equals(stopCount)) {
            stopCount = "1";
        }
        // The date label carries its value only when a stop date exists; otherwise only the count
        // label shows a value.
        if (stopTime != null && !"".equals(stopTime)) {
            options = new String[]{CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopTime + ")", CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopCount + ")"};
        } else {
            options = new String[]{CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopCount + ")"};
        }
        // A new adapter over the new labels is attached, since OptionAdapter keeps the array it
        // was built with.
        adapter = new OptionAdapter(context, options);
        listView.setAdapter(adapter);
        checkedPositions.clear();
        checkedPositions.put(selectedPosition, 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * 选择结束日期完成后更新列表
     */
    public void applyPickedDate() {
        // Same rebuild as updateOptions for a picked date. Here the count label gets a value only
        // if one is set, with no fallback to "1".
        selectedPosition = lastSelected;
        stopTime = pickedDate;
        if (stopCount != null && !"".equals(stopCount)) {
            options = new String[]{CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopTime + ")", CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopCount + ")"};
        } else {
            options = new String[]{CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopTime + ")", CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count)};
        }
        adapter = new OptionAdapter(context, options);
        listView.setAdapter(adapter);
        checkedPositions.clear();
        checkedPositions.put(selectedPosition, 0);
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        titleBar=(RelativeLayout)findViewById(R.id.button_title);
        setStatusBarMargin(titleBar,context);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        listView = (ListView) findViewById(R.id.lv_scheduling_stoprepeat);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * 获取上一个页面传递过来的intent
     */
    private void readIntentExtras() {
        // Each extra may be missing: both strings stay null, and the position defaults to 0, the
        // "never" row.
        stopCount = getIntent().getStringExtra("stopcount");
        stopTime = getIntent().getStringExtra("stoptime");
        selectedPosition = getIntent().getIntExtra("stopRepeatNum", 0);
        startTime = getIntent().getStringExtra("starttime");
        // Base labels without values; a known date or count is appended below in parentheses.
        options = new String[]{CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time), CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count)};

        checkedPositions.clear();
        checkedPositions.put(selectedPosition, 0);
        if (stopTime != null && !"".equals(stopTime)) {
            options[1] = CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopTime + ")";
        }
        if (stopCount != null && !"".equals(stopCount)) {
            options[2] = CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopCount + ")";
        }

        // The adapter is built here but attached in initTexts.
        adapter = new OptionAdapter(context, options);
    }

    private void initTexts() {
        titleView.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_REPEAT_Stoprepeatingafter));
        nextButton.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_OK));
        listView.setAdapter(adapter);
        try {
            this.currentTime = Calendar.getInstance();
            // Reads the current time through DateUtil with the pattern "yyyy-MM-dd hh:mm". On a
            // ParseException, currentTime keeps the value from Calendar.getInstance().
            Date date = DateUtil.normalizeDate(System.currentTimeMillis(), "yyyy-MM-dd hh:mm");
            currentTime.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                // Acts on the confirmed row, not on the row last tapped.
                switch (selectedPosition){
                    case 0:
                        returnResult();
                        break;
                    case 1:
                        //判断选择的日期与开始日期的关系
                        if (stopTime != null && !stopTime.equals("")) {
                            try {
                                // Compares the dates as milliseconds parsed with yyyy-MM-dd, so a
                                // stop date equal to the start date is accepted. With no stop date
                                // nothing happens, and a parse failure only prints the stack
                                // trace.
                                if(DateUtil.parseToMillis(stopTime,"yyyy-MM-dd")>=DateUtil.parseToMillis(startTime,"yyyy-MM-dd")){
                                    returnResult();
                                } else {
                                    CommonUtils2.showLongToast(context, CommonUtils2.getString2(this,R.string.LANG_SETTINHG_TIME_AGIN));
                                }
                            } catch (ParseException e){
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        returnResult();
                        break;
                }
                break;
        }
    }

    /**
     * 跳转回创建行程页面，传输数据
     */
    public void returnResult() {
        Intent i = new Intent();

       Logger.logDebug(tag,stopTime+"\uff0c"+stopCount+","+selectedPosition);
        // Date and count are both sent whatever the position, each possibly null.
        i.putExtra("stoprepetitionposition", selectedPosition);
        i.putExtra("stoptime", stopTime);
        i.putExtra("stopcount", stopCount);
        this.setResult(5, i);

        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are told apart by label. "Never" must match exactly, while the date and count
        // labels are matched with contains because they may end in "(value)".
        String option = options[position];
        // Wraps the tapped row so its radio can be checked at once without waiting for a redraw.
        OptionViewHolder holder = new OptionViewHolder(view);

        //初始化选择器的滑块以及状态
        if (option.equals(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never))) {
            holder.radio.setChecked(true);
            checkedPositions.clear();
            checkedPositions.put(position, 0);
            adapter.notifyDataSetChanged();
        } else if (option.contains(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time))) {
            if (stopTime != null) {
                try {
                    Date date = DateUtil.parseDate(stopTime, "yyyy-MM-dd");
                    // This local Calendar hides the String field stopTime. It reopens the picker
                    // on the stored stop date; without one, the picker keeps its current date,
                    // first the day after the start.
                    Calendar stopTime = Calendar.getInstance();
                    stopTime.setTime(date);
                    timePicker.setDate(stopTime);
                } catch (ParseException e){
                    e.printStackTrace();
                }
            }
            timePicker.show(1);
        } else if (option.contains(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count))) {
            if (stopCount != null && !stopCount.equals("")) {
                // Converts the stored count back to a zero-based index, e.g. "5" selects index 4.
                countPicker.setSelectOption(Integer.parseInt(stopCount) - 1);
            }
            countPicker.show(1);
        }
        checkedPositions.clear();
        checkedPositions.put(position, 0);
        // "Never" is confirmed at once, while the other rows only record lastSelected and wait for
        // the picker callback.
        if (position == 0) {
            this.selectedPosition = 0;
        } else {
            this.lastSelected = position;
        }
    }

    /**
     * Any key, Back included, closes an open picker first and is consumed. Only with no picker
     * showing does the key reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (timePicker != null && timePicker.isShowing()) {
            timePicker.dismiss();
            flag = true;
        } else if (countPicker != null && countPicker.isShowing()) {
            countPicker.dismiss();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode,event);
        }
        return flag;
    }

    /**
     * Draws one radio row per label. It reads checkedPositions at draw time, so changes to that
     * map show after a notify or a re-attach.
     */
    private class OptionAdapter extends BaseAdapter {
        private Context ctx;
        private OptionViewHolder holder;
        private String[] opts;
        public OptionAdapter(Context ctx, String[] opts) {
            this.ctx = ctx;
            this.opts = opts;
        }
        @Override
        public int getCount() {
            return opts.length;
        }
        @Override
        public Object getItem(int position) {
            return opts[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled through the view tag. holder is one shared field, reassigned
            // on every call.
            if(convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_scheduling_radiobutton_layout, null);
                holder = new OptionViewHolder(convertView);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_scheduling_evento);
                holder.radio = (RadioButton) convertView.findViewById(R.id.radio_schedulingo);
                holder.nextIcon = (ImageView) convertView.findViewById(R.id.img_next_scheduling);
                convertView.setTag(holder);
            } else {
                holder = (OptionViewHolder)convertView.getTag();
            }
            // The arrow icon is hidden and the radio shown, so each row is drawn with a radio
            // button.
            holder.nextIcon.setVisibility(View.GONE);
            holder.radio.setVisibility(View.VISIBLE);
            // A row is checked when its index is a key in checkedPositions; the stored value is
            // ignored.
            holder.radio.setChecked(!(checkedPositions.get(position) == null));
            holder.textView.setText(opts[position]);
            return convertView;
        }
    }

    /**
     * Finds the radio, label and arrow icon inside one list row.
     */
    private class OptionViewHolder {
        private RadioButton radio;
        private TextView    textView;
        private ImageView   nextIcon;

        public OptionViewHolder(View  rootView) {
            radio = (RadioButton) rootView.findViewById(R.id.radio_schedulingo);
            textView = (TextView) rootView.findViewById(R.id.tv_scheduling_evento);
            nextIcon = (ImageView) rootView.findViewById(R.id.img_next_scheduling);
        }
    }



}
