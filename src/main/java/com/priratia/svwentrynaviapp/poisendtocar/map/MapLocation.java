/*
 * Keeps one process-wide AMap location client, configured for continuous high-accuracy updates,
 * and caches the newest fix. Callers get the shared object from getInstance, start updates with
 * startLocation once permissions allow, and register LocationListener objects. Each successful fix
 * is stored, and its adCode and province are written to preferences. If a fix fails, the client's
 * last known fix is used instead, but only when that one succeeded. Every listener is then called
 * in registration order. The getters read the cached fix and fall back to the client's last known
 * fix or to the stored area. stopLocation ends updates and clears the singleton.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于高德地图定位功能 - 管理单例
 */
public class MapLocation {
    private String tag = "MapLocation";
    /**
     * Created lazily by getInstance; stopLocation sets it back to null, so the next getInstance
     * builds a new client with an empty listener list.
     */
    private static MapLocation instance = null;

    // 高德地图定位参数
    private AMapLocationClientOption clientOption = null;
    private AMapLocationClient locationClient = null;
    // 定位详细信息
    private AMapLocation location = null;
    // 坐标
    private LatLng lastLatLng;

    /**
     * Holds the application context when there is one, so the long-lived singleton keeps no
     * reference to a passed Activity.
     */
    private Context context = null;
    // 定位请求状态
    private boolean started = false;

    /**
     * Created on the first addListener call; order of registration is the order of notification.
     */
    private List<MapCallbacks.LocationListener> listeners = null;

    /**
     * 获取单例
     */
    public static MapLocation getInstance(Context conf) {
        // Only the first caller's context is used; later calls ignore conf and return the existing
        // object until stopLocation clears it.
        if (instance == null) {
            instance = new MapLocation(conf);
        }
        return instance;
    }


    /**
     * 构造方法设置监听服务
     */
    public MapLocation(Context conf) {
        context = conf.getApplicationContext() != null ? conf.getApplicationContext() : conf;
        // Builds the client and attaches locationListener before any startLocation call, so the
        // first fix already reaches saveLocation.
        initClient();
    }

    /**
     * 开启自动定位
     */
    public void startLocation(Activity activity, boolean request) {
        // started stops the client from being started twice. It stays false when permission is
        // missing, so a later call can try again. With request true, the permissions may be
        // requested (request code 100) and the client starts only if requestPermissionsIfNeeded
        // returns true. With request false, permissions are only checked.
        if (locationClient != null) {
            if (!started) {
                if (request) {
                    // 检查并请求定位权限
                    if (CommonUtils2.requestPermissionsIfNeeded(activity, MapConstants.LOCATION_PERMISSIONS, 100)) {
                        locationClient.startLocation();
                        started = true;
                    }
                } else {
                    Logger.logError(tag, "startLocation1");
                    // 仅检查定位权限，不发起请求
                    if (CommonUtils2.hasAllPermissions(activity, MapConstants.LOCATION_PERMISSIONS)) {
                        locationClient.startLocation();
                        started = true;
                        Logger.logError(tag, "startLocation2");
                    }
                }
            }
            Logger.logError(tag, "startLocation3");
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        started = false;
        if (locationClient != null) {
            // The internal listener is unregistered before the client stops, so no fix reaches
            // saveLocation after this point.
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stopLocation();
        }
        instance = null;
    }

    /**
     * 添加定位监听
     */
    public void addListener(MapCallbacks.LocationListener conf) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are rejected by equals, so each listener gets exactly one call per fix.
        if (!listeners.contains(conf)) {
            listeners.add(conf);
        }
    }

    /**
     * 移除定位监听
     */
    public void removeListener(MapCallbacks.LocationListener conf) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        // remove(Object) drops only the first equal entry; since addListener rejects duplicates,
        // that is the only one.
        if (listeners.contains(conf)) {
            listeners.remove(conf);
        }
    }

    /**
     * 转换为地图定位并保存
     */
    public void convertLocation(Location aLocation) {
        // Replaces the cached fix without notifying listeners or writing preferences. aLocation
        // must carry extras: getExtras returns null when there are none, and the reads below would
        // then throw NullPointerException. A missing key gives null for strings and 0 for numbers.
        location = new AMapLocation(aLocation);
        Bundle extra = aLocation.getExtras();
        location.setExtras(extra);
        location.setLatitude(aLocation.getLatitude());
        location.setLongitude(aLocation.getLongitude());
        location.setTime(aLocation.getTime());
        location.setProvider(aLocation.getProvider());

        location.setAdCode(extra.getString("AdCode"));
        location.setAddress(extra.getString("Address"));
        location.setAoiName(extra.getString("AoiName"));
        location.setBuildingId(extra.getString("BuildingId"));
        location.setCity(extra.getString("City"));
        location.setCityCode(extra.getString("citycode"));
        location.setCountry(extra.getString("Country"));
        // The same "desc" extra fills both the description and the location detail below.
        location.setDescription(extra.getString("desc"));
        location.setDistrict(extra.getString("District"));
        location.setErrorCode(extra.getInt("errorCode"));
        location.setErrorInfo(extra.getString("errorInfo"));
        location.setFloor(extra.getString("Floor"));
        location.setLocationDetail(extra.getString("desc"));
        location.setLocationType(extra.getInt("locationType"));
        location.setNumber(extra.getString("StreetNum"));
        location.setPoiName(extra.getString("PoiName"));
        location.setProvince(extra.getString("Province"));
        location.setStreet(extra.getString("Street"));

        // Accuracy, altitude, bearing and speed come from the extras, not from aLocation's
        // getters, so a Location that lacks these keys ends up with 0 for each.
        location.setAccuracy(extra.getFloat("Accuracy"));
        location.setAltitude(extra.getDouble("Altitude"));
        location.setBearing(extra.getFloat("Bearing"));
        location.setSpeed(extra.getFloat("Speed"));
    }

    /**
     * 返回定位器保存的最新位置信息
     */
    public AMapLocation getAMapLocation() {
        // The client's last known fix is used only when nothing is cached. It is then kept, so
        // later calls return it without asking the client again. The result can still be null.
        if (locationClient != null && location == null) {
            Logger.logError(tag, "getAMapLocation mAMapLocation is null!");
            location = locationClient.getLastKnownLocation();
        }
        return location;
    }

    /**
     * 返回定位器保存的最新的经纬度地址
     *
     * @param gps 是否只返回GPS定位结果
     */
    public LatLng getLatLng(boolean gps) {
        // Returns null when there is no cached fix, or when gps is true and the fix's locationType
        // is not LOCATION_TYPE_GPS. A successful call also overwrites lastLatLng.
        if (location != null) {

            Logger.logError(tag, "isGps " + gps + " getLatLng " + location.getLocationType());

            // 不强制GPS时直接返回最新坐标
            if (!gps) {
                lastLatLng = MapUtil.createLatLng(location.getLatitude(), location.getLongitude());
                Logger.logError(tag, " getLatLng " + lastLatLng.latitude + " " + lastLatLng.longitude);
                return lastLatLng;
            } else {
                // 只判断GPS
                if (location.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
                    lastLatLng = MapUtil.createLatLng(location.getLatitude(), location.getLongitude());
                    Logger.logError(tag, " getLatLng " + lastLatLng.latitude + " " + lastLatLng.longitude);
                    return lastLatLng;
                }
            }
        }
        return null;
    }

    /**
     * Only sets lastLatLng; the next successful getLatLng overwrites it with the cached fix.
     */
    public void setLatLng(LatLng latLng) {
        lastLatLng = latLng;
    }

    /**
     * 返回定位器保存的最新位置信息，如为空，返回本地保存的区域信息
     */
    public AMapLocation getLastLocation() {
        // With no cached fix, builds a placeholder AMapLocation holding only the adCode and
        // province that saveLocation stored. If either preference is null, it returns null
        // instead.
        if (location == null) {
            String adCode = PreferenceStore2.AreaPrefs.getAdCode(context);
            String province = PreferenceStore2.AreaPrefs.getProvince(context);
            if (adCode != null && province != null) {
                AMapLocation lastLoc = new AMapLocation("");
                lastLoc.setAdCode(adCode);
                lastLoc.setProvince(province);
                return lastLoc;
            }
        }
        return location;
    }

    /**
     * 使用默认参数实例化并设置定位监听
     */
    private void initClient() {
        clientOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 不优先返回GPS定位结果
        clientOption.setGpsFirst(false);

        // 设置是否杀死进程
        clientOption.setKillProcess(true);
        // Address lookup is on so fixes carry city, adCode and province, which getLocationCity and
        // saveLocation read.
        clientOption.setNeedAddress(true);
        // Continuous mode: updates keep arriving until stopLocation stops the client.
        clientOption.setOnceLocation(false);
        clientOption.setSensorEnable(true);
        clientOption.setWifiScan(true);
        clientOption.setLocationCacheEnable(true);

        // 初始化定位客户端
        locationClient = new AMapLocationClient(context);
        // 设置定位参数
        locationClient.setLocationOption(clientOption);
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 定位变动监听
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Error code 0 marks success. On a null or failed fix, the client's last known fix is
            // saved and sent instead if it succeeded, so listeners may receive an older position.
            // If neither succeeded, nothing changes.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                saveLocation(amapLocation);
                notifyListeners(amapLocation);
            } else if (locationClient.getLastKnownLocation() != null && locationClient.getLastKnownLocation().getErrorCode() == 0) {
                saveLocation(locationClient.getLastKnownLocation());
                notifyListeners(locationClient.getLastKnownLocation());
            }
        }
    };

    /**
     * Returns an empty string when there is no cached fix or its city is null or empty, so callers
     * need no null check.
     */
    public String getLocationCity() {
        String city = "";
        if (location != null && !CommonUtils2.isNullOrEmpty(location.getCity())) {
            city = location.getCity();
        }
        Logger.logError(tag, "getLocationCity " + city);
        return city;
    }

    /**
     * 触发监听
     */
    private void notifyListeners(AMapLocation amapLocation) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        // Listeners run one by one on the thread that delivered the SDK callback.
        for (int i = 0; i < listeners.size(); i++) {
            MapCallbacks.LocationListener listener = listeners.get(i);
            listener.onLocationChanged(amapLocation);
        }
    }

    /**
     * 保存定位结果
     */
    private void saveLocation(AMapLocation amapLocation) {
        // Persisting adCode and province lets getLastLocation rebuild an area after the in-memory
        // fix is gone, for example after stopLocation drops the instance.
        location = amapLocation;
        PreferenceStore2.AreaPrefs.setAdCode(context, amapLocation.getAdCode());
        PreferenceStore2.AreaPrefs.setProvince(context, amapLocation.getProvince());
    }

}
