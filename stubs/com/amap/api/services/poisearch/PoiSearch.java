// Stand-in for AMap's com.amap.api.services.poisearch.PoiSearch (AMap search SDK). It answers from
// the places data file (PlaceStore) instead of AMap's servers: keyword and category matching,
// distance within a search bound, paging (pages count from 1; 0 asks for the first) and lookup by
// id. Answers come later on the main looper, with code 1000 for success.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceStore;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query asked = query;
        final SearchBound around = bound;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (asked == null || (isEmpty(asked.getQueryString()) && isEmpty(asked.getCategory()))) {
                    // Neither a keyword nor a category: the servers call the request invalid.
                    listener.onPoiSearched(null, 1200);
                    return;
                }
                listener.onPoiSearched(search(asked, around), 1000);
            }
        });
    }

    public void searchPOIIdAsyn(final String poiId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                PlaceStore.Place place = PlaceStore.byId(poiId);
                if (place == null) {
                    listener.onPoiItemSearched(null, 2001);
                } else {
                    listener.onPoiItemSearched(place.toPoiItem(-1), 1000);
                }
            }
        });
    }

    private static PoiResult search(Query asked, SearchBound around) {
        String keyword = asked.getQueryString() == null ? "" : asked.getQueryString().trim().toLowerCase(Locale.ROOT);
        List<PlaceStore.Place> inCity = new ArrayList<>();
        List<PlaceStore.Place> others = new ArrayList<>();
        final List<Double> distances = new ArrayList<>();
        for (PlaceStore.Place place : PlaceStore.places()) {
            if (around != null && distanceTo(around.center, place) > around.radius) {
                continue;
            }
            // This stub matches a keyword by a lowercase substring test on the name, English name
            // and type description only; AMap's servers match and rank keywords themselves, so
            // hits and order can differ.
            if (keyword.length() > 0 && !(place.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || place.nameEn.toLowerCase(Locale.ROOT).contains(keyword)
                    || place.typeDes.toLowerCase(Locale.ROOT).contains(keyword))) {
                continue;
            }
            if (!isEmpty(asked.getCategory()) && !inCategory(place, asked.getCategory())) {
                continue;
            }
            // Places of the asked city come first; others still count, as the servers do
            // without a city limit.
            if (isEmpty(asked.getCity()) || asked.getCity().equals(place.city) || asked.getCity().equals(place.cityCode)
                    || asked.getCity().equals(place.adCode)) {
                inCity.add(place);
            } else {
                others.add(place);
            }
        }
        List<PlaceStore.Place> found = new ArrayList<>(inCity);
        found.addAll(others);
        if (around != null) {
            final LatLonPoint center = around.center;
            Collections.sort(found, (a, b) -> Double.compare(distanceTo(center, a), distanceTo(center, b)));
        }
        int pageSize = asked.getPageSize() > 0 ? asked.getPageSize() : 20;
        int page = Math.max(1, asked.getPageNum());
        int pageCount = (found.size() + pageSize - 1) / pageSize;
        ArrayList<PoiItem> items = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            PlaceStore.Place place = found.get(i);
            items.add(place.toPoiItem(around == null ? -1 : (int) Math.round(distanceTo(around.center, place))));
        }
        return new PoiResult(asked, items, pageCount);
    }

    /**
     * A category is one or more type codes joined by "|" ("050000" is the whole 05 group,
     * "010100" the 0101 kind), or a type word found in the type description.
     */
    private static boolean inCategory(PlaceStore.Place place, String category) {
        for (String code : category.split("\\|")) {
            String prefix = code.trim();
            if (prefix.matches("\\d{6}")) {
                while (prefix.endsWith("00")) {
                    prefix = prefix.substring(0, prefix.length() - 2);
                }
                if (place.typeCode.startsWith(prefix)) {
                    return true;
                }
            } else if (prefix.length() > 0 && place.typeDes.contains(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static double distanceTo(LatLonPoint center, PlaceStore.Place place) {
        return PlaceStore.distance(center.getLatitude(), center.getLongitude(), place.latitude, place.longitude);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }

        public boolean queryEquals(Query other) {
            if (other == null) {
                return false;
            }
            return same(queryString, other.queryString) && same(category, other.category) && same(city, other.city)
                    && pageSize == other.pageSize && pageNum == other.pageNum;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
