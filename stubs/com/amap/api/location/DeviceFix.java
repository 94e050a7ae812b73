// Part of the AMap SDK stand-in: it stands in for the phone's position fix (a device). The
// position is the system property "amap.location" ("lat,lng"; default 39.909187,116.397451, in
// Beijing); province, city, district and address are those of the nearest place of the places
// data file, as AMap's servers would add them.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.services.core.PlaceStore;

public final class DeviceFix {
    public static final String DEFAULT_LOCATION = "39.909187,116.397451";
    /**
     * A fix arrives this long after it is asked for.
     */
    public static final long FIX_DELAY_MS = 100;

    private DeviceFix() {
    }

    public static AMapLocation current() {
        String[] parts = System.getProperty("amap.location", DEFAULT_LOCATION).split(",");
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(10f);
        location.setErrorCode(0);
        location.setErrorInfo("success");
        location.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
        location.setCountry("中国");
        PlaceStore.Place place = PlaceStore.nearest(location.getLatitude(), location.getLongitude(), 50000);
        if (place != null) {
            location.setProvince(place.province);
            location.setCity(place.city);
            location.setCityCode(place.cityCode);
            location.setDistrict(place.district);
            location.setAdCode(place.adCode);
            location.setAddress(place.province + (place.city.equals(place.province) ? "" : place.city) + place.district + place.address);
            location.setStreet(place.road);
            location.setPoiName(place.name);
        }
        return location;
    }

    /**
     * The fix as the map's my-location layer reports it: a platform Location whose extras carry
     * the status and address under AMap's keys.
     */
    public static Location asMapLocation() {
        AMapLocation fix = current();
        Location location = new Location(fix.getProvider());
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setTime(fix.getTime());
        location.setAccuracy(fix.getAccuracy());
        Bundle extras = new Bundle();
        extras.putInt("errorCode", fix.getErrorCode());
        extras.putString("errorInfo", fix.getErrorInfo());
        extras.putInt("locationType", fix.getLocationType());
        extras.putString("AdCode", fix.getAdCode());
        extras.putString("Address", fix.getAddress());
        extras.putString("City", fix.getCity());
        extras.putString("citycode", fix.getCityCode());
        extras.putString("Country", fix.getCountry());
        extras.putString("District", fix.getDistrict());
        extras.putString("PoiName", fix.getPoiName());
        extras.putString("Province", fix.getProvince());
        extras.putString("Street", fix.getStreet());
        extras.putFloat("Accuracy", fix.getAccuracy());
        location.setExtras(extras);
        return location;
    }
}
