/*
 * Wraps one AMap RouteSearch for walking routes. The constructor registers routeListener once,
 * searchWalkRoute starts an asynchronous query, and the answer travels through routeListener to
 * whichever callback is set when it arrives. The callback can therefore be set or replaced after a
 * search starts, and with none set the answer is only logged. Overlapping searches are not matched
 * to their requests: each answer is forwarded in the order it arrives.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.priratia.svwentrynaviapp.log.Logger;

/**
 * 步行路线规划 - Runs one AMap walking route search and forwards the answer, which comes later on
 * the main thread, to the callback set by then.
 */
public class WalkRouteSearcher {
    private String tag = "WalkRouteSearcher";
    private RouteSearch routeSearch;
    private MapCallbacks.WalkRouteListener callback;

    private RouteSearch.OnRouteSearchListener routeListener = new RouteSearch.OnRouteSearchListener() {
        @Override
        public void onWalkRouteSearched(WalkRouteResult result, int code) {
            Logger.logError(tag, "onWalkRouteSearched " + code);
            if (callback != null) {
                callback.onWalkRouteResult(result, code);
            }
        }
    };

    public WalkRouteSearcher(Context context) {
        routeSearch = new RouteSearch(context);
        routeSearch.setRouteSearchListener(routeListener);
    }

    public void setCallback(MapCallbacks.WalkRouteListener callback) {
        this.callback = callback;
    }

    /**
     * Returns false, and searches nothing, when either end is missing.
     */
    public boolean searchWalkRoute(LatLng from, LatLng to) {
        if (from == null || to == null) {
            Logger.logError(tag, "searchWalkRoute 起点或终点为空");
            return false;
        }
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(MapUtil.toLatLonPoint(from), MapUtil.toLatLonPoint(to));
        // True only means the query was sent; whether a route was found shows later in the result
        // code.
        routeSearch.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(fromAndTo));
        return true;
    }
}
