/*
 * A LinearLayoutManager for a list nested in a scrolling parent, where the list must take the full
 * height of its rows instead of scrolling itself.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * @desc 描述：自定义LinearLayoutManager：
 */

public class MFullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Defaults to VERTICAL orientation with no reverse layout.
     */
    protected MFullyLinearLayoutManager() {
        super(null);
    }

    public MFullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Sizes the list to its content: with an UNSPECIFIED height (the list inside a ScrollView) the
     * height reads as 0, so every row the adapter holds is laid out and measured, as before API 23.
     */
    @Override
    public int getHeight() {
        // In EXACTLY or AT_MOST height modes the real height is kept, so the list lays out and
        // recycles rows as usual.
        return getHeightMode() == View.MeasureSpec.UNSPECIFIED ? 0 : super.getHeight();
    }
}
