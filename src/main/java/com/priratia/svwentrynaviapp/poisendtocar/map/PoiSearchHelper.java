/*
 * Runs AMap POI searches and reverse geocoding and forwards results to the app's MapCallbacks
 * listeners. The long constructor builds a keyword or nearby-category query and starts the search
 * at once. The Context-only constructor prepares reverse geocoding for searchRegeocode, and
 * searchPoiById looks up one POI by id. The shared listeners compare searchType, the stored query
 * objects and the keyword, so only answers to the latest request of the expected kind reach the
 * callbacks. Each search first sets the global AMap service language from the device locale.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class PoiSearchHelper {

    private String logTag = "MapSearch";
    private PoiSearch poiSearch;
    private GeocodeSearch geocodeSearch;
    private PoiSearch.Query query;
    private RegeocodeQuery regeocodeQuery;
    /**
     * Stays 0 until searchPoiById or searchRegeocode sets one of the two types below; the keyword
     * and nearby path does not check it.
     */
    private int searchType = 0;
    private final int TYPE_POI_ID = 1;
    private final int TYPE_REGEOCODE = 2;
    private Poi poi;
    private PoiSearch.OnPoiSearchListener poiListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult result, int code) {
            // Failure codes and a null result both reach the callback with null results. A
            // non-null result is forwarded only if its query equals the current one and its
            // category, or failing that its query string, equals keyword. Nearby searches match on
            // the category code and keyword searches on the text. A result matching neither is
            // dropped without a callback.
            if ("success".
                    equals(MapUtil.getSearchExceptionMessage(code))) {
                if (result != null) {
                    // 关键词检索时 result.getQuery().getCategory() 返回为空,所以特殊处理一下
                    Logger.logError(logTag, keyword);
                    if (result.getQuery() != null) {
                        if (result.getQuery().queryEquals(query)) {
                            Logger.logError(logTag, "poiQuery:" + query.getCategory() + " " + query.getQueryString());
                            Logger.logError(logTag, "result.getQuery():" + result.getQuery().getCategory() + "  " + result.getQuery().getQueryString());

                            if (!CommonUtils2.isNullOrEmpty(result.getQuery().getCategory()) && !CommonUtils2.isNullOrEmpty(keyword)) {
                                if (result.getQuery().getCategory().equals(keyword)) {
                                    poiCallback.onPoiSearchResult(result, code, location);
                                }
                            } else if (!CommonUtils2.isNullOrEmpty(result.getQuery().getQueryString()) && !CommonUtils2.isNullOrEmpty(keyword)) {
                                if (result.getQuery().getQueryString().equals(keyword)) {
                                    poiCallback.onPoiSearchResult(result, code, location);
                                }
                            }

                        }
                    }

                } else {
                    poiCallback.onPoiSearchResult(null, code, location);
                }
            } else {
                poiCallback.onPoiSearchResult(null, code, location);
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int code) {
            // Only answers to searchPoiById are handled. An item whose id differs from the
            // requested POI is reported as null.
            if (searchType == TYPE_POI_ID) {
                if (poiItem != null) {
                    if (poiItem.getPoiId().equals(poi.getPoiId())) {
                        poiCallback.onPoiItemSelected(poiItem, code);
                    } else {
                        poiCallback.onPoiItemSelected(null, code);
                    }
                } else {
                    poiCallback.onPoiItemSelected(null, code);
                }
            }
        }
    };
    private MapCallbacks.RegeocodeListener regeocodeListener;
    private LatLng location;
    private String keyword;
    private MapCallbacks.PoiSearchListener poiCallback;
    private GeocodeSearch.OnGeocodeSearchListener geocodeListener = new
            GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int code) {
                    // Results for an older RegeocodeQuery are ignored; only the current query or a
                    // null result reaches regeocodeListener.
                    if (searchType == TYPE_REGEOCODE) {
                        if (result != null) {
                            if (result.getRegeocodeQuery().equals(regeocodeQuery)) {
                                regeocodeListener.onRegeocodeResult(result, code);
                            }
                        } else {
                            regeocodeListener.onRegeocodeResult(null, code);
                        }
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int code) {

                }
            };


    public PoiSearchHelper(Context mContext, String searchContent,
                           int page,int pageNum, boolean isNearby, final LatLng location,
                           MapCallbacks.PoiSearchListener
                                   poiCallback) {
        this.poiCallback = poiCallback;
        configureLanguage(mContext);
        String cityName = MapLocation.getInstance(mContext).getLocationCity();
        // A nearby search turns the text into a category code through toChineseCategory and
        // getPoiCategoryCode, then queries by category with an empty keyword. Otherwise the text
        // is the keyword. Either way, keyword keeps what went into the query so the listener can
        // match results.
        if (isNearby) {
            searchContent = MapUtil.getPoiCategoryCode(MapUtil.toChineseCategory(searchContent, mContext));
            Logger.logError(logTag, "MapSearch searchcontent :" + searchContent);
            query = new PoiSearch.Query("", searchContent, cityName);
        } else {
            query = new PoiSearch.Query(searchContent, "", cityName);
        }
        keyword = searchContent;
        query.setPageSize(pageNum);
        query.setPageNum(page);

        poiSearch = new PoiSearch(mContext.getApplicationContext(), query);
        if (isNearby) {
            // Without a location, the nearby search reports code 1901 with null results and
            // returns before the listener is attached, so no search is started.
            if (location == null) {
                Logger.logError(logTag, "MapSearch 没有定位位置...");
                poiCallback.onPoiSearchResult(null, 1901, null);
                return;
            }
            this.location = location;
            LatLonPoint latLonPoint = MapUtil.createLatLonPoint(location.latitude, location
                    .longitude);
            // Limits the nearby search to a 50000 radius around the given location.
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 50000));
        }
        poiSearch.setOnPoiSearchListener(poiListener);
        poiSearch.searchPOIAsyn();
    }

    public void searchRegeocode(LatLng latLng, Context context) {
        // 逆地理点
        searchType = TYPE_REGEOCODE;
        configureLanguage(context);
        LatLonPoint latLonPoint = MapUtil.toLatLonPoint(latLng);
        // Uses radius 1000 and the "autonavi" coordinate type. The query is kept so the geocode
        // listener can reject stale results.
        this.regeocodeQuery = new RegeocodeQuery(latLonPoint, 1000.0F, "autonavi");
        // geocodeSearch exists only when the Context constructor was used; otherwise this call
        // does nothing.
        if (geocodeSearch != null) {
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }

    }

    public PoiSearchHelper(Context context){
        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
    }

    public void searchPoiById(Context context, Poi poi) {
        searchType = TYPE_POI_ID;
        this.poi = poi;
        // The PoiSearch is built without a query; the id search needs only the POI id. With the
        // Context constructor, poiCallback must be set through setPoiListener before calling this.
        poiSearch = new PoiSearch(context, null);
        configureLanguage(context);
        poiSearch.setOnPoiSearchListener(poiListener);
        poiSearch.searchPOIIdAsyn(poi.getPoiId());
    }

    public void setPoiListener(MapCallbacks.PoiSearchListener poiCallback) {
        this.poiCallback = poiCallback;
    }

    public void setRegeocodeListener(MapCallbacks.RegeocodeListener
                                             regeocodeListener) {
        this.regeocodeListener = regeocodeListener;
    }


    private void configureLanguage(Context context) {
        ServiceSettings mServiceSettings = ServiceSettings.getInstance();
        Logger.logError(logTag, mServiceSettings.getLanguage());
        // ServiceSettings is a shared singleton, so this choice applies to every AMap search
        // started afterwards: "en" for non-Chinese locales, "zh-CN" otherwise.
        if (CommonUtils2.isNotChineseLocale(context.getApplicationContext())) {
            mServiceSettings.setLanguage("en");
        } else {
            mServiceSettings.setLanguage("zh-CN");
        }
    }

}
