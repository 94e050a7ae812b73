/*
 * Builds the picker dialog and holds what every picker shares. initViews lays out a white column
 * with a top bar above a centred horizontal row, then subclasses call addWheel to fill that row
 * and implement returnData, which the default submit button calls before closing. Colours and text
 * size are kept from initViews so later wheels and labels pick them up, and 0 in any of them keeps
 * the platform default. initViews must run first, since addWheel, show, isShowing and dismiss all
 * use the views and the dialog it creates.
 */
package com.priratia.svwentrynaviapp.calendar.wheelviewjar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.calendar.wheelviewjar.listener.CustomViewListener;

/**
 * Shared part of the wheel pickers: a top bar (cancel, title, submit) over a row of wheels,
 * shown in a dialog.
 */
abstract class BasePicker {
    /**
     * Set in initViews; subclasses read it to create their wheels and views.
     */
    protected Context context;
    /**
     * The whole content column, passed to selection listeners as their View argument.
     */
    protected View rootView;
    /**
     * The horizontal row that addWheel appends wheels and labels to, left to right.
     */
    private LinearLayout wheelLayout;
    private Dialog dialog;
    private int centerTextColor;
    private int outerTextColor;
    private int contentTextSize;

    /**
     * With layoutRes 0 the default top bar is used: submit calls returnData and closes, cancel
     * only closes. A custom layout is handed to customListener, which wires its own buttons.
     */
    protected void initViews(Context context, int layoutRes, CustomViewListener customListener, String title,
                             int submitColor, int cancelColor, int centerTextColor, int outerTextColor,
                             int contentTextSize, boolean dialogMode) {
        this.context = context;
        this.centerTextColor = centerTextColor;
        this.outerTextColor = outerTextColor;
        this.contentTextSize = contentTextSize;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // Inflated against content with attachToRoot false, so it gets LinearLayout params without
        // being attached; the next line adds it explicitly.
        View topBar = LayoutInflater.from(context).inflate(
                layoutRes != 0 ? layoutRes : R.layout.pickerview_custom_time_bottom, content, false);
        content.addView(topBar);
        wheelLayout = new LinearLayout(context);
        wheelLayout.setGravity(Gravity.CENTER);
        content.addView(wheelLayout);
        rootView = content;
        // The branch depends only on customListener. A custom layoutRes without a listener still
        // goes down the default path, which expects btnSubmit, btnCancel and remind_self in it. A
        // layoutRes of 0 with a listener hands the default bar to the listener.
        if (customListener != null) {
            customListener.customLayout(topBar);
        } else {
            TextView submit = (TextView) topBar.findViewById(R.id.btnSubmit);
            TextView cancel = (TextView) topBar.findViewById(R.id.btnCancel);
            ((TextView) topBar.findViewById(R.id.remind_self)).setText(title);
            if (submitColor != 0) {
                submit.setTextColor(submitColor);
            }
            if (cancelColor != 0) {
                cancel.setTextColor(cancelColor);
            }
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // returnData runs before dismiss, so the wheels are read while the dialog is
                    // still up.
                    returnData();
                    dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        dialog = new Dialog(context);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // Outside dialog mode the picker sits full width at the bottom of the screen.
        if (!dialogMode) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Adds one wheel, with its label (if any) to its right.
     */
    protected NumberPicker addWheel(String label) {
        NumberPicker wheel = new NumberPicker(context);
        // Keeps the wheel's inner text field from taking focus, so tapping a number scrolls it
        // rather than opening a keyboard.
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker.setTextColor and setTextSize exist only from API 29. On older devices the
        // wheels keep their default look, while labels still get the outer colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (centerTextColor != 0) {
                wheel.setTextColor(centerTextColor);
            }
            if (contentTextSize != 0) {
                // setTextSize takes pixels, so the sp value is converted first: 18 sp at a scale
                // factor of 2 becomes 36 px.
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, contentTextSize,
                        context.getResources().getDisplayMetrics()));
            }
        }
        wheelLayout.addView(wheel);
        // A null label adds no view, so the wheels sit directly side by side.
        if (label != null) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            if (outerTextColor != 0) {
                labelView.setTextColor(outerTextColor);
            }
            wheelLayout.addView(labelView);
        }
        return wheel;
    }

    public abstract void returnData();

    /**
     * withAnim 1 slides the picker in from the bottom.
     */
    public void show(int withAnim) {
        // Any other value shows the dialog with the window's default animation.
        if (withAnim == 1) {
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
