/*
 * Configures an AMap instance for one of two screens and turns its SDK events into MapCallbacks
 * calls. The constructor starts MapLocation without prompting for permission and reads the stored
 * scale. It then runs either the navigation setup (more listeners, mode -4) or the default setup
 * (mode -1) to wire SDK listeners to the relay fields, and finally applies the UI settings. The
 * locationMode field records which my-location style is active. setLocationType,
 * switchLocationMode, resetTouchLocationType and moveToLocation change it; they check permission
 * and GPS state, and show a dialog pointing to location settings when GPS is off.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 地图模型
 */
public class MapManager {
    private String tag = "MapManager";

    /**
     * Fetched from the map in the constructor and passed to applyUiSettings.
     */
    private UiSettings uiSettings = null;
    /**
     * Created by both setup methods and then changed in place by every mode change, so later
     * methods depend on a setup having run.
     */
    private MyLocationStyle locationStyle = null;

    // 当前定位模式：-1 默认，-2、-3 为两种跟随模式，-4 导航地图初始状态
    private int locationMode;

    private PreferenceStore preferences = null;
    /**
     * Scale value read from PreferenceStore at construction.
     */
    private int preferenceValue = 0;
    private Context context = null;
    private Activity activity = null;
    /**
     * Returned from onMarkerClick. It stays true in this class, so every marker click tells the
     * SDK the event is handled and its default marker handling is skipped.
     */
    private boolean markerClickConsumed = true;
    /**
     * Kept so showGpsDialog can close the previous prompt before opening a new one.
     */
    private ConfirmDialog gpsDialog = null;

    /**
     * Relay targets set through the setters. The loaded, touch, camera, POI and long-click relays
     * call them without a null check, so each must be set before its event can fire.
     */
    private MapCallbacks.MapLoadedListener mapLoadedCallback;

    private MapCallbacks.TouchListener touchCallback;
    private MapCallbacks.MarkerClickListener markerClickCallback;
    private MapCallbacks.CameraChangeListener cameraChangeCallback;
    private MapCallbacks.MapClickListener mapClickCallback;
    private MapCallbacks.PoiClickListener poiClickCallback;
    private MapCallbacks.LongClickListener longClickCallback;

    /**
     * 地图加载完毕回调
     */
    private AMap.OnMapLoadedListener mapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            Logger.logError(tag, "onMapLoaded ");
            mapLoadedCallback.onMapLoaded();
        }
    };

    /**
     * 手势touch监听
     */
    private AMap.OnMapTouchListener touchListener = new AMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            touchCallback.onMapTouch(motionEvent);
        }
    };

    /**
     * marker点击监听
     */
    private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            // A marker counts as the my-location marker only when its position equals the cached
            // fix. With no fix, getLatLng returns null, equals(null) is false, and the click goes
            // to markerClickCallback.
            LatLng latLng = MapLocation.getInstance(context).getLatLng(false);

            // 点击的是当前位置marker
            if (marker.getPosition().equals(latLng)) {
                // 有定位权限但没有开启GPS时，弹框提示开启GPS
                if (CommonUtils2.hasAllPermissions(activity, MapConstants.LOCATION_PERMISSIONS) && !CommonUtils2.isGpsEnabled(context)) {
                    showGpsDialog(context);
                }
            } else {
                if (markerClickCallback != null) {
                    markerClickCallback.onMarkerClick(marker);
                }
            }

            // 返回是否拦截默认的点击处理
            return markerClickConsumed;
        }
    };

    /**
     * 视角变化监听
     */
    private AMap.OnCameraChangeListener cameraListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            cameraChangeCallback.onCameraChange(position);
        }

        @Override
        public void onCameraChangeFinish(CameraPosition position) {
            // The finished position goes to the same callback as the intermediate ones.
            cameraChangeCallback.onCameraChange(position);
        }
    };

    /**
     * poi监听
     */
    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            // Registered only by setupNavigationMap, so poiClickCallback must be set for
            // navigation maps.
            poiClickCallback.onPoiClick(poi);
        }
    };

    /**
     * 长按点监听
     */
    private AMap.OnMapLongClickListener longClickListener = new AMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            // Registered only by setupNavigationMap; like the POI relay, it has no null check.
            longClickCallback.onMapLongClick(latLng);
        }
    };

    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Unlike most relays, this one tolerates an unset callback.
            if (mapClickCallback != null) {
                mapClickCallback.onMapClick(latLng);
            }
        }
    };

    /**
     * MapManager构造函数
     *
     * @param aMap              aMap类
     * @param isMapNaviContext  当前context是否为导航context
     */
    public MapManager(AMap aMap, boolean isMapNaviContext, Context conf, Activity activity) {
        context = conf;
        // Permission checks use activity; GPS checks, MapLocation lookups and the dialog use
        // context.
        this.activity = activity;

        // Passing false starts updates only if permission is already granted; this constructor
        // never shows a permission request.
        MapLocation.getInstance(activity).startLocation(activity, false);

        preferences = new PreferenceStore(context);
        preferenceValue = preferences.getScale();

        if (uiSettings == null) {
            uiSettings = aMap.getUiSettings();
        }

        // The navigation setup registers three more listeners and starts in mode -4; the default
        // setup starts in mode -1.
        if (isMapNaviContext) {
            setupNavigationMap(aMap);
        } else {
            setupDefaultMap(aMap);
        }

        // Runs after either setup, so both map types get the same gestures and hidden controls.
        applyUiSettings(uiSettings);
    }

    /**
     * 设置默认参与定位的地图
     *
     * @param aMap aMap
     */
    private void setupDefaultMap(AMap aMap) {
        // -1 matches the ROTATE_NO_CENTER style applied at the end of this method.
        locationMode = -1;

        aMap.setMaxZoomLevel(19f);
        aMap.showBuildings(true);
        aMap.showIndoorMap(true);
        // Enables the SDK's own location dot, which is drawn with locationStyle below.
        aMap.setMyLocationEnabled(true);

        aMap.setOnMapLoadedListener(mapLoadedListener);  // 地图加载成功
        aMap.setOnMapTouchListener(touchListener);  // 手势touch监听
        aMap.setOnMarkerClickListener(markerClickListener);  // marker点击监听
        aMap.setOnCameraChangeListener(cameraListener);  // 视角变化监听

        aMap.runOnDrawFrame();

        locationStyle = new MyLocationStyle();
        // This type is replaced by the next call before the style is applied, so the map starts in
        // LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER.
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        //连续定位、蓝点不会移动到地图中心点，定位点依照设备方向旋转，并且蓝点会跟随设备移动。
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);

        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
        aMap.setMyLocationStyle(locationStyle);
    }

    /**
     * 设置允许进入导航的地图
     */
    private void setupNavigationMap(AMap map) {
        // -4 is handled by none of switchLocationMode's branches, so with permission granted it
        // stays -4 there until another method sets a different mode.
        locationMode = -4;
        map.setMaxZoomLevel(19f);
        map.showBuildings(true);
        map.showIndoorMap(true);
        map.setMyLocationEnabled(true);

        map.setOnMapLoadedListener(mapLoadedListener);  // 地图加载成功
        map.setOnMapTouchListener(touchListener);  // 手势touch监听
        map.setOnMarkerClickListener(markerClickListener);  // marker点击监听
        map.setOnCameraChangeListener(cameraListener);  // 视角变化监听
        // POI clicks, long clicks and plain clicks are wired only on the navigation map.
        map.setOnPOIClickListener(poiClickListener);  // poi监听
        map.setOnMapLongClickListener(longClickListener);  // 长按点监听
        map.setOnMapClickListener(mapClickListener);  // 点击监听

        map.runOnDrawFrame();

        locationStyle = new MyLocationStyle();

        // 只定位一次
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);

        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
        map.setMyLocationStyle(locationStyle);


    }

    /**
     * 对地图进行控制设置
     *
     * @param settings UiSettings
     */
    private void applyUiSettings(UiSettings settings) {
        // Hides the map's built-in controls but enables every gesture.
        settings.setScaleControlsEnabled(false);  // 不显示比例尺刻度
        settings.setZoomControlsEnabled(false);  // 不显示缩放按钮
        settings.setMyLocationButtonEnabled(false);  // 不显示定位按钮
        // 启用所有手势操作
        settings.setAllGesturesEnabled(true);
        settings.setRotateGesturesEnabled(true);  //是否允许旋转地图
        settings.setScrollGesturesEnabled(true);  //是否允许拖动地图
        settings.setTiltGesturesEnabled(true);  //是否允许倾斜地图
        settings.setZoomGesturesEnabled(true);  //是否允许缩放地图
        settings.setCompassEnabled(false);  // 不显示指南针
        // 按照地图中心点缩放
        settings.setGestureScaleByMapCenter(true);

        // 是否显示室内地图控制
        settings.setIndoorSwitchEnabled(false);
    }

    /**
     * Each setter replaces the single stored callback; there is no list, so a second caller
     * overrides the first.
     */
    public void setMapLoadedCallback(MapCallbacks.MapLoadedListener callback) {
        this.mapLoadedCallback = callback;
    }

    public void setTouchCallback(MapCallbacks.TouchListener callback) {
        this.touchCallback = callback;
    }

    public void setMarkerClickCallback(MapCallbacks.MarkerClickListener callback) {
        this.markerClickCallback = callback;
    }

    public void setCameraChangeCallback(MapCallbacks.CameraChangeListener callback) {
        this.cameraChangeCallback = callback;
    }

    public void setMapClickCallback(MapCallbacks.MapClickListener callback) {
        this.mapClickCallback = callback;
    }

    public void setPoiClickCallback(MapCallbacks.PoiClickListener callback) {
        this.poiClickCallback = callback;
    }

    public void setLongClickCallback(MapCallbacks.LongClickListener callback) {
        this.longClickCallback = callback;
    }


    /**
     * 设置定位的类型为定位模式，可以由定位、跟随或地图根据面向方向旋转几种
     */
    public boolean setLocationType(AMap aMap, int locationType, Context context) {

        // Returns true only when permission is granted, GPS is on and MapLocation has a fix.
        // Without permission or GPS, mode drops to -1 but the style on the map is left unchanged.
        // With no fix, both mode and style stay as they were and false is returned.
        boolean result = false;

        // 如果暂无位置权限
        if (!CommonUtils2.hasAllPermissions(activity, MapConstants.LOCATION_PERMISSIONS)) {
            Logger.logError(tag, "setLocationType GPS无权限");
            this.locationMode = -1;
        } else {
            //检查是否打开GPS
            if (!CommonUtils2.isGpsEnabled(context)) {
                showGpsDialog(context);
                Logger.logError(tag, "setLocationType GPS不可用");
                this.locationMode = -1;
            } else {
                final LatLng latLng = MapLocation.getInstance(context).getLatLng(false);
                if (latLng != null) {
                    // Example: locationType -3 gives LOCATION_TYPE_MAP_ROTATE plus a zoom to 18
                    // after 80 ms. -2 gives LOCATION_TYPE_LOCATION_ROTATE plus a move to the fix
                    // at zoom 16. Any other value, including -1 and -4, gives
                    // LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER and mode -1.
                    switch (locationType) {
                        case -3:
                            // 地图依照设备方向旋转，并延时放大地图
                            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_MAP_ROTATE);
                            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                            aMap.setMyLocationStyle(locationStyle);

                            // Each call creates a new Timer, whose own background thread runs the
                            // zoom 80 ms after the style was applied.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    aMap.animateCamera(CameraUpdateFactory.zoomTo(18f));
                                }
                            }, 80);
                            this.locationMode = -3;

                            break;
                        case -2:
                            // The style is applied twice in a row; the second call, with
                            // LOCATION_TYPE_LOCATION_ROTATE, is the one that stays in effect.
                            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
                            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                            aMap.setMyLocationStyle(locationStyle);
                            // 连续定位、且将视角移动到地图中心点，定位点依照设备方向旋转，并且蓝点会跟随设备移动
                            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE);
                            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                            aMap.setMyLocationStyle(locationStyle);

                            // 延时移动到当前位置
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // latLng is the fix read before the switch, so the camera goes
                                    // there even if a newer fix arrives during the 80 ms delay.
                                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                }
                            }, 80);
                            this.locationMode = -2;

                            break;

                        default:

                            // 连续定位、蓝点不会移动到地图中心点，定位点依照设备方向旋转，并且蓝点会跟随设备移动
                            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                            aMap.setMyLocationStyle(locationStyle);

                            this.locationMode = -1;
                            break;
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 重置定位模式
     */
    public void resetTouchLocationType(AMap aMap) {

        // The style change happens only when the map is in one of the two following types
        // (LOCATION_ROTATE or MAP_ROTATE); otherwise only the mode field is reset to -1.
        Logger.logError(tag, "setTouchLocationType " + aMap.getMyLocationStyle().getMyLocationType());

        if (aMap.getMyLocationStyle().getMyLocationType() == MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE ||
                aMap.getMyLocationStyle().getMyLocationType() == MyLocationStyle.LOCATION_TYPE_MAP_ROTATE) {

            if (locationMode == -2) {
                locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                aMap.setMyLocationStyle(locationStyle);
            } else if (locationMode == -3) {
                // Zoom is read before the style change and applied again afterward, so leaving
                // mode -3 keeps the zoom the user had, for example 18 after setLocationType(-3).
                float zoom = aMap.getCameraPosition().zoom;
                // 切换模式后保持当前缩放级别
                locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                aMap.setMyLocationStyle(locationStyle);
                aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            } else {
                locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
                aMap.setMyLocationStyle(locationStyle);
            }

        }

        // Runs in every case, even when the style was left unchanged above.
        this.locationMode = -1;
    }

    /**
     * 定位模式切换方法
     */
    public int switchLocationMode(Activity activity) {
        // 检查相应的权限
        if (CommonUtils2.requestPermissionsIfNeeded(activity, MapConstants.LOCATION_PERMISSIONS, 100)) {
            // Changes only the field; the map style is left unchanged here. Starting from -1,
            // three calls return -2, -3, -2. Without permission, the request may be shown and -1
            // is returned.
            if (locationMode == -1) {
                locationMode = -2;
            } else if (locationMode == -2) {
                locationMode = -3;
            } else if (locationMode == -3) {
                locationMode = -2;
            }
        } else {
            locationMode = -1;
        }
        return locationMode;
    }

    public int getLocationMode() {
        return locationMode;
    }

    /**
     * 定位到当前位置
     */
    public boolean moveToLocation(AMap aMap, int minZoomLevel) {

        boolean result = false;
        // The camera moves only for a fix with error code 0 and a locationType other than 0. Zoom
        // is the larger of minZoomLevel and 16: 12 gives 16, 18 gives 18. Mode becomes -2 while
        // the style is set to LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER.
        AMapLocation location = MapLocation.getInstance(context).getAMapLocation();

        // 移动到已有的定位位置
        if (location != null && location.getLocationType() != 0 && location.getErrorCode() == 0) {
            if (minZoomLevel <= 16) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), minZoomLevel));
            }

            this.locationMode = -2;
            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
            aMap.setMyLocationStyle(locationStyle);
        }

        // 检查并请求定位权限
        if (CommonUtils2.requestPermissionsIfNeeded(activity, MapConstants.LOCATION_PERMISSIONS, 100)) {

            //检查是否打开GPS
            if (!CommonUtils2.isGpsEnabled(context)) {
                showGpsDialog(context);
                Logger.logError(tag, "setLocation GPS不可用");
                this.locationMode = -1;
            } else {
                result = true;
            }
        } else {
            this.locationMode = -1;
            Logger.logError(tag, "setLocation GPS无权限");
        }
        return result;
    }

    /**
     * 弹框提示开启GPS
     */
    private void showGpsDialog(Context context) {
        // Closes the dialog from an earlier call before creating the new one, so repeated prompts
        // do not stack.
        CommonUtils2.dismissDialog(gpsDialog);
        ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // 转到手机设置页面，让用户手动开启定位
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings; GPS state is checked again only on the next
                // call into this class.
                context.startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        };
        // The dialog uses the CommonDialog style, and its message and button labels are resources
        // read through getString2.
        gpsDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Text), CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Cancel), CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_OK), listener);
        gpsDialog.show();
    }
}
