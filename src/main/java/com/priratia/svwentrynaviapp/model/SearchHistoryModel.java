/*
 * Records one search history entry: a GeoLocation, a time, a name, the keywords, a search type and
 * the chosen PoiInfo. The PoiInfo can be set as an object or parsed from Gson JSON text, and read
 * back as text for storage.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;

import java.io.Serializable;

public class SearchHistoryModel implements Serializable {
    private GeoLocation location;
    private long time;
    private String name;
    private String keywords;

    private PoiInfo poiModel;

    private int searchType;

    public GeoLocation getLocation() {
        return location;
    }

    /**
     * Joins latitude and longitude with a comma and no space, e.g. 31.2 and 121.5 give
     * "31.2,121.5". location must be set first, since it is read without a null check.
     */
    public String getLocationString() {
        return location.getLatitude()+","+location.getLongitude();
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }


    public PoiInfo getPoiModel() {
        return poiModel;
    }

    /**
     * Returns null only if Gson throws, after logging; a null poiModel gives "null".
     */
    public String getPoiModelString() {
        String poiModelContent = null;
        try {
            poiModelContent = new com.google.gson.Gson().toJson(poiModel);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("SearchHistoryModel", "getPoiModelString Exception:" + e.getMessage());
        }
        return poiModelContent;
    }

    public void setPoiModel(PoiInfo poiModel) {
        this.poiModel = poiModel;
    }

    /**
     * A parse exception leaves the old poiModel in place. Null or empty text sets it to null.
     */
    public void setPoiModel(String poiModel) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            this.poiModel = gson.fromJson(poiModel, PoiInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("SearchHistoryModel", "setPoiModel Exception:" + e.getMessage());
        }
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }
}
