/*
 * A mutable bean of plain fields with matching setters. Only some fields have getters, so values
 * such as shopID, postcode, website or indoorData are read back only through serialization or
 * JSON, not in code. Primitive fields take defaults when unset: distance is 0 and hasIndoorMap is
 * false.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;

import java.io.Serializable;
import java.util.List;

/**
 * A place as the app keeps it: filled from a search result by MapUtil.toPoiModel, stored as JSON
 * in the send, favourite and history tables, and handed between screens as the "poiData" extra.
 */
public class PoiInfo implements Serializable {
    private String poiId;
    /**
     * The place's own position; enterLocation and exitLocation are separate points and stay null
     * unless set.
     */
    private GeoLocation location;
    private String name;
    private String address;
    private String type;
    private String typeCode;
    private String tel;
    /**
     * A whole number, 0 both when unset and when actually zero.
     */
    private int distance;
    private String parkingType;
    private String shopID;
    private String postcode;
    private String website;
    private String email;
    private String province;
    private String pcode;
    private String city;
    private String cityCode;
    private String district;
    private String adcode;
    private String direction;
    private String businessArea;
    private GeoLocation enterLocation;
    private GeoLocation exitLocation;
    /**
     * Set independently of indoorData, so this class does not keep the flag and the data in step.
     */
    private boolean hasIndoorMap;
    private IndoorData indoorData;
    /**
     * Lists are stored by reference. Serialization needs the list implementation itself to be
     * serializable, as ArrayList is, or writing the place fails with NotSerializableException.
     */
    private List<SubPoiInfo> subPOIs;
    private List<PoiImage> images;
    /**
     * PoiRatingInfo must also be serializable for a place holding one to be written.
     */
    private PoiRatingInfo extensionInfo;

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public GeoLocation getLocation() {
        return location;
    }

    /**
     * Stores the reference, but GeoLocation has no setters, so places sharing one cannot change
     * each other's position.
     */
    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setParkingType(String parkingType) {
        this.parkingType = parkingType;
    }

    public void setShopID(String shopID) {
        this.shopID = shopID;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setBusinessArea(String businessArea) {
        this.businessArea = businessArea;
    }

    public void setEnterLocation(GeoLocation enterLocation) {
        this.enterLocation = enterLocation;
    }

    public void setExitLocation(GeoLocation exitLocation) {
        this.exitLocation = exitLocation;
    }

    public void setHasIndoorMap(boolean hasIndoorMap) {
        this.hasIndoorMap = hasIndoorMap;
    }

    public void setIndoorData(IndoorData indoorData) {
        this.indoorData = indoorData;
    }

    public void setSubPOIs(List<SubPoiInfo> subPOIs) {
        this.subPOIs = subPOIs;
    }

    /**
     * Returns the stored list itself, so changes made through it change this place.
     */
    public List<PoiImage> getImages() {
        return images;
    }

    public void setImages(List<PoiImage> images) {
        this.images = images;
    }

    public void setExtensionInfo(PoiRatingInfo extensionInfo) {
        this.extensionInfo = extensionInfo;
    }
}
