// Stand-in for AMap's com.amap.api.navi.AMapNaviListener (AMap navigation SDK), with the events
// the AMapNavi stand-in reports.
package com.amap.api.navi;

import com.amap.api.navi.model.NaviInfo;

/**
 * Declares only a few of the SDK interface's callbacks.
 */
public interface AMapNaviListener {
    void onCalculateRouteSuccess(int[] routeIds);

    void onCalculateRouteFailure(int errorInfo);

    void onNaviInfoUpdate(NaviInfo naviInfo);

    void onGetNavigationText(String text);

    void onArriveDestination();
}
