/*
 * Makes a vertically draggable panel that moves by changing its own top margin and settles at one
 * of three heights: the top limit, the middle of the screen, or the bottom limit. setup works out
 * these heights and the snap thresholds from the screen height, then waits for the first layout
 * pass before measureViews reads the handle and content heights. Every later move calls
 * adjustLayout, which keeps the handle and content views placed just above this view's top edge.
 * Touch input drives the panel: a tap toggles between top and middle, a drag moves it, and a
 * release snaps it to the nearest position. Status changes and drags are reported through the
 * listener.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priratia.fvwentrynaviapp.R;

public class InFloatViewVertical extends LinearLayout implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private Context context = null;
    private float pressStartY;
    /**
     * Proposed top margin in screen pixels during a gesture. handleDrag clamps it to the range
     * topLimit..bottomY.
     */
    private float dragTop = 0;
    /**
     * Finger position inside the view at press time, minus the status bar height. Subtracting it
     * on each move keeps the same point of the view under the finger.
     */
    private float touchOffsetY = 0;
    private ViewGroup.MarginLayoutParams layoutParams = null;

    private int statusBarHeight = 0;
    private int topLimit = 0;
    /**
     * Halfway between topLimit and middleY. A release above it snaps to the top.
     */
    private int upperThreshold = 0;
    private int middleY = 0;
    /**
     * Halfway between middleY and bottomY. A release at or below it snaps to the bottom.
     */
    private int lowerThreshold = 0;
    private int bottomY = 0;
    private int screenHeight = 0;
    private int availableHeight = 0;

    // 0 = top, 1 = middle, 2 = bottom
    private int layoutStatus = 0;
    /**
     * Top margin for the requested status. An unknown status leaves the previous value in place.
     */
    private int targetMargin = 0;

    private OnFloatLayoutClickListener listener = null;
    private LinearLayout contentLayout = null;
    private ImageView handleView =null;
    private RelativeLayout.LayoutParams contentParams = null;
    private RelativeLayout.LayoutParams handleParams =null;
    /**
     * Top margin below which the handle is pinned at topLimit+offset instead of following this
     * view.
     */
    private int handleThreshold = 0;
    private int contentThreshold = 0 ;
    /**
     * Handle height plus the px51 dimension, i.e. how far above this view's top the handle sits.
     */
    private int handleSpan = 0;
    private int contentSpan = 0;
    private int currentTop=0;
    private int offset = 0;
    private int extraMargin = 0;
    private Toast toast = null;


    public interface OnFloatLayoutClickListener
    {

        void onStatusChanged(int status);

        void onDragged();
    }

    public InFloatViewVertical(Context context) {
        super(context);
        this.context = context;
        this.setOnTouchListener(this);
    }

    public InFloatViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    public ViewGroup.MarginLayoutParams getMLayoutParams() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        return params;
    }

    /**
     * Example: screenHeight 1920, topLimit 100, bottonLimit 200 gives middleY 960, bottomY 1720,
     * upperThreshold 530 and lowerThreshold 1340. If no WindowManager is returned, screenHeight
     * stays 0 and all positions are based on 0.
     */
    public void setup(ViewGroup.MarginLayoutParams params, LinearLayout targetView, ImageView handleView, int topLimit, int bottonLimit, int offset, int extraMargin) {
        if (params == null)
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        this.contentLayout = targetView;
        this.handleView=handleView;
        this.layoutParams = params;
        this.topLimit = topLimit;
        this.offset = offset;
        this.extraMargin = extraMargin;

        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (window != null)
            screenHeight = window.getDefaultDisplay().getHeight();

        availableHeight = screenHeight - this.topLimit;
        middleY = screenHeight / 2;
        bottomY = screenHeight - bottonLimit;
        upperThreshold = (middleY - this.topLimit) / 2 + this.topLimit;
        lowerThreshold = (bottomY - middleY) / 2 + middleY;

        // Starts at the top position (status 0) without notifying the listener.
        params.topMargin = this.topLimit;
        this.setLayoutParams(params);
        layoutStatus=0;

        // Measuring is put off until the content view has been laid out, because the handle's
        // measured height is 0 before then.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void measureViews()
    {
        // Both casts require the handle and content views to sit in a RelativeLayout, or a
        // ClassCastException is thrown.
        contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        handleParams =(RelativeLayout.LayoutParams)handleView.getLayoutParams();

        //*****************测量handleView*****************//

        int bottom_px = context.getResources().getDimensionPixelSize(
                R.dimen.px51);
        handleSpan = handleView.getMeasuredHeight()+bottom_px;//handle的可视跨度
        handleThreshold = topLimit + handleSpan;

        //*****************测量contentLayout*****************//
        int w = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
        // Measured with no limits, so contentSpan is the content's natural height.
        contentLayout.measure(w, h);

        contentSpan = bottom_px+contentLayout.getMeasuredHeight();//marginBottom

        contentThreshold = topLimit + contentSpan;
        adjustLayout();
    }



    /**
     * 调整开关底部和界面的位置
     */
    private void adjustLayout()
    {
        // If a status is set before the first layout pass, the views are measured here first.
        // measureViews calls back into adjustLayout, so on that path the adjustment runs twice.
        if(handleParams==null)
            measureViews();
        currentTop = layoutParams.topMargin;

        //调整contentView
        if(currentTop<contentThreshold)
            contentParams.topMargin=topLimit+offset;
        else
            contentParams.topMargin=currentTop-contentSpan+extraMargin;
        contentLayout.setLayoutParams(contentParams);

        //调整handleView
        if(currentTop<handleThreshold)
        {
            handleParams.topMargin=topLimit+offset;
        }
        else
        {
            handleParams.topMargin=currentTop-handleSpan+extraMargin;
        }
        handleView.setLayoutParams(handleParams);
    }


    public void setOnFloatLayoutClickListener(OnFloatLayoutClickListener listener) {
        this.listener = listener;
    }


    private void toggleStatus()
    {
        // A tap moves top to middle, middle to top, and bottom to middle. Unknown values are kept.
        switch (layoutStatus) {
            case 0:
                layoutStatus= 1;
                break;
            case 1:
                layoutStatus= 0;
                break;
            case 2:
                layoutStatus= 1;
                break;
            default:
                break;
        }
        this.setLayoutStatus(layoutStatus);
    }

    public void setLayoutStatus(int status)
    {
        // Always notifies the listener, even when the status does not change.
        layoutStatus=status;
        switch (layoutStatus) {
            case 0:
                targetMargin = topLimit;
                break;
            case 1:
                targetMargin = middleY;
                break;
            case 2:
                targetMargin = bottomY;
                break;
            default:
                break;
        }
        layoutParams.topMargin=targetMargin;
        this.setLayoutParams(layoutParams);
        adjustLayout();
        notifyStatusChanged();
    }

    private void notifyStatusChanged() {
        if (listener != null)
            listener.onStatusChanged(this.layoutStatus);
    }

    private void notifyDragged() {
        if (listener != null)
            listener.onDragged();
    }

    public int getLayoutStatus() {
        return layoutStatus;
    }

    private void handleDrag() {
        // Beyond either limit the margin is clamped and the status is reported on every move. Only
        // the top case also reports a drag; moves inside the range report only a drag.
        if (dragTop < topLimit) {
            dragTop = (float) topLimit;
            layoutStatus = 0;
            notifyDragged();
            notifyStatusChanged();
        } else if (dragTop > bottomY) {
            dragTop = (float) bottomY;
            layoutStatus = 2;
            notifyStatusChanged();
        } else {
            notifyDragged();
        }
        layoutParams.topMargin = (int) dragTop;
        this.setLayoutParams(layoutParams);
        adjustLayout();
    }

    private void resolveStatus(int top) {

        // A release exactly on a resting position makes no change and sends no notification.
        // Otherwise, for example, a top of 700 with the thresholds 530 and 1340 snaps to the
        // middle.
        if (top == topLimit || top == middleY|| top == bottomY) {
            return;
        } else if (top < upperThreshold) {
            layoutStatus = 0;

        } else if(top<lowerThreshold)
        {
            layoutStatus = 1;

        }else{
            layoutStatus = 2;
        }
        this.setLayoutStatus(layoutStatus);
    }

    public int getStatusBarHeight() {
        // The hidden framework dimension is read by reflection and cached. If the lookup fails,
        // the value stays 0 and is tried again on the next call.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.getConstructor().newInstance();
                int height = (Integer) c.getField("status_bar_height").get(o);
                statusBarHeight = getResources().getDimensionPixelSize(height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetY = event.getY() - getStatusBarHeight(); // touch event's y offset
                // The status bar terms cancel, so dragTop equals rawY minus the in-view y, which
                // is the view's top on screen. Example: rawY 600, y 40, status bar 50 gives
                // touchOffsetY -10 and dragTop 560.
                dragTop = pressStartY = event.getRawY() - getStatusBarHeight() - touchOffsetY;//距屏幕顶部的坐标.
                break;

            case MotionEvent.ACTION_UP:
                // Exact float comparison: any move that changed dragTop makes this release a drag
                // rather than a tap.
                if (pressStartY == dragTop)
                {
                    this.toggleStatus();
                }
                else
                {
                    this.resolveStatus((int) dragTop);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dragTop = event.getRawY() - getStatusBarHeight() - touchOffsetY;
                this.handleDrag();
                break;
            default:
                break;
        }
        // Returning true consumes every event, so this view also receives the MOVE and UP events
        // of each gesture.
        return true;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed before measuring, so the layout changes made by measureViews do
        // not trigger it again.
        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        measureViews();
    }

}
