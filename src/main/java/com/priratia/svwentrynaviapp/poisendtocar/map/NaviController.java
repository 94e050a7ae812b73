/*
 * The constructor registers both listeners before asking for the walking route, so the success
 * callback finds its listener in place and starts GPS navigation. Events reach the screen through
 * callback, which stays null until setCallback, so events raised before that are dropped. Voice,
 * pause and resume act on the shared TtsController, and release undoes the registration and stops
 * navigation and speech.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.content.Context;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.NaviType;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.guidance.TtsController;

/**
 * 步行导航控制 - Calculates the walking route between the two points, starts navigation on it and
 * speaks its guidance through TtsController. Arrival is reported as onNaviStart, a failed route as
 * onNaviStop, and the view's follow state as onNaviStateChanged.
 */
public class NaviController {
    private String tag = "NaviController";
    private AMapNavi aMapNavi;
    private AMapNaviView naviView;
    private TtsController ttsController;
    /**
     * Null until setCallback; every use checks it first.
     */
    private MapCallbacks.NaviListener callback;

    private AMapNaviListener naviListener = new AMapNaviListener() {
        @Override
        public void onCalculateRouteSuccess(int[] routeIds) {
            Logger.logError(tag, "onCalculateRouteSuccess");
            // Navigation starts only after a route is calculated; NaviType.GPS navigates on the
            // device's real position.
            aMapNavi.startNavi(NaviType.GPS);
        }

        @Override
        public void onCalculateRouteFailure(int errorInfo) {
            Logger.logError(tag, "onCalculateRouteFailure " + MapUtil.getRouteFailureMessage(errorInfo));
            if (callback != null) {
                callback.onNaviStop();
            }
        }

        @Override
        public void onNaviInfoUpdate(NaviInfo naviInfo) {
            if (callback != null) {
                callback.onNaviInfoUpdate(naviInfo);
            }
        }

        @Override
        public void onGetNavigationText(String text) {
            ttsController.speak(text);
        }

        @Override
        public void onArriveDestination() {
            Logger.logError(tag, "onArriveDestination");
            if (callback != null) {
                callback.onNaviStart();
            }
        }
    };

    private AMapNaviViewListener viewListener = new AMapNaviViewListener() {
        @Override
        public void onLockMap(boolean isLock) {
            if (callback != null) {
                callback.onNaviStateChanged(isLock);
            }
        }
    };

    public NaviController(Context context, AMapNaviView naviView, NaviLatLng startPoint, NaviLatLng endPoint) {
        this.naviView = naviView;
        ttsController = TtsController.getInstance(context);
        ttsController.init2();
        naviView.setAMapNaviViewListener(viewListener);
        // The application context keeps the shared navigator from holding on to the screen's
        // context.
        aMapNavi = AMapNavi.getInstance(context.getApplicationContext());
        aMapNavi.addAMapNaviListener(naviListener);
        aMapNavi.calculateWalkRoute(startPoint, endPoint);
    }

    public void setCallback(MapCallbacks.NaviListener callback) {
        this.callback = callback;
    }

    /**
     * 0 is car-up and 1 north-up.
     */
    public int getLocationMode() {
        return naviView.getNaviMode();
    }

    /**
     * -1 locks the view back onto the walker; 0 and 1 set the view mode.
     */
    public void setLocationMode(int mode) {
        if (mode == -1) {
            naviView.recoverLockMode();
        } else {
            naviView.setNaviMode(mode);
        }
    }

    public boolean isVoicePlaying() {
        // Reports whether voice is enabled, not whether something is being spoken at this moment.
        return ttsController.isEnabled();
    }

    public void startVoice() {
        ttsController.enable();
    }

    public void stopVoice() {
        ttsController.disable();
        ttsController.stop();
    }

    public void pause() {
        naviView.onPause();
        ttsController.pause();
    }

    public void resume() {
        ttsController.resume();
    }

    public void release() {
        // The listener is removed first, so events raised while navigation stops and the navigator
        // is destroyed no longer reach this controller or its callback.
        aMapNavi.removeAMapNaviListener(naviListener);
        aMapNavi.stopNavi();
        aMapNavi.destroy();
        ttsController.stop();
    }
}
