// Stand-in for AMap's com.amap.api.services.poisearch.IndoorData (AMap search SDK). The places
// data file has no indoor maps, so the search stand-in never returns one.
package com.amap.api.services.poisearch;

public class IndoorData {
    private int floor;
    private String floorName;
    private String poiId;

    public int getFloor() {
        return floor;
    }

    public String getFloorName() {
        return floorName;
    }

    public String getPoiId() {
        return poiId;
    }
}
