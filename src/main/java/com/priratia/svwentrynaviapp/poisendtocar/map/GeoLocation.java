/*
 * Both coordinates are fixed in the constructor and there are no setters, so an instance never
 * changes and can be shared between places.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import java.io.Serializable;

/**
 * A latitude/longitude pair that can travel in Intents and in the stored JSON of a place.
 */
public class GeoLocation implements Serializable {
    private double latitude;
    private double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
