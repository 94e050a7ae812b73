// Stand-in for AMap's com.amap.api.services.geocoder.RegeocodeQuery (AMap search SDK).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    private final float radius;
    /**
     * This stub never reads the coordinate type when it answers, so GPS points are not converted
     * as AMap's GeocodeSearch.GPS type would have them.
     */
    private final String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegeocodeQuery)) return false;
        RegeocodeQuery other = (RegeocodeQuery) o;
        return radius == other.radius && (point == null ? other.point == null : point.equals(other.point))
                && (latLonType == null ? other.latLonType == null : latLonType.equals(other.latLonType));
    }

    @Override
    public int hashCode() {
        return (point == null ? 0 : point.hashCode()) * 31 + Float.floatToIntBits(radius);
    }
}
