/*
 * A button that reports a long press after a set delay, using a java.util.Timer started on each
 * touch-down. Lifting, a cancel, or moving more than 100 px from the down point on either axis
 * stops the timer. Otherwise the task fires once and clears pressed, so it cannot fire again
 * during the same press. All events still go to the normal button handling.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.priratia.svwentrynaviapp.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 类说明：长按按钮
 *
 */
public class LongTouchBtn extends AppCompatButton {

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Delay in milliseconds. It stays zero until setOnLongPressListener is called.
     */
    private int longPressDelay;
    private float downX;
    private float downY;


    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private OnLongPressListener longPressListener;
    private boolean pressed = false;

    /**
     * Cancelling the Timer ends its background thread. Both references are set to null so the next
     * touch-down starts fresh.
     */
    public void stopTimer() {
        Logger.logError("LongTouchBtn","stopTimer");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pressed = true;
                Logger.logDebug("LongTouchBtn","按下");

                // Clears any timer left over from a previous press before scheduling a new one.
                stopTimer();
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (pressed && longPressListener != null) {
                            // This runs on the Timer's own thread, not the UI thread, so the
                            // listener must post any view changes itself.
                            longPressListener.onLongPress();
                            pressed = false;
                        }
                    }
                };
                timer.schedule(timerTask, longPressDelay);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > 100 || Math.abs(event.getY() - downY) > 100) {
                    pressed = false;
                    stopTimer();
                    Logger.logDebug("LongTouchBtn","移动");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                stopTimer();
                Logger.logDebug("LongTouchBtn","弹起");
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnLongPressListener(OnLongPressListener l, int longPressDelay) {
        this.longPressListener = l;
        this.longPressDelay = longPressDelay;
    }

    public interface OnLongPressListener {
        void onLongPress();
    }

}
