/*
 * Lists both location permissions so they can be requested together in one call.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.Manifest;

public class MapConstants {

    /**
     * 定位所需权限
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
