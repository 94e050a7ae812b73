/*
 * Adds nothing to ScrollView: both constructors pass straight through, so it scrolls and measures
 * exactly like ScrollView.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 类说明：新建行程页面的滑动框
 */
public class RecyclerScrollview extends ScrollView {

    public RecyclerScrollview(Context context) {
        super(context);
    }

    public RecyclerScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
