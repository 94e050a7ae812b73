// Stand-in for AMap's com.amap.api.navi.AMapNaviView (AMap navigation SDK), a renderer: an empty
// view that inflates from layouts. It keeps the view mode and the follow lock: dragging it
// unlocks, recoverLockMode locks again, and the listener hears each change.
package com.amap.api.navi;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {
    public static final int CAR_UP_MODE = 0;
    public static final int NORTH_UP_MODE = 1;

    private int naviMode = CAR_UP_MODE;
    private boolean locked = true;
    private AMapNaviViewListener listener;

    public AMapNaviView(Context context) {
        super(context);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The lifecycle methods do nothing here, while the SDK's view creates, resumes and pauses its
     * map rendering in them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        listener = null;
    }

    public boolean isOrientationLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    /**
     * Only stored; the SDK's view turns the map to car-up or north-up.
     */
    public void setNaviMode(int mode) {
        naviMode = mode;
    }

    public int getNaviMode() {
        return naviMode;
    }

    public void recoverLockMode() {
        setLocked(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setLocked(false);
        }
        return true;
    }

    private void setLocked(boolean lock) {
        if (locked != lock) {
            locked = lock;
            if (listener != null) {
                listener.onLockMap(lock);
            }
        }
    }
}
