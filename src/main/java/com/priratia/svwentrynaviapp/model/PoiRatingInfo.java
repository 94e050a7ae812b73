/*
 * Holds a rating string and an opening-time string, and joins them for display in toString.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.io.Serializable;

public class PoiRatingInfo implements Serializable {
    private String mRating;
    private String openTime;

    public String getmRating() {
        return mRating;
    }

    public void setmRating(String mRating) {
        this.mRating = mRating;
    }

    public String getOpentime() {
        return openTime;
    }

    public void setOpentime(String openTime) {
        this.openTime = openTime;
    }

    /**
     * If CommonUtils2.isNullOrEmpty rejects neither value, both are joined with a space, e.g.
     * "4.5" and "9:00-22:00" give "4.5 9:00-22:00". Otherwise only the accepted value is returned,
     * or null if neither is accepted.
     */
    @Override
    public String toString() {
        if (!CommonUtils2.isNullOrEmpty(mRating) && !CommonUtils2.isNullOrEmpty(openTime)) {
            return mRating + " "
                    + openTime;
        } else {
            if (!CommonUtils2.isNullOrEmpty(mRating)) {
                return mRating;
            } else if (!CommonUtils2.isNullOrEmpty(openTime)) {
                return openTime;
            } else {
                return null;
            }
        }


    }

}
