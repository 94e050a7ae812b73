// Stand-in for AMap's com.amap.api.services.geocoder.RegeocodeRoad (AMap search SDK).
package com.amap.api.services.geocoder;

/**
 * AMap's road also carries an id and direction.
 */
public class RegeocodeRoad {
    private final String name;
    private final float distance;

    RegeocodeRoad(String name, float distance) {
        this.name = name;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public float getDistance() {
        return distance;
    }
}
