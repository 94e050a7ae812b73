// Stand-in for AMap's com.amap.api.maps.AMapUtils (AMap 3D map SDK).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PlaceStore;

public final class AMapUtils {
    private AMapUtils() {
    }

    /**
     * Straight-line distance in metres.
     */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) PlaceStore.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
