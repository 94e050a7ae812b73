// Stand-in for AMap's com.amap.api.services.geocoder.GeocodeSearch (AMap search SDK). A reverse
// geocode is answered from the places data file (PlaceStore): the places and their roads within
// the query radius, nearest first, and the area of the nearest place. Answers come later on the
// main looper, with code 1000.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceStore;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeocodeSearch {
    /**
     * How far the area (province, city, district) of the nearest place still counts.
     */
    private static final double AREA_METRES = 50000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    /**
     * The context goes unused in this stub. The AMap class uses it for its network queries.
     */
    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        // Every answer here comes from the places file and carries 1000, AMap's success code, so
        // no failure code ever reaches the listener. The AMap class asks AMap's servers instead
        // and can report an error code.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(query, regeocode(query)), 1000);
                }
            }
        });
    }

    private static RegeocodeAddress regeocode(RegeocodeQuery query) {
        final LatLonPoint point = query.getPoint();
        List<PlaceStore.Place> near = new ArrayList<>();
        for (PlaceStore.Place place : PlaceStore.places()) {
            if (distance(point, place) <= query.getRadius()) {
                near.add(place);
            }
        }
        Collections.sort(near, (a, b) -> Double.compare(distance(point, a), distance(point, b)));
        List<PoiItem> pois = new ArrayList<>();
        Map<String, Float> roads = new LinkedHashMap<>();
        for (PlaceStore.Place place : near) {
            float d = (float) distance(point, place);
            pois.add(place.toPoiItem(Math.round(d)));
            if (place.road.length() > 0 && !roads.containsKey(place.road)) {
                roads.put(place.road, d);
            }
        }
        List<RegeocodeRoad> roadList = new ArrayList<>();
        for (Map.Entry<String, Float> road : roads.entrySet()) {
            roadList.add(new RegeocodeRoad(road.getKey(), road.getValue()));
        }
        PlaceStore.Place area = PlaceStore.nearest(point.getLatitude(), point.getLongitude(), AREA_METRES);
        String province = area == null ? "" : area.province;
        String city = area == null ? "" : area.city;
        String district = area == null ? "" : area.district;
        String format = province + (city.equals(province) ? "" : city) + district;
        if (!near.isEmpty()) {
            format += near.get(0).address;
        }
        return new RegeocodeAddress(pois, roadList, format, province, city, district);
    }

    private static double distance(LatLonPoint point, PlaceStore.Place place) {
        return PlaceStore.distance(point.getLatitude(), point.getLongitude(), place.latitude, place.longitude);
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
