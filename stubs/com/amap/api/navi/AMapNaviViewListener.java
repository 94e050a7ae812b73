// Stand-in for AMap's com.amap.api.navi.AMapNaviViewListener (AMap navigation SDK): the lock
// (follow) state of the navigation view.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onLockMap(boolean isLock);
}
