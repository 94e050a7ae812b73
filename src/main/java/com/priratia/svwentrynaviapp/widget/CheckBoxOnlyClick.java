/*
 * A CheckBox that reports user clicks through its own OnCheckedClickListener, and only lets a
 * click through when NdsUpdateManager.isThrottlePassed() allows it.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;

public class CheckBoxOnlyClick extends CheckBox implements View.OnClickListener{

    private OnCheckedClickListener clickListener = null;
    public CheckBoxOnlyClick(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself as the click listener. A later setOnClickListener call replaces it, and
        // onCheckedClick then stops firing.
        setOnClickListener(this);
    }

    public void setOnClickCheckedChangListener(OnCheckedClickListener listener){
        this.clickListener=listener;
    }

    @Override
    public boolean performClick() {
        boolean flag = false;
        flag = NdsUpdateManager.isThrottlePassed();
        // When the check fails, the click is dropped before CompoundButton toggles, so the checked
        // state and all listeners stay untouched.
        if (flag) {
            return super.performClick();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if(clickListener!=null){

            // This runs after CompoundButton.performClick has toggled, so isChecked is already the
            // new state.
            clickListener.onCheckedClick(this,this.isChecked());

        }
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
    }

    public interface OnCheckedClickListener {
        public abstract void onCheckedClick(CheckBoxOnlyClick checkBox, boolean isChecked);

    }
}
