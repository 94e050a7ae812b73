/*
 * Turns up to three lists into option wheels and reports the chosen indices. setPicker creates one
 * wheel per non-null list in argument order, and the selection and wrap settings live in fields,
 * so they apply whether set before or after setPicker. On submit, BasePicker calls returnData,
 * which reads each wheel's index and passes them to the listener with the root view. Wheels are
 * numbered by creation order: setPicker(null, b, c) gives b the first selection slot and reports b
 * as options1, c as options2 and 0 as options3.
 */
package com.priratia.svwentrynaviapp.calendar.wheelviewjar;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker of up to three independent option wheels. Submit reports the selected index of each
 * wheel (0 for a missing one).
 */
public class OptionsPicker extends BasePicker {
    private OnOptionsSelectListener listener;
    private String[] labels;
    private List<NumberPicker> wheels = new ArrayList<NumberPicker>();
    /**
     * Indices to apply, by wheel position; all zero until set, so a new wheel starts on its first
     * item.
     */
    private int[] selectOptions = new int[3];
    /**
     * Kept so that wheels created after setSelectMode also get the setting.
     */
    private boolean wrapWheels = false;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private OptionsPicker(OptionsPickerBuilder builder) {
        this.listener = builder.listener;
        this.labels = builder.labels;
        initViews(builder.context, 0, null, builder.title, builder.submitColor, builder.cancelColor,
                builder.centerTextColor, builder.outerTextColor, builder.contentTextSize, false);
    }

    /**
     * One wheel per non-null list, showing the items' text.
     */
    public void setPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        List<?>[] items = new List<?>[]{options1Items, options2Items, options3Items};
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                continue;
            }
            String[] values = new String[items[i].size()];
            for (int j = 0; j < values.length; j++) {
                // Each item shows as its String.valueOf text, so objects display through toString
                // and null items as "null".
                values[j] = String.valueOf(items[i].get(j));
            }
            // The label is picked by argument position i, so it stays with its list even when an
            // earlier list is null.
            NumberPicker wheel = addWheel(labels != null ? labels[i] : null);
            wheel.setMinValue(0);
            // Indices run from 0 to size - 1: a list of 5 items gives a wheel from 0 to 4 showing
            // values[0] to values[4].
            wheel.setMaxValue(values.length - 1);
            wheel.setDisplayedValues(values);
            wheels.add(wheel);
        }
        // Applies any selection and wrap mode set before the wheels existed.
        applySelection();
    }

    /**
     * Mode 1 lets every wheel wrap around from its last item to its first.
     */
    public void setSelectMode(int selectMode) {
        // Any other mode turns wrapping off.
        wrapWheels = selectMode == 1;
        for (NumberPicker wheel : wheels) {
            wheel.setWrapSelectorWheel(wrapWheels);
        }
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selectOptions = new int[]{option1, option2, option3};
        applySelection();
    }

    public void setSelectOption(int option1) {
        // Also resets the second and third wheels to their first item.
        setSelectOptions(option1, 0, 0);
    }

    private void applySelection() {
        for (int i = 0; i < wheels.size(); i++) {
            // On each pass the wrap mode is set before the value.
            wheels.get(i).setWrapSelectorWheel(wrapWheels);
            wheels.get(i).setValue(selectOptions[i]);
        }
    }

    @Override
    public void returnData() {
        // Slots with no wheel stay 0.
        int[] options = new int[3];
        for (int i = 0; i < wheels.size(); i++) {
            options[i] = wheels.get(i).getValue();
        }
        listener.onOptionsSelect(options[0], options[1], options[2], rootView);
    }

    public static class OptionsPickerBuilder {
        private Context context;
        private OnOptionsSelectListener listener;
        private int submitColor;
        private int cancelColor;
        private int centerTextColor;
        private int outerTextColor;
        private int contentTextSize;
        private String title;
        private String[] labels;

        public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public OptionsPickerBuilder setSubmitColor(int submitColor) {
            this.submitColor = submitColor;
            return this;
        }

        public OptionsPickerBuilder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        public OptionsPickerBuilder setLabels(String label1, String label2, String label3) {
            // Kept by argument position and read by setPicker; a null entry gives its wheel no
            // label.
            this.labels = new String[]{label1, label2, label3};
            return this;
        }

        public OptionsPickerBuilder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public OptionsPickerBuilder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        public OptionsPickerBuilder setCenterTextColor(int centerTextColor) {
            this.centerTextColor = centerTextColor;
            return this;
        }

        public OptionsPickerBuilder setOuterTextColor(int outerTextColor) {
            this.outerTextColor = outerTextColor;
            return this;
        }

        /**
         * The builder's settings are read once here, so changing the builder afterwards does not
         * affect this picker.
         */
        public OptionsPicker build() {
            return new OptionsPicker(this);
        }
    }
}
