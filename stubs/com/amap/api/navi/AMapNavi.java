// Stand-in for AMap's com.amap.api.navi.AMapNavi (AMap navigation SDK), an engine: walking routes
// only. The route is planned by the walking-route stand-in (WalkPlanner); once started, the walker
// moves along it every second at "amap.navi.speed" metres per second (system property, default 5),
// reporting NaviInfo, a spoken text at the start of each step, and arrival, on the main looper.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkPlanner;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static final long TICK_MS = 1000;
    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private WalkPath path;
    private double walked;
    private int stepShown = -1;
    private boolean navigating;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!navigating) {
                return;
            }
            // The speed comes from a system property read on each tick; the SDK sets emulator
            // speed through setEmulatorNaviSpeed instead.
            walked = Math.min(path.getDistance(), walked + Double.parseDouble(System.getProperty("amap.navi.speed", "5")));
            report();
            if (walked >= path.getDistance()) {
                navigating = false;
                for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                    listener.onGetNavigationText("到达目的地");
                    listener.onArriveDestination();
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public boolean calculateWalkRoute(final NaviLatLng from, final NaviLatLng to) {
        if (from == null || to == null) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LatLonPoint start = new LatLonPoint(from.getLatitude(), from.getLongitude());
                LatLonPoint end = new LatLonPoint(to.getLatitude(), to.getLongitude());
                if (WalkPlanner.tooFar(start, end)) {
                    path = null;
                    for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                        listener.onCalculateRouteFailure(19);
                    }
                    return;
                }
                path = WalkPlanner.plan(start, end);
                for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                    listener.onCalculateRouteSuccess(new int[]{1});
                }
            }
        });
        return true;
    }

    /**
     * naviType is ignored, so every run walks the planned route at the set speed, whereas the SDK
     * follows the device's position for GPS and simulates only for EMULATOR.
     */
    public boolean startNavi(int naviType) {
        if (path == null) {
            return false;
        }
        walked = 0;
        stepShown = -1;
        navigating = true;
        handler.removeCallbacks(tick);
        handler.post(new Runnable() {
            @Override
            public void run() {
                report();
                handler.postDelayed(tick, TICK_MS);
            }
        });
        return true;
    }

    public void stopNavi() {
        navigating = false;
        handler.removeCallbacks(tick);
    }

    public void destroy() {
        stopNavi();
        listeners.clear();
        synchronized (AMapNavi.class) {
            instance = null;
        }
    }

    private void report() {
        List<WalkStep> steps = path.getSteps();
        int index = 0;
        double stepEnd = steps.get(0).getDistance();
        while (index < steps.size() - 1 && walked >= stepEnd) {
            index++;
            stepEnd += steps.get(index).getDistance();
        }
        WalkStep step = steps.get(index);
        boolean last = index == steps.size() - 1;
        int left = (int) Math.round(path.getDistance() - walked);
        NaviInfo info = new NaviInfo((int) Math.round(left / WalkPlanner.WALK_SPEED), left, (int) Math.round(stepEnd - walked),
                step.getRoad(), last ? "终点" : steps.get(index + 1).getRoad(), iconType(step, last));
        for (AMapNaviListener listener : new ArrayList<>(listeners)) {
            if (index != stepShown) {
                listener.onGetNavigationText(step.getInstruction());
            }
            listener.onNaviInfoUpdate(info);
        }
        stepShown = index;
    }

    private static int iconType(WalkStep step, boolean last) {
        if (last) {
            return 15;
        }
        if ("左转".equals(step.getAction())) {
            return 2;
        }
        if ("右转".equals(step.getAction())) {
            return 3;
        }
        return 9;
    }
}
