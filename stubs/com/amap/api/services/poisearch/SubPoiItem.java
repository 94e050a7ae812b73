// Stand-in for AMap's com.amap.api.services.poisearch.SubPoiItem (AMap search SDK). The places data
// file has no sub-places, so the search stand-in never returns one.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;

public class SubPoiItem {
    private String poiId;
    private String subName;
    private String subTypeDes;
    private LatLonPoint latLonPoint;
    private int distance;
    private String snippet;
    private String title;

    public String getPoiId() {
        return poiId;
    }

    public String getSubName() {
        return subName;
    }

    public String getSubTypeDes() {
        return subTypeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public int getDistance() {
        return distance;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }
}
