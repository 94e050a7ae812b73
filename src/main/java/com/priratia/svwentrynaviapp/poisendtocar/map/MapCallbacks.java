/*
 * Groups the listener interfaces through which map, location, POI search, reverse geocoding,
 * walking route and navigation events reach callers. MapLocation keeps a list of LocationListener
 * objects and calls each one with every fix it accepts. MapManager holds one reference per map
 * interaction listener and relays the matching AMap SDK events to it. The search, reverse
 * geocoding and walk route interfaces pass the SDK result object together with an int error code.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.route.WalkRouteResult;

public class MapCallbacks {

    // ==================== 位置相关回调 ====================
    public interface LocationListener {
        void onLocationChanged(AMapLocation location);
    }

    // ==================== 地图基础交互回调 ====================
    public interface CameraChangeListener {
        /**
         * MapManager calls this both while the camera is moving and when the move finishes, so an
         * implementation cannot tell the two apart.
         */
        void onCameraChange(CameraPosition position);
    }

    public interface MapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface PoiClickListener {
        void onPoiClick(Poi poi);
    }

    // ==================== 地图事件回调 ====================
    public interface MapLoadedListener {
        void onMapLoaded();
    }

    public interface MarkerClickListener {
        /**
         * Returns nothing, so the implementation cannot decide whether the click is consumed;
         * MapManager makes that choice itself after calling it.
         */
        void onMarkerClick(Marker marker);
    }

    public interface TouchListener {
        void onMapTouch(MotionEvent event);
    }

    public interface LongClickListener {
        void onMapLongClick(LatLng latLng);
    }


    // ==================== POI搜索相关回调 ====================
    public interface PoiSearchListener {
        /**
         * searchLatLng is passed alongside the result, so the receiver knows which coordinate the
         * search was made for.
         */
        void onPoiSearchResult(PoiResult result, int errorCode, LatLng searchLatLng);
        void onPoiItemSelected(PoiItem item, int errorCode);
    }

    // ==================== 逆地址解析相关回调 ====================
    public interface RegeocodeListener {
        void onRegeocodeResult(RegeocodeResult result, int errorCode);
    }

    // ==================== 步行路线相关回调 ====================
    public interface WalkRouteListener {
        void onWalkRouteResult(WalkRouteResult result, int errorCode);
    }

    // ==================== 导航状态相关回调 ====================
    public interface NaviListener {
        void onNaviStart();
        void onNaviStop();
        void onNaviInfoUpdate(NaviInfo naviInfo);
        void onNaviStateChanged(boolean isNavi);
    }

}
