// Stand-in for AMap's com.amap.api.maps.model.NavigateArrowOptions (AMap 3D map SDK).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class NavigateArrowOptions {
    final List<LatLng> points = new ArrayList<>();
    int topColor;
    float width;

    public NavigateArrowOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public NavigateArrowOptions topColor(int color) {
        this.topColor = color;
        return this;
    }

    public NavigateArrowOptions width(float width) {
        this.width = width;
        return this;
    }
}
