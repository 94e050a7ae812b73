/*
 * Holds a floor number, floor name and POI id for a place's indoor details; with setters only, its
 * values are read back only through serialization.
 */
package com.priratia.svwentrynaviapp.model;

import java.io.Serializable;

public class IndoorData implements Serializable {
    private int floor;
    private String floorName;
    private String poiId;

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }
}
