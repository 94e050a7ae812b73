/*
 * Drives three numeric wheels for year, month and day. The constructor sets the year range from
 * the builder's range dates, hooks year and month changes to recompute the day count, and shows
 * the initial date. updateDays keeps the day wheel's maximum equal to the length of the chosen
 * month, and setDate relies on it running between setting the month and setting the day. On
 * submit, BasePicker calls returnData, which builds the date from the wheels and clamps it to the
 * range before handing it to the listener.
 */
package com.priratia.svwentrynaviapp.calendar.wheelviewjar;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.priratia.svwentrynaviapp.calendar.wheelviewjar.listener.CustomViewListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker with year, month and day wheels kept inside a date range. returnData reports the
 * chosen day to the listener.
 */
public class TimePicker extends BasePicker {
    private OnTimeSelectListener listener;
    /**
     * Optional bounds; a null bound leaves that side open, and the year wheel then falls back to
     * 1900 or 2100.
     */
    private Calendar startDate;
    private Calendar endDate;
    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;

    public enum TimePickerType {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private TimePicker(TimePickerBuilder builder) {
        this.listener = builder.listener;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        // Passes 0 for both button colours, so the default top bar keeps its own colours.
        initViews(builder.context, builder.layoutRes, builder.customListener, builder.title, 0, 0,
                builder.centerTextColor, builder.outerTextColor, builder.contentTextSize, builder.dialogMode);
        yearWheel = addWheel(null);
        monthWheel = addWheel(null);
        dayWheel = addWheel(null);
        yearWheel.setMinValue(startDate != null ? startDate.get(Calendar.YEAR) : 1900);
        yearWheel.setMaxValue(endDate != null ? endDate.get(Calendar.YEAR) : 2100);
        monthWheel.setMinValue(1);
        monthWheel.setMaxValue(12);
        // The day wheel's maximum is set later by updateDays, once a year and month are known.
        dayWheel.setMinValue(1);
        yearWheel.setWrapSelectorWheel(builder.cyclic);
        monthWheel.setWrapSelectorWheel(builder.cyclic);
        dayWheel.setWrapSelectorWheel(builder.cyclic);
        // The number of days follows the chosen year and month.
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        // Both wheels share one listener because the day count depends on both; the day wheel
        // needs none.
        yearWheel.setOnValueChangedListener(monthChange);
        monthWheel.setOnValueChangedListener(monthChange);
        // With no date from the builder, the picker opens on today.
        setDate(builder.date != null ? builder.date : Calendar.getInstance());
    }

    private void updateDays() {
        Calendar month = Calendar.getInstance();
        // clear drops the current time fields, so only year, month and day 1 are set.
        month.clear();
        // Calendar months count from 0 while the wheel shows 1 to 12, hence the minus one.
        month.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
        // Gives the month's length in that year: February 2024 gives 29, February 2023 gives 28.
        dayWheel.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(Calendar date) {
        yearWheel.setValue(date.get(Calendar.YEAR));
        monthWheel.setValue(date.get(Calendar.MONTH) + 1);
        // Runs after year and month are set and before the day, so the day wheel already allows 31
        // when the date is the 31st.
        updateDays();
        dayWheel.setValue(date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A day outside the range is moved to the nearest end of it.
     */
    @Override
    public void returnData() {
        Calendar date = Calendar.getInstance();
        // With the time fields cleared, the date is midnight of the chosen day.
        date.clear();
        date.set(yearWheel.getValue(), monthWheel.getValue() - 1, dayWheel.getValue());
        // Comparison is by instant. If startDate is 10 March at 09:00 and 10 March is chosen,
        // midnight falls before it, so the result is startDate's exact moment, including its time.
        if (startDate != null && date.before(startDate)) {
            date.setTimeInMillis(startDate.getTimeInMillis());
        } else if (endDate != null && date.after(endDate)) {
            date.setTimeInMillis(endDate.getTimeInMillis());
        }
        listener.onTimeSelect(date.getTime(), rootView);
    }

    public static class TimePickerBuilder {
        private Context context;
        private OnTimeSelectListener listener;
        private boolean cyclic;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private String title;
        private int centerTextColor;
        private int outerTextColor;
        private int contentTextSize;
        private int layoutRes;
        private CustomViewListener customListener;
        private boolean dialogMode;

        public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public TimePickerBuilder setCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public TimePickerBuilder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public TimePickerBuilder setTitleText(String title) {
            this.title = title;
            return this;
        }

        /**
         * YEAR_MONTH_DAY, the only type, is what the picker always shows.
         */
        public TimePickerBuilder setType(TimePickerType type) {
            // The argument is not stored.
            return this;
        }

        public TimePickerBuilder setCenterTextColor(int centerTextColor) {
            this.centerTextColor = centerTextColor;
            return this;
        }

        /**
         * Either bound may be null to leave that side unlimited.
         */
        public TimePickerBuilder setRangeDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public TimePickerBuilder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        /**
         * A non-null listener makes the picker hand it the top bar instead of wiring the default
         * buttons.
         */
        public TimePickerBuilder setLayoutRes(int layoutRes, CustomViewListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        public TimePickerBuilder setDialogMode(boolean dialogMode) {
            this.dialogMode = dialogMode;
            return this;
        }

        public TimePickerBuilder setOuterTextColor(int outerTextColor) {
            this.outerTextColor = outerTextColor;
            return this;
        }

        public TimePicker build() {
            return new TimePicker(this);
        }
    }
}
