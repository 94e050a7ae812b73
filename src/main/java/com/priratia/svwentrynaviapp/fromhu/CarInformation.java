/*
 * Immutable, serializable record of a car position: a location name, a location text, latitude,
 * longitude and a time value. All are fixed by the constructor and exposed only through getters.
 */
package com.priratia.svwentrynaviapp.fromhu;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.Serializable;

public class CarInformation implements Serializable {

    private String carLocName;
    private String carLocation;
    private double carLatitude;
    private double carLongitude;
    /**
     * Kept exactly as passed in, with no unit or range check applied here.
     */
    private long carSandTime;

    public CarInformation(String carLocName, String carLocation, double carLatitude, double carLongitude, long carSandTime) {
        this.carLocName = carLocName;
        this.carLocation = carLocation;
        this.carLatitude = carLatitude;
        this.carLongitude = carLongitude;
        this.carSandTime = carSandTime;
        // Each construction writes all five fields to the log in one line.
        Logger.logError("CarInformation", carLocName+" "+carLocation+" "+ carLatitude+" "+
                carLongitude+" "+carSandTime);
    }

    public String getCarLocName(){
        return carLocName;
    }

    public String getCarLocation(){
        return carLocation;
    }

    public double getCarLatitude(){
        return carLatitude;
    }

    public double getCarLongitude(){
        return carLongitude;
    }

    public long getCarSandTime(){
        return carSandTime;
    }


}
