/*
 * Lets the user pick one reminder option from a list and returns the choice to the caller. The
 * preset options come from a comma-separated string resource, and a custom reminder passed in as
 * "remindSelf" replaces the last preset. Tapping a row past index 9 opens a day, hour and minute
 * wheel picker, and the result is written back into that row. onCreate's order is required: items
 * must exist before readIntentData fills it, and the option lists must exist before
 * initWheelPicker hands them to the picker.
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
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.calendar.CalendarUtils;
import com.priratia.svwentrynaviapp.calendar.wheelviewjar.OptionsPicker;

import java.util.ArrayList;
import java.util.List;

public class ReminderActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = "Doejn_ReminderActivity";
    private Context context;
    private RelativeLayout titleBar;
    private ImageView backButton;
    private TextView titleView, nextButton;
    private ListView listView;
    private List<String> items;
    /**
     * Row index the caller preselects through "selectNum"; 0 when the extra is absent.
     */
    private int selectedIndex;
    private BaseAdapter adapter;
    /**
     * Holds at most one entry, the selected row index as a decimal string such as "3". The adapter
     * and the OK button both read entry 0.
     */
    private List<String> selectedItems = new ArrayList<String>();
    /**
     * Becomes true once a custom value is in the list, which turns the last row from a next arrow
     * into a radio button.
     */
    private boolean hasCustomReminder;
    /**
     * After a wheel pick it holds all three numbers separated by spaces, e.g. "0 1 15"; it is null
     * or empty when there is no custom value.
     */
    private String customReminder;
    private OptionsPicker wheelPicker;
    /**
     * Last tapped row; saveCustomReminder replaces the item at this index.
     */
    private int selectedPosition;
    private List<Integer> dayOptions;
    private List<Integer> hourOptions;
    private List<Integer> minuteOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_repeat);
        findViews();
        bindListeners();
        initItems();
        readIntentData();
        initViews();
        initOptions();
        initWheelPicker();
    }

    /**
     * Each list starts at 0 and steps by 1 (days 0 to 30, hours 0 to 23, minutes 0 to 59), so a
     * wheel index equals its value. This lets onItemClick pass parsed numbers straight to
     * setSelectOptions.
     */
    public void initOptions() {
        dayOptions = new ArrayList<Integer>();
        hourOptions = new ArrayList<Integer>();
        minuteOptions = new ArrayList<Integer>();
        for (int i = 0; i < 31; i++) {
            dayOptions.add(i);
        }
        for (int i = 0; i < 24; i++) {
            hourOptions.add(i);
        }
        for (int i = 0; i < 60; i++) {
            minuteOptions.add(i);
        }
    }

    private void initWheelPicker() {
        wheelPicker = new OptionsPicker.OptionsPickerBuilder(this,
                new OptionsPicker.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2,
                                                int options3, View v) {
                        // Joins the picked values with spaces; wheels at 0, 1 and 15 give "0 1
                        // 15".
                        customReminder = dayOptions.get(options1) + " "
                                + hourOptions.get(option2) + " " + minuteOptions.get(options3);
                        saveCustomReminder();
                    }
                }).setSubmitColor(getResources().getColor(R.color.colorYellowN))
                .setCancelColor(getResources().getColor(R.color.colorGrey7))
                .setLabels(getResources().getString(R.string.LANG_BEGINTIME_DAY_LetterD),
                        getResources().getString(R.string.LANG_BEGINTIME_HOUR_LetterH),
                        getResources().getString(R.string.LANG_BEGINTIME_MINIT_LetterM)).setTitleText(getResources().
                        getString(R.string.LANG_REMINDER_self_defined)).setContentTextSize(21).build();
        wheelPicker.setPicker(dayOptions, hourOptions, minuteOptions);
    }

    public void saveCustomReminder() {
        String customRemindStr;
        // Drops leading zero units: "0 1 15" becomes "1 15", "0 0 15" becomes "15", and "2 1 15"
        // stays whole. onItemClick uses the part count to tell which units are present.
        if (customReminder.split(" ")[0].equals("0") && !customReminder.split(" ")[1].equals("0")) {
            customRemindStr = customReminder.split(" ")[1] + " " + customReminder.split(" ")[2];
        } else if (customReminder.split(" ")[0].equals("0") && customReminder.split(" ")[1].equals("0")) {
            customRemindStr = customReminder.split(" ")[2];
        } else {
            customRemindStr = customReminder.split(" ")[0] + " " + customReminder.split(" ")[1] + " " + customReminder.split(" ")[2];
        }

        hasCustomReminder = true;
        // Replaces the tapped row in place, so the list keeps its size and the custom row stays
        // last.
        items.remove(selectedPosition);
        items.add(selectedPosition, customRemindStr);
        refreshList();
    }

    public void refreshList() {
        // Builds a new adapter over the same list; since the field is replaced, later radio clicks
        // notify this new adapter.
        adapter = new ReminderItemAdapter(context, items);
        listView.setAdapter(adapter);

    }

    public void initItems() {
        items = new ArrayList<String>();

    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.lv_scheduling_new);
        titleBar = (RelativeLayout) findViewById(R.id.button_title);
        // Reads the context field, so onCreate assigns it before calling findViews.
        setStatusBarMargin(titleBar, context);
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    private void readIntentData() {
        Intent intent = getIntent();
        selectedIndex = intent.getIntExtra("selectNum", 0);
        customReminder = intent.getStringExtra("remindSelf");
        // Each comma-separated piece becomes one row, in resource order.
        String[] temp = getResources().getString(R.string.LANG_REMINDER_Text).split(",");
        for (int i = 0; i < temp.length; i++) {
            items.add(temp[i]);
        }

        // A non-empty custom value takes the place of the last preset row.
        if (customReminder != null && !customReminder.equals("")) {
            items.remove(items.size() - 1);
            items.add(customReminder);
            hasCustomReminder = true;
        }

        // Records selectNum as the selected row, as a string, only when it is a valid index into
        // items.
        for (int i = 0; i < items.size(); i++) {
            if (selectedIndex == i) {
                selectedItems.add(i + "");
            }
        }

    }


    private void initViews() {
        titleView.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_Reminder));
        nextButton.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_OK));
        refreshList();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                // Back clears the selection and finishes without setting a result.
                clearSelection();
                finish();
                break;
            case R.id.btn_button_title_next:
                if (selectedItems != null) {
                    // selectedItems must hold an entry here, because get(0) is read for both the
                    // log and the result.
                    Logger.logDebug(TAG, "select_num" + Integer.parseInt(selectedItems.get(0)) + "remindSelf:" + customReminder);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("remindNum", Integer.parseInt(selectedItems.get(0)));
                    bundle.putString("remindSelf", customReminder);
                    intent.putExtras(bundle);
                    // Result code 3 carries "remindNum" as the row index and "remindSelf" as the
                    // custom string, which may be null.
                    setResult(3, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        selectedPosition = position;
        // Only rows past index 9, meaning the custom entry, open the wheel picker.
        if (position > 9) {
            wheelPicker.setSelectMode(1);
            Logger.logDebug(TAG, "get data" + items.get(position));
            // A row that still shows the self-defined label has no saved value, so the wheels
            // start at 0 days, 0 hours and 20 minutes. Otherwise the row's parts are parsed back
            // into wheel positions.
            if (!items.get(position).equals(CommonUtils2.getString2(ReminderActivity.this, R.string.LANG_REMINDER_self_defined))) {
                String[] remindTimeArr = items.get(position).split(" ");
                // One part means minutes, two mean hours and minutes, and three mean days, hours
                // and minutes; "1 15" selects 0 days, 1 hour and 15 minutes.
                switch (remindTimeArr.length) {
                    case 1:
                        wheelPicker.setSelectOptions(0, 0, Integer.parseInt(remindTimeArr[0]));
                        break;
                    case 2:
                        wheelPicker.setSelectOptions(0, Integer.parseInt(remindTimeArr[0]), Integer.parseInt(remindTimeArr[1]));
                        break;
                    case 3:
                        wheelPicker.setSelectOptions(Integer.parseInt(remindTimeArr[0]), Integer.parseInt(remindTimeArr[1]), Integer.parseInt(remindTimeArr[2]));
                        break;
                    default:
                        break;
                }

            } else {
                wheelPicker.setSelectOptions(0, 0, 20);
            }
            wheelPicker.show(1);
        }


    }

    private void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the picker is showing, any key, including back, only closes it and is consumed.
        if (wheelPicker != null && wheelPicker.isShowing()) {
            wheelPicker.dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws each option with a radio button, except that the last row shows a next arrow until a
     * custom value exists. The checked state comes from selectedItems, not from the button's own
     * state.
     */
    private class ReminderItemAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private ReminderItemHolder holder;

        public ReminderItemAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_scheduling_check_layout, null);
                holder = new ReminderItemHolder();
                holder.eventText = (TextView) convertView
                        .findViewById(R.id.tv_scheduling_eventm);
                holder.checkBox = (RadioButton) convertView
                        .findViewById(R.id.check_schedulingm);
                holder.nextIcon = (ImageView) convertView
                        .findViewById(R.id.img_next_schedulingm);
                convertView.setTag(holder);
            } else {
                holder = (ReminderItemHolder) convertView.getTag();
            }
            holder.nextIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // A radio click makes this row the only selection and redraws every row so the
            // previous one becomes unchecked.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItems.clear();
                    selectedItems.add(position + "");
                    adapter.notifyDataSetChanged();
                }
            });
            // The last row shows the arrow instead of a radio button unless hasCustomReminder is
            // set.
            if (position == items.size() - 1) {
                holder.nextIcon.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                if (hasCustomReminder) {
                    holder.nextIcon.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
            }
            // Each bind sets the checked state from selectedItems, so a recycled row never keeps
            // an old check.
            if (position == Integer.parseInt(selectedItems.get(0))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Row 10 shows a readable form of the full customReminder built by CalendarUtils, not
            // the shortened entry in items, or the self-defined label when there is no custom
            // value.
            if (position == 10) {
                if (customReminder != null && !customReminder.equals("")) {
                    holder.eventText.setText(CalendarUtils.getSelfDefinedRemindText(customReminder, ReminderActivity.this));
                } else {
                    holder.eventText.setText(CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined));
                }
            } else {
                holder.eventText.setText(items.get(position));
            }
            return convertView;
        }

        private class ReminderItemHolder {
            private TextView eventText;
            private RadioButton checkBox;
            private ImageView nextIcon;
        }
    }

}
