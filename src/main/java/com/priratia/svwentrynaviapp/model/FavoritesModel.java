/*
 * Holds one saved favorite place: display and modified names, three ordering values, coordinates
 * kept as strings, a date, a status int, and the attached PoiInfo. The PoiInfo can be set directly
 * or as a Gson JSON string, and read back either way. This lets storage code keep it as text and
 * rebuild it later.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.Serializable;

public class FavoritesModel implements Serializable {
    private String name;
    private String modifyName;

    private String orderPinyin;

    private float orderInt;
    private String orderString;

    private String latitude;
    private String longitude;
    private long date;

    private PoiInfo poiModel;

    private int favoriteStatus;

    public String getOrderPinyin() {
        return orderPinyin;
    }

    public void setOrderPinyin(String orderPinyin) {
        this.orderPinyin = orderPinyin;
    }

    public float getOrderInt() {
        return orderInt;
    }

    public void setOrderInt(float orderInt) {
        this.orderInt = orderInt;
    }

    public String getOrderString() {
        return orderString;
    }

    public void setOrderString(String orderString) {
        this.orderString = orderString;
    }

    public int getFavoriteStatus() {
        return favoriteStatus;
    }

    public void setFavoriteStatus(int favoriteStatus) {
        this.favoriteStatus = favoriteStatus;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public PoiInfo getPoiModel() {
        return poiModel;
    }

    /**
     * Returns null if Gson throws; the error is only logged. When poiModel is null, Gson yields
     * the text "null" rather than a Java null.
     */
    public String getPoiModelString() {
        String poiModelContent = null;
        try {
            poiModelContent = new com.google.gson.Gson().toJson(poiModel);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("FavoritesModel", "getPoiModelString Exception:" + e.getMessage());
        }
        return poiModelContent;
    }

    public void setPoiModel(PoiInfo poiModel) {
        this.poiModel = poiModel;
    }

    /**
     * If parsing throws, the exception is logged and poiModel keeps its earlier value. Null or
     * empty input makes Gson return null, so poiModel becomes null. This pairs with
     * getPoiModelString for a round trip through text.
     */
    public void setPoiModel(String poiModel) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            this.poiModel = gson.fromJson(poiModel, PoiInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("FavoritesModel", "setPoiModel Exception:" + e.getMessage());
        }
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
