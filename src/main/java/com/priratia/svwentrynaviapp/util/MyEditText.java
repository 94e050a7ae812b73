/*
 * An edit text that records where a touch went down and compares it with where it lifts, using raw
 * screen coordinates. If the finger moved more than 10 pixels on either axis, it turns off
 * select-all-on-focus, the selected state and text selectability. It then consumes the up event. A
 * short tap passes through to normal handling.
 */
package com.priratia.svwentrynaviapp.util;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.priratia.svwentrynaviapp.log.Logger;

public class MyEditText extends AppCompatEditText {

    /**
     * Raw screen coordinates from the last ACTION_DOWN, read back on ACTION_UP.
     */
    float downY = 0;
    float downX = 0;
    int selectionStart = 0;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float y = 0;
        float x = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //获得手指放在屏幕上那一刻的坐标
                downY = event.getRawY();
                downX = event.getRawX();
                // Recorded here but only written to the log.
                selectionStart = this.getSelectionStart();

                Logger.logDebug("MyEditText", "down now " + downY+" "+downX+" "+selectionStart);
                if (!this.isSelected()) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logDebug("MyEditText", "move now");
                break;
            case MotionEvent.ACTION_UP:
                //获得手指离开屏幕那一刻的坐标
                double dy = 0;
                double dx = 0;
                y = event.getRawY();
                x = event.getRawX();
                dy = Math.abs(y - downY);
                dx = Math.abs(x - downX);

                // Example: down at (100,200) and up at (105,215) gives dy 15, which counts as a
                // drag.
                if (dy > 10 || dx > 10) {
                    try {
                        setSelectAllOnFocus(false);
                        setSelected(false);
                        this.setTextIsSelectable(false);

                    } catch (Exception e) {
                        Logger.logDebug("MyEditText", e.getMessage());
                        e.printStackTrace();
                    }
                    Logger.logDebug("MyEditText", "up and move more now");
                    // Returning true without calling super means the base class never receives
                    // this up event.
                    return true;

                } else {
                    Logger.logDebug("MyEditText", "up now");
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
