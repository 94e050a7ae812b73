package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library's PullToRefreshLayout. It holds a PullableListView
 * between a head and a foot line. Pulling the list down past its top, or up past its end, by more
 * than PULL_DISTANCE_DP and letting go calls the listener's onRefresh or onLoadMore; the caller
 * ends the refresh with refreshFinish() and the load with loadMoreFinish(). The lines show the
 * page numbers set by setPage and setAllPage.
 */
public class PullToRefreshLayout extends LinearLayout {

    /**
     * How far a pull must go before letting go starts a refresh or a load.
     */
    private static final int PULL_DISTANCE_DP = 60;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;
    private static final int STATE_LOADING = 3;

    /**
     * The listener told when a pull is let go: pulled down refreshes, pulled up loads more.
     */
    public interface OnRefreshListener {

        void onRefresh(PullToRefreshLayout layout);

        void onLoadMore(PullToRefreshLayout layout);
    }

    private OnRefreshListener listener;
    private TextView headView;
    private TextView footView;
    private int state = STATE_IDLE;
    private float lastY;
    /**
     * Positive while pulled down, negative while pulled up.
     */
    private float pullDistance;
    private int page;
    private int allPage;

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        headView = createLine(context);
        footView = createLine(context);
        addView(headView, 0);
        addView(footView);
    }

    private TextView createLine(Context context) {
        TextView line = new TextView(context);
        line.setGravity(Gravity.CENTER);
        line.setVisibility(GONE);
        return line;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated children are added after the head line; the foot line goes back to the end,
        // and the content takes the room the lines leave.
        removeView(footView);
        addView(footView);
        for (int i = 1; i < getChildCount() - 1; i++) {
            getChildAt(i).setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setPage(int page) {
        this.page = page;
        updateLines();
    }

    public void setAllPage(int allPage) {
        this.allPage = allPage;
        updateLines();
    }

    /**
     * Ends a refresh.
     */
    public void refreshFinish() {
        if (state == STATE_REFRESHING) {
            reset();
        }
    }

    /**
     * Ends a load.
     */
    public void loadMoreFinish() {
        if (state == STATE_LOADING) {
            reset();
        }
    }

    /**
     * Releases the layout when its screen goes: any pull is dropped and the listener is no longer
     * told.
     */
    public void release() {
        listener = null;
        reset();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                if (state == STATE_IDLE) {
                    PullableListView list = findList();
                    if (list != null && (dy > 0 && list.canPullDown() || dy < 0 && list.canPullUp())) {
                        state = STATE_PULLING;
                        pullDistance = 0;
                    }
                }
                if (state == STATE_PULLING) {
                    float before = pullDistance;
                    pullDistance += dy / 2;
                    if (before != 0 && Math.signum(pullDistance) != Math.signum(before)) {
                        // Pulled back past the rest position: the list scrolls again.
                        reset();
                    } else {
                        updateLines();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_PULLING) {
                    letGo();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void letGo() {
        float minimum = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        if (listener != null && pullDistance >= minimum) {
            state = STATE_REFRESHING;
            updateLines();
            listener.onRefresh(this);
        } else if (listener != null && pullDistance <= -minimum) {
            state = STATE_LOADING;
            updateLines();
            listener.onLoadMore(this);
        } else {
            reset();
        }
    }

    private void reset() {
        state = STATE_IDLE;
        pullDistance = 0;
        updateLines();
    }

    private void updateLines() {
        String pages = page + "/" + allPage;
        boolean down = state == STATE_REFRESHING || state == STATE_PULLING && pullDistance > 0;
        boolean up = state == STATE_LOADING || state == STATE_PULLING && pullDistance < 0;
        headView.setText(pages);
        footView.setText(pages);
        headView.setVisibility(down ? VISIBLE : GONE);
        footView.setVisibility(up ? VISIBLE : GONE);
        headView.setPadding(0, state == STATE_PULLING && down ? (int) pullDistance : 0, 0, 0);
        footView.setPadding(0, 0, 0, state == STATE_PULLING && up ? (int) -pullDistance : 0);
    }

    private PullableListView findList() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PullableListView) {
                return (PullableListView) child;
            }
        }
        return null;
    }
}
