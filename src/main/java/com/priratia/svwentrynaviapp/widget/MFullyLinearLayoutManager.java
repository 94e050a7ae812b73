package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * @desc 描述：自定义LinearLayoutManager：
 */

public class MFullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * One scratch buffer shared by every child measurement: [0] is width and [1] is height, both
     * with margins included.
     */
    private int[] childSizes = new int[2];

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
     * Sizes the list to its content. Horizontal: widths are summed and the height comes from the
     * first item. Vertical: heights are summed with 6 px added for each item after the first, and
     * the width comes from the first item. Example: three items 40 px tall give 40 + 46 + 46 =
     * 132.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        //recycler:回收池的对象，所有缓存的视图都会被缓存在这里
        //widthSpec:recycler控制的宽
        //heightSpec:recycler控制的高
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);

        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            if (getOrientation() == HORIZONTAL) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, childSizes);
                width += childSizes[0];
                if (i == 0) {
                    height = childSizes[1];
                }
            } else {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);
                if (i == 0) {
                    width = childSizes[0];
                    height += childSizes[1];
                } else {
                    height += childSizes[1] + 6;
                }
            }
        }
        // Only EXACTLY replaces the computed size. AT_MOST and UNSPECIFIED keep the summed content
        // size, even above the AT_MOST limit. The cases fall through, but the later ones are
        // empty.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }
        Log.d("msg", "width:" + width + "hight:" + height);
        setMeasuredDimension(width, height);
    }

    /**
     * 获取某个childView的高宽
     *
     * @param recycler
     * @param index      要获取的child的index
     * @param widthSpec
     * @param heightSpec
     * @param sizes      用来存放子控件的尺寸 0,1 对应宽，高
     */
    private void measureChild(RecyclerView.Recycler recycler, int index, int widthSpec, int heightSpec, int[] sizes) {
        // 通过Recycler获得view
        View view = recycler.getViewForPosition(index);
        // Binding first means the view holds this position's data, so its measured size matches
        // its content.
        recycler.bindViewToPosition(view, index);
        if (view != null) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            // The layout manager's padding is taken out of the available space before the child's
            // own width is applied.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width);

            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height);
            //计算
            view.measure(childWidthSpec, childHeightSpec);

            //保存子view连同外边距的宽和高

            sizes[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            sizes[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

            //回收废view
            recycler.recycleView(view);
        }

    }
}
