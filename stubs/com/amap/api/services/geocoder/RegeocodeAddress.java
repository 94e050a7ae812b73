// Stand-in for AMap's com.amap.api.services.geocoder.RegeocodeAddress (AMap search SDK).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * AMap's class also gives the township, street number and areas of interest. This stub has none of
 * them.
 */
public class RegeocodeAddress {
    private final List<PoiItem> pois;
    private final List<RegeocodeRoad> roads;
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String district;

    RegeocodeAddress(List<PoiItem> pois, List<RegeocodeRoad> roads, String formatAddress, String province, String city, String district) {
        this.pois = pois;
        this.roads = roads;
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
