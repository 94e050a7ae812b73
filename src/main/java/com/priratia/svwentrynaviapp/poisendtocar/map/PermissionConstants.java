/*
 * Holds the permission lists the app requests and two static values that screens hand each other.
 * The static fields keep only the latest write, start as null and last as long as the process
 * does.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.Manifest;

import com.amap.api.services.poisearch.PoiResult;

/**
 * 权限常量，以及在页面间传递的几个静态值
 */
public class PermissionConstants {

    /**
     * 启动时所需权限：定位和日志存储
     */
    public static final String[] STARTUP_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 地图更新所需权限
     */
    public static final String[] PHONE_STATE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * 定位所需权限
     */
    public static final String[] PERMISSIONS = MapConstants.LOCATION_PERMISSIONS;

    /**
     * Points to the same array object as PERMISSIONS, so an element changed through either name
     * shows in both.
     */
    public static final String[] locationPermissions = MapConstants.LOCATION_PERMISSIONS;

    /**
     * 通过链接打开时的品牌，svw或fvw
     */
    public static String carBrand;

    /**
     * 搜索结果，SearchActivity写入，CheckMapActivity读取
     */
    public static PoiResult searchResult;
}
