/*
 * Immutable, serializable record of a named location with its latitude, longitude and a time
 * value. Every field is set once in the constructor, logged there, and only read afterwards
 * through the getters.
 */
package com.priratia.svwentrynaviapp.fromhu;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.Serializable;

public class AutoInformation implements Serializable {
    private String autoName;
    private String autoLocation;
    private double autoLatitude;
    private double autoLongitude;
    private long autoTime;

    public AutoInformation(String autoName, String autoLocation, double autoLatitude, double autoLongitude, long autoTime) {
        this.autoName = autoName;
        this.autoLocation = autoLocation;
        this.autoLatitude = autoLatitude;
        this.autoLongitude = autoLongitude;
        this.autoTime = autoTime;
        // Writes all five fields to the log on each construction as one space-separated line, even
        // when the strings are null.
        Logger.logError("AutoInformation", autoName+" "+autoLocation+" "+ autoLatitude+" "+
                autoLongitude+" "+autoTime);
    }

    public String getAutoName(){
        return autoName;
    }

    public String getAutoLocation(){
        return autoLocation;
    }

    public double getAutoLongitude(){
        return autoLongitude;
    }

    public double getAutoLatitude(){
        return autoLatitude;
    }

    public long getAutoTime(){
        return autoTime;
    }

}
