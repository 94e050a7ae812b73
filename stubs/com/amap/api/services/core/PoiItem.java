// Stand-in for AMap's com.amap.api.services.core.PoiItem (AMap search SDK): one place of the
// places data file (see PlaceStore), as a search answers it.
package com.amap.api.services.core;

import com.amap.api.services.poisearch.IndoorData;
import com.amap.api.services.poisearch.Photo;
import com.amap.api.services.poisearch.PoiItemExtension;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.List;

public class PoiItem {
    private final PlaceStore.Place place;
    private final String title;
    private final int distance;

    PoiItem(PlaceStore.Place place, String title, int distance) {
        this.place = place;
        this.title = title;
        this.distance = distance;
    }

    public String getPoiId() {
        return place.id;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.latitude, place.longitude);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return place.address;
    }

    public String getTypeDes() {
        return place.typeDes;
    }

    public String getTypeCode() {
        return place.typeCode;
    }

    public String getTel() {
        return place.tel;
    }

    /**
     * Metres from the point the search was made around, or -1 when it had none.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * This getter and the shop id, postcode, website, email and direction getters always give ""
     * in this stub; AMap's PoiItem fills them from the server answer when the server has them.
     */
    public String getParkingType() {
        return "";
    }

    public String getShopID() {
        return "";
    }

    public String getPostcode() {
        return "";
    }

    public String getWebsite() {
        return "";
    }

    public String getEmail() {
        return "";
    }

    public String getProvinceName() {
        return place.province;
    }

    public String getProvinceCode() {
        // This stub builds the province code from the first two digits of the ad code, so "330106"
        // gives "330000" and a shorter code gives ""; AMap's PoiItem takes it from the server
        // answer.
        return place.adCode.length() >= 2 ? place.adCode.substring(0, 2) + "0000" : "";
    }

    public String getCityName() {
        return place.city;
    }

    public String getCityCode() {
        return place.cityCode;
    }

    public String getAdName() {
        return place.district;
    }

    public String getAdCode() {
        return place.adCode;
    }

    public String getDirection() {
        return "";
    }

    public String getBusinessArea() {
        return place.road;
    }

    public LatLonPoint getEnter() {
        return null;
    }

    public LatLonPoint getExit() {
        return null;
    }

    public boolean isIndoorMap() {
        return false;
    }

    public IndoorData getIndoorData() {
        return null;
    }

    public List<SubPoiItem> getSubPois() {
        return null;
    }

    public List<Photo> getPhotos() {
        return null;
    }

    public PoiItemExtension getPoiExtension() {
        return null;
    }
}
