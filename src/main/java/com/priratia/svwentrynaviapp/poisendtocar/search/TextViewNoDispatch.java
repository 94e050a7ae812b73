/*
 * Filters setPressed, the call ViewGroup uses to pass its pressed state down to its children.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that does not take the pressed state its parent dispatches to it, so pressing the
 * panel around it does not highlight this button.
 */
public class TextViewNoDispatch extends TextView {

    public TextViewNoDispatch(Context context) {
        super(context);
    }

    public TextViewNoDispatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a press that arrives while the parent is pressed is dropped. Releases always pass,
        // so the view cannot stay highlighted, and touching it directly still highlights it.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
