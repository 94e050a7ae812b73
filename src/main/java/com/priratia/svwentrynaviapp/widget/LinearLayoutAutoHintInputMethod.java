/*
 * A LinearLayout that hides the soft keyboard when the user taps away from the focused text field.
 * A shared focus listener is attached to every descendant when the layout joins a window, and it
 * records which view holds focus. On each touch-down, dispatchTouchEvent checks whether that view
 * is an EditText and whether the touch lies outside it. If so, it searches the tree for a
 * clickable view under the finger. Unless that view is another EditText, the keyboard is hidden
 * and focus is cleared. The touch is always passed on to normal dispatch.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LinearLayoutAutoHintInputMethod extends LinearLayout {
    private View focusedView = null;
    /**
     * Holds the last view that gained focus, and is reset to null when a view reports losing
     * focus.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                focusedView = null;
            } else {
                focusedView = view;
            }
        }
    };

    public LinearLayoutAutoHintInputMethod(Context context) {
        this(context, null);
    }

    public LinearLayoutAutoHintInputMethod(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutAutoHintInputMethod(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are attached only once, here, so views added after attachment are not tracked.
        attachFocusListeners(this);
    }

    private void attachFocusListeners(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // This overwrites any focus listener the child already had.
            child.setOnFocusChangeListener(focusListener);
            if (child instanceof ViewGroup) {
                attachFocusListeners((ViewGroup) child);
            } else {
                for (View touchable : child.getTouchables()) {
                    touchable.setOnFocusChangeListener(focusListener);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("toch","toch------2");
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = focusedView;
            // isOutsideView returns false when focus is null or not an EditText, so the keyboard
            // logic runs only while an EditText is focused.
            if (isOutsideView(view, ev)) {
                View touchable = findViewAt((int) ev.getX(), (int) ev.getY());
                boolean isEditText = false;
                if (touchable != null) {
                    if (touchable instanceof EditText) {
                        isEditText = true;
                    }
                }
                if (!isEditText) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // If the input service is unavailable, the field keeps its focus and the
                    // keyboard stays up.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isOutsideView(View view, MotionEvent event) {
        boolean isOutside = false;
        if (view == null) {
            return false;
        }
        if (!(view instanceof EditText)) {
            return false;
        }

        int[] leftTop = {0, 0};
        getLocationOnScreen(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];

        // Both screen locations are read and subtracted, which puts the field's bounds in this
        // layout's coordinates, the same space as the event's getX and getY. For example, a layout
        // at screen (0, 100) and a field at (20, 300) sized 200 by 50 give the rect (20,
        // 200)-(220, 250), so a tap at (50, 220) counts as inside.
        int[] location = {0, 0};
        view.getLocationOnScreen(location);
        left = location[0] - left;
        top = location[1] - top;
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        RectF rect = new RectF(left, top, right, bottom);
        boolean contains = rect.contains(event.getX(), event.getY());
        if (!contains) {
            isOutside = true;
        }
        return isOutside;
    }

    public View findViewAt(int x, int y) {
        return findViewIn(this, x, y);
    }

    /**
     * Depth-first search in child order. Only leaf views are tested, so the first matching leaf
     * wins and a ViewGroup is never returned itself.
     */
    private View findViewIn(View parent, int x, int y) {
        View view = null;
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                view = findViewIn(child, x, y);
                if (view != null) {
                    return view;
                }
            }
        } else {
            view = findTouchableIn(parent, x, y);
        }
        return view;
    }

    private View findTouchableIn(View parent, int x, int y) {
        View view = null;
        for (View touchable : parent.getTouchables()) {
            if (isPointInside(touchable, x, y)) {
                view = touchable;
                break;
            }
        }
        return view;
    }

    /**
     * Uses the measured size rather than the laid-out size. A hit counts only when the view is
     * clickable, so a non-clickable view under the point yields no match.
     */
    private boolean isPointInside(View view, int x, int y) {
        int[] leftTop = {0, 0};
        getLocationOnScreen(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int lvLeft = location[0];
        int lvTop = location[1];

        lvLeft = lvLeft - left;
        lvTop = lvTop - top;

        int lvRight = lvLeft + view.getMeasuredWidth();
        int lvBottom = lvTop + view.getMeasuredHeight();
        Rect into = new Rect(lvLeft, lvTop, lvRight, lvBottom);
        boolean isContains = into.contains(x, y);
        if (view.isClickable() && isContains) {
            return true;
        }
        return false;
    }
}
