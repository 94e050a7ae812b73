/*
 * A child place belonging to a PoiInfo, with its own id, names, type description, position,
 * distance and address. It has setters only, so its values are read back only through
 * serialization.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;

import java.io.Serializable;

public class SubPoiInfo implements Serializable {
    private String poiId;
    private String subName;
    private String subTypeDes;
    private GeoLocation location;
    /**
     * 0 when unset.
     */
    private int distance;
    private String address;
    private String name;

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setSubTypeDes(String subTypeDes) {
        this.subTypeDes = subTypeDes;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
