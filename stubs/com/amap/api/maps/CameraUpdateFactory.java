// Stand-in for AMap's com.amap.api.maps.CameraUpdateFactory (AMap 3D map SDK). Zoom levels follow
// 256-pixel Web Mercator tiles: at zoom z the world is 256 * 2^z pixels wide.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate changeLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return newLatLngBoundsRect(bounds, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBoundsRect(final LatLngBounds bounds, final int left, final int right, final int top, final int bottom) {
        return new CameraUpdate((c, w, h) -> {
            double spanX = Math.abs(Projection.x(bounds.northeast.longitude, 0) - Projection.x(bounds.southwest.longitude, 0));
            double spanY = Math.abs(Projection.y(bounds.southwest.latitude, 0) - Projection.y(bounds.northeast.latitude, 0));
            double room = Math.max(1, w - left - right);
            double roomY = Math.max(1, h - top - bottom);
            float zoom = c.zoom;
            if (spanX > 0 || spanY > 0) {
                zoom = (float) Math.floor(Math.min(spanX > 0 ? log2(room / spanX) : 30, spanY > 0 ? log2(roomY / spanY) : 30));
            }
            // The padding moves the middle of the bounds off the middle of the view.
            double cx = (Projection.x(bounds.southwest.longitude, zoom) + Projection.x(bounds.northeast.longitude, zoom)) / 2 - (left - right) / 2.0;
            double cy = (Projection.y(bounds.southwest.latitude, zoom) + Projection.y(bounds.northeast.latitude, zoom)) / 2 - (top - bottom) / 2.0;
            return new CameraPosition(Projection.latLng(cx, cy, zoom), zoom, c.tilt, c.bearing);
        });
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
