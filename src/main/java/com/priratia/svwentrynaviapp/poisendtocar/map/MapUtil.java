/*
 * Static helpers that sit between the map SDK's search, reverse-geocoding and routing results and
 * the app's own models and screens. Error codes, action codes, turn texts and zoom levels are
 * turned into Chinese messages, drawable ids and scale labels by fixed switch tables or if-chains.
 * Coordinates are converted between the SDK point types and GeoLocation, and a null input becomes
 * a point at 0,0. Search results pass through toPoiModel, which both buildLocationInfo and
 * fillPoiModels call to turn each PoiItem into a PoiInfo. That PoiInfo is then wrapped into send,
 * favorite or search-history records.
 */
package com.priratia.svwentrynaviapp.poisendtocar.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.model.IndoorData;
import com.priratia.svwentrynaviapp.model.PoiImage;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.PoiRatingInfo;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.model.SearchHistoryModel;
import com.priratia.svwentrynaviapp.model.SubPoiInfo;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has only static methods and no fields, so results depend only on the arguments, app resources
 * and, for send and search records, the current time.
 */
public class MapUtil {

    /**
     * Logs the code at error level, then looks it up in a fixed table of Chinese messages. A code
     * without a case falls through the default and comes back as its own decimal text, so 9999
     * returns "9999" and the result is never null. 1000 is the only case that yields an English
     * word.
     */
    public static String getSearchExceptionMessage(int exceptionMsg) {
        Logger.logError("MapUtil", "getSearchException errorCode: " + exceptionMsg);

        // Seeding info with the number itself is what makes an unknown code return readable text
        // instead of null.
        String info = String.valueOf(exceptionMsg);
        switch (exceptionMsg) {
            case 1000:
                info = "success";
                break;
            case 1001:
                info = "用户签名未通过";
                break;
            case 1002:
                info = "用户key不正确或过期";
                break;
            case 1003:
                info = "请求服务不存在";
                break;
            case 1008:
                info = "用户MD5安全码未通过";
                break;
            case 1009:
                info = "请求key与绑定平台不符";
                break;
            case 1012:
                info = "权限不足，服务请求被拒绝";
                break;
            case 1013:
                info = "该Key被删除";
                break;
            case 1100:
                info = "引擎服务响应错误";
                break;
            case 1101:
                info = "引擎返回数据异常";
                break;
            case 1102:
                info = "服务端请求链接超时";
                break;
            case 1103:
                info = "读取服务结果超时";
                break;
            case 1200:
                info = "请求参数非法";
                break;
            case 1201:
                info = "缺少必填参数";
                break;
            case 1202:
                info = "服务请求协议非法";
                break;
            case 1203:
                info = "其他未知错误";
                break;
            case 1800:
                info = "没有对应的错误";
                break;
            case 1801:
                info = "协议解析错误";
                break;
            case 1802:
                info = "请先检查网络状况是否良好";
                break;
            case 1803:
                info = "url异常";
                break;
            case 1804:
                info = "未知主机";
                break;
            case 1806:
                info = "请检查网络状况以及网络的稳定性";
                break;
            case 1900:
                info = "未知错误";
                break;
            case 1901:
                info = "参数无效";
                break;
            case 1902:
                info = "IO 操作异常";
                break;
            case 1903:
                info = "空指针异常";
                break;
            case 2000:
                info = "tableID格式不正确不存在";
                break;
            case 2001:
                info = "ID不存在";
                break;
            case 2002:
                info = "服务器维护中";
                break;
            case 2003:
                info = "key对应的tableID不存在";
                break;
            case 2100:
                info = "找不到对应的userid信息,请检查您提供的userid是否存在";
                break;
            case 2101:
                info = "App key未开通“附近”功能,请注册附近KEY";
                break;
            case 2200:
                info = "已开启自动上传";
                break;
            case 2201:
                info = "USERID非法";
                break;
            case 2202:
                info = "NearbyInfo对象为空";
                break;
            case 2203:
                info = "两次单次上传的间隔低于7秒";
                break;
            case 2204:
                info = "Point为空，或与前次上传的相同";
                break;
            case 3000:
                info = "规划点（包括起点、终点、途经点）不在中国陆地范围内";
                break;
            case 3001:
                info = "规划点（起点、终点、途经点）附近搜不到路";
                break;
            case 3002:
                info = "路线计算失败，通常是由于道路连通关系导致";
                break;
            case 3003:
                info = "起点终点距离过长";
                break;
            case 4000:
                info = "短串分享认证失败";
                break;
            case 4001:
                info = "短串请求失败";
                break;
            default:
                break;
        }

        return info;
    }

    /**
     * Looks up a route-calculation failure code in its own, separate table. Unlike
     * getSearchExceptionMessage, a code without a case (for example 1, 5 or 20) leaves errorString
     * null, so a caller that displays the result needs a null check.
     */
    public static String getRouteFailureMessage(int exceptionMsg) {
        Logger.logError("MapUtil", "onCalculateRouteFailureError errorInfo: " + exceptionMsg);

        String errorString = null;

        switch (exceptionMsg) {
            case 2:
                errorString = "网络超时或网络失败";
                break;
            case 3:
                errorString = "起点错误";
                break;
            case 4:
                errorString = "协议解析错误";
                break;
            case 6:
                errorString = "终点错误";
                break;
            case 10:
                errorString = "起点没有找到道路";
                break;
            case 11:
                errorString = "终点没有找到道路";
                break;
            case 12:
                errorString = "途径点没有找到道路";
                break;
            case 13:
                errorString = "用户key非法或过期";
                break;
            case 14:
                errorString = "请求服务不存在";
                break;
            case 15:
                errorString = "请求服务响应错误";
                break;
            case 16:
                errorString = "无权限访问此服务";
                break;
            case 17:
                errorString = "请求超出配额";
                break;
            case 18:
                errorString = "请求参数非法";
                break;
            case 19:
                errorString = "未知错误";
                break;
        }

        return errorString;
    }

    /**
     * Maps a navigation action code to the large "_b" direction drawable. getDirectionIconA
     * repeats the same code table for the "_a" set, so a new action has to be added to both to
     * keep them in step.
     */
    public static int getDirectionIconB(int action) {
        // Actions 19 and 31 reach a case with no assignment, so they keep this starting drawable.
        // Every other unlisted action, including 0 and 1, goes to the default.
        int i = R.drawable.dir10_b;
        switch (action) {
            case 2:
                i = R.drawable.dir2_b;
                break;
            case 3:
                i = R.drawable.dir1_b;
                break;
            case 4:
                i = R.drawable.dir6_b;
                break;
            case 5:
                i = R.drawable.dir5_b;
                break;
            case 6:
                i = R.drawable.dir7_b;
                break;
            case 7:
                i = R.drawable.dir8_b;
                break;
            case 9:
                i = R.drawable.dir3_b;
                break;
            case 15:
                i = R.drawable.dir_end_b;
                break;
            case 17:
                i = R.drawable.dir9_b;
                break;
            case 18:
                i = R.drawable.dir11_b;
                break;
            case 19:
            case 31:
                break;
            default:
                i = R.drawable.dir13_b;
                break;

        }
        return i;
    }

    /**
     * Same action-to-icon table as getDirectionIconB but returning "_a" drawables. For example,
     * action 9 gives dir3_a, 19 or 31 give dir10_a, and 8 falls to dir13_a.
     */
    public static int getDirectionIconA(int action) {
        int i = R.drawable.dir10_a;
        switch (action) {
            case 2:
                i = R.drawable.dir2_a;
                break;
            case 3:
                i = R.drawable.dir1_a;
                break;
            case 4:
                i = R.drawable.dir6_a;
                break;
            case 5:
                i = R.drawable.dir5_a;
                break;
            case 6:
                i = R.drawable.dir7_a;
                break;
            case 7:
                i = R.drawable.dir8_a;
                break;
            case 9:
                i = R.drawable.dir3_a;
                break;
            case 15:
                i = R.drawable.dir_end_a;
                break;
            case 17:
                i = R.drawable.dir9_a;
                break;
            case 18:
                i = R.drawable.dir11_a;
                break;
            case 19:
            case 31:
                break;
            default:
                i = R.drawable.dir13_a;
                break;

        }
        return i;
    }

    /**
     * Picks a turn icon from a walking-step instruction text rather than from an action code.
     * useBig selects the "_b" drawable, otherwise the "_s" one. Branches are tried top to bottom
     * and the first match wins, so a text that would satisfy two of the contains tests gets the
     * icon of the earlier branch. Null, empty and unmatched text all give dir13.
     */
    public static int getTurnIcon(String text, boolean useBig) {
        // This starting value is always replaced, since every branch of the chain below assigns
        // iconId.
        int iconId = R.drawable.dir13_b;
        // The null test has to come first, because the contains calls further down would throw on
        // a null text.
        if (text == null || "".equals(text)) {
            iconId = useBig ? R.drawable.dir13_b : R.drawable.dir13_s;
        } else if ("起点".equals(text)) {
            iconId = useBig ? R.drawable.dir_start_b : R.drawable.dir_start_s;
        } else if ("左转".equals(text)) {
            iconId = useBig ? R.drawable.dir2_b : R.drawable.dir2_s;
        } else if ("右转".equals(text)) {
            iconId = useBig ? R.drawable.dir1_b : R.drawable.dir1_s;
        } else if ("向左前方行走".equals(text) || "靠左".equals(text) || text.contains("向左前方")) {
            iconId = useBig ? R.drawable.dir6_b : R.drawable.dir6_s;
        } else if ("向右前方行走".equals(text) || "靠右".equals(text) || text.contains("向右前方")) {
            iconId = useBig ? R.drawable.dir5_b : R.drawable.dir5_s;
        } else if ("向左后方行走".equals(text) || text.contains("向左后方")) {
            iconId = useBig ? R.drawable.dir7_b : R.drawable.dir7_s;
        } else if ("向右后方行走".equals(text) || text.contains("向右后方")) {
            iconId = useBig ? R.drawable.dir8_b : R.drawable.dir8_s;
        } else if ("往前走".equals(text)) {
            iconId = useBig ? R.drawable.dir3_b : R.drawable.dir3_s;
        } else if ("通过人行横道".equals(text)) {
            iconId = useBig ? R.drawable.dir9_b : R.drawable.dir9_s;
        } else if ("通过过街天桥".equals(text)) {
            iconId = useBig ? R.drawable.dir11_b : R.drawable.dir11_s;
        } else if ("通过地下通道".equals((text))) {
            iconId = useBig ? R.drawable.dir10_b : R.drawable.dir10_s;
        } else if ("终点".equals(text)) {
            iconId = useBig ? R.drawable.dir_end_b : R.drawable.dir_end_s;
        } else {
            iconId = useBig ? R.drawable.dir13_b : R.drawable.dir13_s;
        }
        return iconId;
    }

    /**
     * Returns the scale-bar text for an integer zoom level. Zoom 16 gives "100m" and 13 gives
     * "1km". Any level outside 3 to 19, such as 2 or 20, returns "0".
     */
    public static String getMapScaleLabel(int zoom) {
        String label = "0";
        switch (zoom) {
            case 19:
                label = "10m";
                break;
            case 18:
                label = "25m";
                break;
            case 17:
                label = "50m";
                break;
            case 16:
                label = "100m";
                break;
            case 15:
                label = "200m";
                break;
            case 14:
                label = "500m";
                break;
            case 13:
                label = "1km";
                break;
            case 12:
                label = "2km";
                break;
            case 11:
                label = "5km";
                break;
            case 10:
                label = "10km";
                break;
            case 9:
                label = "20km";
                break;
            case 8:
                label = "30km";
                break;
            case 7:
                label = "50km";
                break;
            case 6:
                label = "100km";
                break;
            case 5:
                label = "200km";
                break;
            case 4:
                label = "500km";
                break;
            case 3:
                label = "1000km";
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Turns one of nine fixed Chinese category names into a six-digit code string. Any other
     * input, including null, is returned unchanged, so a value that is already a code passes
     * straight through.
     */
    public static String getPoiCategoryCode(String v) {
        if ("餐馆".equals(v)) {
            v = "050000";
        } else if ("酒店".equals(v)) {
            v = "100000";
        } else if ("4S店".equals(v)) {
            v = "020102";
        } else if ("景点".equals(v)) {
            v = "110000";
        } else if ("商场".equals(v)) {
            v = "060000";
        } else if ("加油站".equals(v)) {
            v = "010100";
        } else if ("银行".equals(v)) {
            v = "160100";
        } else if ("停车场".equals(v)) {
            v = "150900";
        } else if ("厕所".equals(v)) {
            v = "200300";
        }
        return v;
    }

    /**
     * Maps a category label in the current app language back to the Chinese name that
     * getPoiCategoryCode accepts, so chaining the two turns a localized label into a code.
     * category must not be null, because equals is called on it. A label that matches none of the
     * nine resource strings is returned as is. Each branch re-reads a resource string through
     * CommonUtils2, so up to nine lookups run per call.
     */
    public static String toChineseCategory(String category, Context context) {
        if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Restaurant))) {
            category = "餐馆";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Hotel))) {
            category = "酒店";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Dealer))) {
            category = "4S店";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Scenic))) {
            category = "景点";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Mall))) {
            category = "商场";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Gasstations))) {
            category = "加油站";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Bank))) {
            category = "银行";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Parking))) {
            category = "停车场";
        } else if (category.equals(CommonUtils2.getString2(context, R.string.LANG_SEARCH_Toilet))) {
            category = "厕所";
        }
        return category;
    }

    /**
     * Never returns null: a missing location becomes a LatLng at 0,0. The other converters below
     * use the same fallback.
     */
    public static LatLng toLatLng(GeoLocation poiLocation) {
        if (poiLocation == null) {
            return new LatLng(0, 0);
        } else {
            return new LatLng(poiLocation.getLatitude(), poiLocation.getLongitude());
        }
    }

    /**
     * Same null-to-0,0 rule as toLatLng, applied to the services LatLonPoint type.
     */
    public static LatLng toLatLngFromPoint(LatLonPoint latLonPoint) {
        if (latLonPoint == null) {
            return new LatLng(0, 0);
        } else {
            return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        }
    }

    public static LatLonPoint createLatLonPoint(double latitude, double longitude) {
        return new LatLonPoint(latitude, longitude);
    }

    /**
     * Converts a map coordinate to the navigation point type. Null becomes 0,0 here as well,
     * rather than causing an exception.
     */
    public static NaviLatLng toNaviLatLng(LatLng poiLatLng) {
        if (poiLatLng == null) {
            return new NaviLatLng(0, 0);
        }

        return new NaviLatLng(poiLatLng.latitude, poiLatLng.longitude);
    }

    /**
     * Builds the app's GeoLocation from a map LatLng. buildLocationInfo uses it to store the
     * queried position in a PoiInfo.
     */
    public static GeoLocation toLocation(LatLng poiLatLng) {
        if (poiLatLng == null) {
            return new GeoLocation(0, 0);
        }

        return new GeoLocation(poiLatLng.latitude, poiLatLng.longitude);
    }

    public static LatLonPoint toLatLonPoint(LatLng poiLatLng) {
        if (poiLatLng == null) {
            return new LatLonPoint(0, 0);
        }

        return new LatLonPoint(poiLatLng.latitude, poiLatLng.longitude);
    }

    public static LatLng createLatLng(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }

    /**
     * Treats the value as seconds. At 60 or more it shows whole minutes using integer division, so
     * 119 gives "1" and 3600 gives "60", each followed by the minute label. Below 60, including
     * zero and negative values, it shows the seconds value unchanged with the second label.
     */
    public static String formatDuration(int duration, Context context) {
        String formatResult = "";
        if (duration >= 60) {
            duration = duration / 60;
            formatResult = duration + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Minute);
        } else {
            formatResult = duration + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Second);
        }
        return formatResult;
    }

    /**
     * Formats metres as text. Above 1000, the value is divided by 1000 and shown with one decimal
     * before the kilometre label. At 1000 or less, it is shown as whole metres. A null context
     * falls back to fixed Chinese unit words instead of resource strings, so the method also works
     * without a Context.
     */
    public static String formatDistance(int distance, Context context) {
        String formatResult = "";
        if (distance > 10000) {
            // The "##00.0" pattern keeps at least two integer digits and one decimal, so 12345
            // becomes 12.345 and prints "12.3". The Canada locale symbols make the decimal
            // separator a period whatever the device language is.
            DecimalFormat myDecimalFormat = new DecimalFormat("##00.0", new DecimalFormatSymbols(Locale.CANADA));
            // The float cast before dividing keeps the fraction. Integer division would drop it
            // and turn 12345 into 12.
            float k = (float) distance / (1 * 1000);
            String format = myDecimalFormat.format(k);
            if (context == null) {
                formatResult = format + " " + "公里";
            } else {
                formatResult = format + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Kilometre);
            }
        } else if (distance > 1000) {
            // Exactly 10000 lands in this branch and gives "10.0", and 1500 gives "1.5". Rounding
            // follows DecimalFormat's default half-even mode, so 1250 prints "1.2".
            DecimalFormat myDecimalFormat = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.CANADA));
            float k = (float) distance / (1 * 1000);
            String format = myDecimalFormat.format(k);
            if (context == null) {
                formatResult = format + " " + "公里";
            } else {
                formatResult = format + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Kilometre);
            }
        } else if (distance > 100) {
            if (context == null) {
                formatResult = distance + " " + "米";
            } else {
                formatResult = distance + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Meter);
            }
        } else {
            if (context == null) {
                formatResult = distance + " " + "米";
            } else {
                formatResult = distance + " " + CommonUtils2.getString2(context, R.string.LANG_ROUTE_DETAILS_Route_Meter);
            }
        }
        return formatResult;
    }

    /**
     * Returns the field's text with surrounding whitespace removed. It returns an empty string
     * when the view or its text is null or contains only whitespace, so callers can test the
     * result with isEmpty instead of checking for null.
     */
    public static String getTrimmedText(EditText input) {
        if (input != null && input.getText() != null && !"".equals(input.getText().toString().trim())) {
            return input.getText().toString().trim();
        } else {
            return "";
        }
    }


    /**
     * Chooses one place to describe a reverse-geocoded position: the nearest POI or the nearest
     * road, whichever is closer. When neither exists, it falls back to administrative names.
     * result and its address must be non-null, and both the POI list and the road list must be
     * non-null, since size is called on them. Returns null when there is no POI, no road and no
     * province.
     */
    public static PoiInfo buildLocationInfo(RegeocodeResult result, LatLng latLng) {
        // -1 marks "no POI found" and -1F marks "no road found". The final decision tests these
        // markers, so real distances must never take these values.
        int unit = -1;
        float unit1 = -1F;
        // Starts empty. It is replaced by the converted nearest POI when one exists, or filled
        // with region names in the fallback branch.
        PoiInfo tmp = new PoiInfo();//存储poi信息
        List<PoiItem> poiItems = result.getRegeocodeAddress().getPois();
        //取最近的poi信息
        if (poiItems.size() > 0) {
            // Linear scan for the smallest distance. The strict greater-than keeps the earliest
            // index on ties, so distances [30, 12, 12] pick index 1 with unit 12.
            unit = poiItems.get(0).getDistance();
            int count = 0;
            for (int i = 0; i < poiItems.size(); i++) {
                if (unit > poiItems.get(i).getDistance()) {
                    unit = poiItems.get(i).getDistance();
                    count = i;
                }
            }
            Logger.logError("setGeocodeSearch", "poi:" + count + " , " + result.getRegeocodeAddress().getFormatAddress() + " , " + poiItems.get(count).getSnippet());

            // toPoiModel takes the name from tmp only when the POI title is empty. Otherwise the
            // result is built entirely from the chosen PoiItem.
            PoiInfo pModel = toPoiModel(tmp, poiItems.get(count));
            tmp = pModel;
        }
        Logger.logError("setGeocodeSearch", "poi:" + poiItems.size() + " " + unit);
        List<RegeocodeRoad> regions = result.getRegeocodeAddress().getRoads();
        PoiInfo temp1 = new PoiInfo();//保存道路信息
        if (regions.size() > 0) {
            // Same earliest-minimum scan over the roads, but with a float distance.
            unit1 = regions.get(0).getDistance();
            int count = 0;
            for (int i = 0; i < regions.size(); i++) {
                if (unit1 > regions.get(i).getDistance()) {
                    unit1 = regions.get(i).getDistance();
                    count = i;
                }
            }
            //获取道路信息
            temp1.setName(regions.get(count).getName());
            // The road record takes the full formatted address and the queried latLng, not a
            // coordinate of the road itself, so it points at the position that was looked up.
            temp1.setAddress(result.getRegeocodeAddress().getFormatAddress());
            temp1.setLocation(MapUtil.toLocation(latLng));
            Logger.logError("setGeocodeSearch", "道路信息:" + count);
        }
        Logger.logError("setGeocodeSearch", "道路信息:" + regions.size() + " " + unit1);

        // Neither list had entries, so a name is built from the region parts. City is added only
        // when present, and district only when city is also present. Without a province, the
        // method returns null even if city or district is set.
        if (unit == -1 && unit1 == -1F) {
            if (!CommonUtils2.isNullOrEmpty(result.getRegeocodeAddress().getProvince())) {
                if (!CommonUtils2.isNullOrEmpty(result.getRegeocodeAddress().getCity())) {
                    if (!CommonUtils2.isNullOrEmpty(result.getRegeocodeAddress().getDistrict())) {
                        tmp.setName(result.getRegeocodeAddress().getProvince() + result.getRegeocodeAddress().getCity()
                                + result.getRegeocodeAddress().getDistrict());
                    } else {
                        tmp.setName(result.getRegeocodeAddress().getProvince() + result.getRegeocodeAddress().getCity());
                    }
                } else {
                    tmp.setName(result.getRegeocodeAddress().getProvince());
                }
                tmp.setAddress(result.getRegeocodeAddress().getFormatAddress());
                tmp.setLocation(MapUtil.toLocation(latLng));

                return tmp;
            }
            return null;
        } else if (unit == -1 || unit1 == -1F || unit <= unit1) {
            if (unit != -1) {
                return tmp;
            }
            if (unit1 != -1F) {
                return temp1;
            }
            return null;
        } else {
            // the road is closer than the nearest poi
            return temp1;
        }
    }

    /**
     * Wraps the reminder's POI into a new send record with the current time and send status 3.
     * toSendRecordFromModel and toSendRecordFromSearch set the same status, while toSendRecord
     * takes both time and status from the caller.
     */
    public static PoiSendToCarModel createSendRecordFromRecord(ReminderModel remindeRecordModel) {
        PoiSendToCarModel sendRecordModel = new PoiSendToCarModel();
        sendRecordModel.setPoiModel(remindeRecordModel.getPoiModel());
        sendRecordModel.setSendTime(System.currentTimeMillis());
        sendRecordModel.setSendStatus(3);
        return sendRecordModel;
    }

    /**
     * Decodes a drawable resource into a Bitmap with default options. BitmapFactory returns null
     * when the resource cannot be decoded, for example a vector drawable, so callers should be
     * ready for a null result.
     */
    public static Bitmap loadBitmap(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Flattens a walking route into one point list. Points are appended in step order and, within
     * each step, in polyline order, so the list can be drawn as a single line. Each point passes
     * through GeoLocation and toLatLng only to change its type. An empty step list gives an empty
     * list, and walkPath itself must not be null.
     */
    public static List<LatLng> getWalkPathPoints(WalkPath walkPath) {
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < walkPath.getSteps().size(); i++) {
            for (int j = 0; j < walkPath.getSteps().get(i).getPolyline().size(); j++) {
                points.add(
                        toLatLng(
                                new GeoLocation(
                                        (walkPath.getSteps().get(i).getPolyline().get(j)).getLatitude(),
                                        walkPath.getSteps().get(i).getPolyline().get(j).getLongitude()
                                )
                        )
                );
            }
        }
        return points;
    }

    /**
     * Same flattening as getWalkPathPoints, but over a list of steps supplied by the caller. For
     * example, two steps with 3 and 4 points yield 7 points.
     */
    public static List<LatLng> getWalkStepPoints(List<WalkStep> walkSteps) {
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < walkSteps.size(); i++) {
            for (int j = 0; j < walkSteps.get(i).getPolyline().size(); j++) {
                points.add(
                        toLatLng(
                                new GeoLocation(
                                        walkSteps.get(i).getPolyline().get(j).getLatitude(),
                                        walkSteps.get(i).getPolyline().get(j).getLongitude()
                                )
                        )
                );
            }
        }
        return points;
    }

    /**
     * Refills allPoiModels in place. The list is cleared first, then receives one converted
     * PoiInfo per PoiItem in the same order, and the same list object is returned. Any other
     * reference to that list therefore sees the new contents, and an empty poiItems leaves it
     * empty.
     */
    public static List<PoiInfo> fillPoiModels(
            List<PoiInfo> allPoiModels,
            List<PoiItem> poiItems

    ) {
        allPoiModels.clear();
        for (int i = 0; i < poiItems.size(); i++) {
            // Each item gets a fresh PoiInfo as its name fallback, so a POI with an empty title
            // keeps whatever name a new PoiInfo starts with.
            allPoiModels.add(toPoiModel(
                    new PoiInfo(),
                    poiItems.get(i)
            ));
        }

        return allPoiModels;
    }

    /**
     * Copies the favorite's POI into a send record using the caller's time and status. The other
     * send-record builders use the clock and status 3 instead.
     */
    public static PoiSendToCarModel toSendRecord(FavoritesModel collect, long currentTime, int sendStatus) {
        PoiSendToCarModel record = new PoiSendToCarModel();
        record.setPoiModel(collect.getPoiModel());
        record.setSendTime(currentTime);
        record.setSendStatus(sendStatus);
        return record;
    }

    /**
     * Builds a favorite entry for a POI, storing its name and its latitude and longitude as
     * decimal strings from String.valueOf, so 39.9 becomes "39.9". model and its location must be
     * non-null.
     */
    public static FavoritesModel toFavoriteRecord(PoiInfo model, int favoriteStatus) {
        FavoritesModel record = new FavoritesModel();
        record.setPoiModel(model);
        record.setName(model.getName());
        record.setLatitude(String.valueOf(model.getLocation().getLatitude()));
        record.setLongitude(String.valueOf(model.getLocation().getLongitude()));
        record.setFavoriteStatus(favoriteStatus);

        return record;
    }

    /**
     * Same as toFavoriteRecord but starting from a send record. The send record's POI and that
     * POI's location must both be non-null.
     */
    public static FavoritesModel toFavoriteFromRecord(PoiSendToCarModel sendRecordModel, int favoriteStatus) {
        FavoritesModel record = new FavoritesModel();
        record.setPoiModel(sendRecordModel.getPoiModel());
        record.setName(sendRecordModel.getPoiModel().getName());
        record.setLatitude(String.valueOf(sendRecordModel.getPoiModel().getLocation().getLatitude()));
        record.setLongitude(String.valueOf(sendRecordModel.getPoiModel().getLocation().getLongitude()));
        record.setFavoriteStatus(favoriteStatus);

        return record;
    }

    /**
     * Wraps a POI directly into a send record with the current time and status 3.
     */
    public static PoiSendToCarModel toSendRecordFromModel(PoiInfo pmodel) {
        PoiSendToCarModel sendRecordModel = new PoiSendToCarModel();
        sendRecordModel.setPoiModel(pmodel);
        sendRecordModel.setSendTime(System.currentTimeMillis());
        sendRecordModel.setSendStatus(3);

        return sendRecordModel;
    }

    /**
     * Converts an SDK PoiItem into a new PoiInfo field by field. Entrance, exit, indoor data,
     * sub-POIs, photos and the rating extension are copied only when present. record is never
     * changed; it only supplies the name when the POI title is null or empty. poiItem and its
     * LatLonPoint must be non-null, since the location is read before any check.
     */
    public static PoiInfo toPoiModel(PoiInfo record, PoiItem poiItem) {
        PoiInfo model = new PoiInfo();

        model.setPoiId(poiItem.getPoiId());
        model.setLocation(new GeoLocation(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude()));

        if (!CommonUtils2.isNullOrEmpty(poiItem.getTitle())) {
            model.setName(poiItem.getTitle());
        } else {
            model.setName(record.getName());
        }

        model.setAddress(poiItem.getSnippet());
        String typeDes = poiItem.getTypeDes();
        // Reduces the type description to one part. First it keeps the text before the first '|';
        // then, if that text contains ';', it keeps the third ';'-separated part, so "a;b;c|d;e;f"
        // gives "c". With fewer than three parts the index throws, the catch logs it, and typeDes
        // keeps the value from the '|' step, so "a;b|x" gives "a;b".
        try {
            Logger.logError("changeToPModel", "typeDes1 " + typeDes);
            if (!CommonUtils2.isNullOrEmpty(typeDes)) {
                if (typeDes.contains("|")) {
                    typeDes = typeDes.split("\\|")[0];
                }
                if (typeDes.contains(";")) {
                    typeDes = typeDes.split(";")[2];
                }
                Logger.logError("changeToPModel", "typeDes2 " + typeDes);
            }
        } catch (Exception e) {
            Logger.logError("changeToPModel", "typeDes " + e.getMessage());
            e.printStackTrace();
        }
        model.setType(typeDes);

        // Keeps only the code before the first '|', so "x|y" stores "x", and a null or empty code
        // is stored as it came. The pipe is escaped because split takes a regular expression, in
        // which a bare '|' would match the empty string at every position.
        if (!CommonUtils2.isNullOrEmpty(poiItem.getTypeCode())) {
            Logger.logError("changeToPModel", "typeCode1 " + poiItem.getTypeCode());
            if (poiItem.getTypeCode().contains("|")) {
                model.setTypeCode(poiItem.getTypeCode().split("\\|")[0]);
                Logger.logError("changeToPModel", "typeCode2 " + model);
            } else {
                model.setTypeCode(poiItem.getTypeCode());
            }
        } else {
            model.setTypeCode(poiItem.getTypeCode());
        }
        model.setTel(poiItem.getTel());
        model.setDistance(poiItem.getDistance());
        model.setParkingType(poiItem.getParkingType());
        model.setShopID(poiItem.getShopID());
        model.setPostcode(poiItem.getPostcode());
        model.setWebsite(poiItem.getWebsite());
        model.setEmail(poiItem.getEmail());
        model.setProvince(poiItem.getProvinceName());
        model.setPcode(poiItem.getProvinceCode());
        model.setCity(poiItem.getCityName());
        model.setCityCode(poiItem.getCityCode());
        model.setDistrict(poiItem.getAdName());
        model.setAdcode(poiItem.getAdCode());
        model.setDirection(poiItem.getDirection());
        model.setBusinessArea(poiItem.getBusinessArea());
        // Entrance and exit are copied only when present; otherwise they stay at the PoiInfo
        // defaults.
        if (poiItem.getEnter() != null) {
            model.setEnterLocation(new GeoLocation(poiItem.getEnter().getLatitude(), poiItem.getEnter().getLongitude()));
        }
        if (poiItem.getExit() != null) {
            model.setExitLocation(new GeoLocation(poiItem.getExit().getLatitude(), poiItem.getExit().getLongitude()));
        }
        model.setHasIndoorMap(poiItem.isIndoorMap());
        if (poiItem.getIndoorData() != null) {
            IndoorData indoorData = new IndoorData();
            indoorData.setFloor(poiItem.getIndoorData().getFloor());
            indoorData.setFloorName(poiItem.getIndoorData().getFloorName());
            indoorData.setPoiId(poiItem.getIndoorData().getPoiId());
            model.setIndoorData(indoorData);
        }
        // Each sub-POI is copied into a SubPoiInfo in list order. Every sub-POI must have a
        // LatLonPoint, because it is read without a check.
        if (poiItem.getSubPois() != null) {
            List<SubPoiInfo> subPois = new ArrayList<SubPoiInfo>();
            for (int j = 0; j < poiItem.getSubPois().size(); j++) {
                SubPoiInfo subPoi = new SubPoiInfo();
                subPoi.setPoiId(poiItem.getSubPois().get(j).getPoiId());
                subPoi.setSubName(poiItem.getSubPois().get(j).getSubName());
                subPoi.setSubTypeDes(poiItem.getSubPois().get(j).getSubTypeDes());
                subPoi.setLocation(new GeoLocation(poiItem.getSubPois().get(j).getLatLonPoint().getLatitude(), poiItem.getSubPois().get(j).getLatLonPoint().getLongitude()));
                subPoi.setDistance(poiItem.getSubPois().get(j).getDistance());
                subPoi.setAddress(poiItem.getSubPois().get(j).getSnippet());
                subPoi.setName(poiItem.getSubPois().get(j).getTitle());
                subPois.add(subPoi);
            }
            model.setSubPOIs(subPois);
        }
        if (poiItem.getPhotos() != null) {
            List<PoiImage> poiImages = new ArrayList<PoiImage>();
            for (int k = 0; k < poiItem.getPhotos().size(); k++) {
                PoiImage poiImage = new PoiImage();
                poiImage.setTitle(poiItem.getPhotos().get(k).getTitle());
                poiImage.setUrl(poiItem.getPhotos().get(k).getUrl());
                poiImages.add(poiImage);
            }
            model.setImages(poiImages);
        }
        // Rating and opening time are copied only when the extension exists.
        if (poiItem.getPoiExtension() != null) {
            PoiRatingInfo poiExtension = new PoiRatingInfo();
            poiExtension.setmRating(poiItem.getPoiExtension().getmRating());
            poiExtension.setOpentime(poiItem.getPoiExtension().getOpentime());
            model.setExtensionInfo(poiExtension);
        }

        return model;
    }

    /**
     * Builds a history entry whose content depends on searchType. Type 1 stores the chosen POI
     * with its name and a new GeoLocation built from its location, type 2 stores only the
     * keywords, and any other value stores just the type and the time. model is read only for type
     * 1, so it may be null for type 2.
     */
    public static SearchHistoryModel createSearchRecord(PoiInfo model, String keywords, int searchType) {
        SearchHistoryModel record = new SearchHistoryModel();
        record.setSearchType(searchType);

        if (searchType == 1) {
            record.setName(model.getName());
            record.setLocation(new GeoLocation(model.getLocation().getLatitude(), model.getLocation().getLongitude()));
            record.setPoiModel(model);
        } else if (searchType == 2) {
            record.setKeywords(keywords);
        }

        record.setTime(System.currentTimeMillis());
        return record;
    }

    /**
     * Makes a send record from a history entry, with the current time and status 3. A keyword-only
     * entry (type 2) never had a POI set by createSearchRecord, so the record receives whatever
     * getPoiModel returns for it.
     */
    public static PoiSendToCarModel toSendRecordFromSearch(SearchHistoryModel record) {
        PoiSendToCarModel sendRecordModel = new PoiSendToCarModel();
        sendRecordModel.setSendStatus(3);
        sendRecordModel.setSendTime(System.currentTimeMillis());
        sendRecordModel.setPoiModel(record.getPoiModel());

        return sendRecordModel;
    }
}
