/*
 * Records per-day counts of user activity for POI searches, map downloads and walks in local
 * database tables, and later uploads days that have finished to a server. saveMothd writes today's
 * date into the shared currentTime field and then routes to savePoiData, saveMapData or
 * saveWalkData, which either merge into or insert rows through NaviDatabaseHelper. The NewCreate
 * helpers build first-time rows stamped with that same date. Each upLoad method reads its whole
 * table and sends only rows from before today whose isUpLoad is 0, then deletes those rows by date
 * once the server replies SUCCEED. Province and city come from MapLocation, with a fixed default
 * pair when no location is known.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import android.content.Context;

import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.JsonMake;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 用户行为收集类
* 1、POI
* 2、MAP
* 3、WALK
* */
public class UserBehaviorManager {

    /**
     * Single shared instance, created lazily by getInstance and never replaced afterwards.
     */
    private static UserBehaviorManager userBehaviorManager;

    private String TAG = "Navi_UserBehaviorManager";

    /**
     * A yyyy-MM-dd date string written by saveMothd and read by every save method and both
     * NewCreate helpers. If those are called directly before any saveMothd call, rows are stamped
     * with the initial empty string. Later direct calls reuse the last date set, not the current
     * one.
     */
    private String currentTime = "";
    private Context context;
    private SharedUtil sharedUtil;
    private static final String Name = "EntryNavi_user_shared";// sharedutils存储名称

    /**
     * Values accepted as the type argument of saveMothd; any other value only refreshes
     * currentTime and records nothing.
     */
    public static final int USER_POI = 1;
    public static final int USER_WALK = 2;
    public static final int USER_MAP = 3;

    /**
     * Keeps the given Context for all later database and location lookups made by this instance.
     */
    private UserBehaviorManager(Context con) {
        context = con;
        sharedUtil = new SharedUtil(context, Name);
    }

    /**
     * The Context passed on the first call is the one kept for good; Contexts passed on later
     * calls are ignored.
     */
    public static UserBehaviorManager getInstance(Context context) {
        if (userBehaviorManager == null) {
            userBehaviorManager = new UserBehaviorManager(context);

        }
        return userBehaviorManager;
    }

    /**
     * Entry point for recording one user action: it refreshes currentTime first so that the save
     * methods and NewCreate helpers stamp today's date, then dispatches on type. isOnline matters
     * only for USER_POI, walkType and level only for USER_WALK, and cityName only for USER_MAP.
     */
    public void saveMothd(int type, int isOnline, int walkType, int level, String cityName) {
        //插入数据以系统时间时间为准
        currentTime = DateUtil.formatMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        switch (type) {
            case USER_POI:
                // Only the exact value 102 counts as an online search; every other value,
                // including 0, is recorded as offline.
                if (isOnline == 102) {
                    savePoiData(true);
                } else {
                    savePoiData(false);
                }
                break;
            case USER_MAP:
                saveMapData(cityName);
                break;
            case USER_WALK:
                saveWalkData(walkType, level);
                break;
        }

    }

    /**
     * POI搜索数据添加
     */
    public void savePoiData(Boolean isOnLine) {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String city = "成都市";
        // Uses the last known location's province and city when one exists, otherwise keeps the
        // default pair; these two strings are the key a POI row is merged on.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            city = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            city = MapLocation.getInstance(context).getAMapLocation().getCity();
        }
        // Stays true unless some row for today already has this province and city, in which case
        // that row is updated instead of a new one being inserted.
        boolean isNewPOI = true;
        UserPOIInfo userPOIInfo = new UserPOIInfo();

        // Only rows stamped with today's date are fetched, so counts start over each day.
        List<UserPOIInfo> userPOIInfoList = NaviDatabaseHelper.getInstance(context).queryUserPoiByTime(currentTime);
        Logger.logDebug(TAG, "poi send to car 's num：" + userPOIInfoList.size() + "time:" + currentTime);
        if (userPOIInfoList == null || userPOIInfoList.size() == 0) {
            // First POI action of the day: insert a row whose online or offline count is 1.
            userPOIInfo = NewCreateUserPoi(isOnLine, privence, city);
            NaviDatabaseHelper.getInstance(context).insertUserPoi(userPOIInfo, "USERPOI");
            Logger.logDebug(TAG, "poi save 2");

        } else {
            //判断数据是否已存在
            for (int i = 0; i < userPOIInfoList.size(); i++) {
                //如果收集的数据已经存在，更新数据  else   新增
                if (userPOIInfoList.get(i).getUseingProvince().equals(privence) &&
                        userPOIInfoList.get(i).getUseingCity().equals(city)) {
                    // Builds a replacement record from the matching row, adding one to the count
                    // that matches isOnLine and copying the other. For example, a stored row with
                    // online 3 and offline 1 becomes online 4 and offline 1 after an online
                    // search. isUpLoad goes back to 0.
                    isNewPOI = false;
                    userPOIInfo.setTime(currentTime);
                    userPOIInfo.setIsUpLoad(0);
                    userPOIInfo.setUseingCity(city);
                    userPOIInfo.setUseingProvince(privence);
                    if (isOnLine) {
                        userPOIInfo.setOnlineCount(userPOIInfoList.get(i).getOnlineCount() + 1);
                        userPOIInfo.setOfflineCount(userPOIInfoList.get(i).getOfflineCount());
                    } else {
                        userPOIInfo.setOfflineCount(userPOIInfoList.get(i).getOfflineCount() + 1);
                        userPOIInfo.setOnlineCount(userPOIInfoList.get(i).getOnlineCount());
                    }
                    // Passes the rebuilt record together with today's date to the helper.
                    NaviDatabaseHelper.getInstance(context).
                            updateUserPoi(userPOIInfo, currentTime);
                    Logger.logDebug(TAG, "poi save success (+count)");
                }
            }
            // No row for this location today, so a new one is added with a count of 1.
            if (isNewPOI) {
                userPOIInfo = NewCreateUserPoi(isOnLine, privence, city);
                NaviDatabaseHelper.getInstance(context).insertUserPoi(userPOIInfo, "USERPOI");
                Logger.logDebug(TAG, "poi save 1");
            }
        }
    }

    /**
     * 返回一个新对象
     */
    public UserPOIInfo NewCreateUserPoi(Boolean isOnLine, String privence, String city) {
        // Builds a first-time POI row stamped with currentTime, so it relies on saveMothd having
        // set the date. One of the two counts is 1 and the other 0, depending on isOnLine.
        // isUpLoad starts at 0, so an upload picks the row up once its day has ended.
        UserPOIInfo userPOIInfo = new UserPOIInfo();
        userPOIInfo.setTime(currentTime);
        userPOIInfo.setIsUpLoad(0);
        userPOIInfo.setUseingCity(city);
        userPOIInfo.setUseingProvince(privence);
        if (isOnLine) {
            userPOIInfo.setOnlineCount(1);
            userPOIInfo.setOfflineCount(0);
        } else {
            userPOIInfo.setOnlineCount(0);
            userPOIInfo.setOfflineCount(1);
        }
        return userPOIInfo;
    }

    /**
     * POI数据上传
     */
    public void upLoadPoi() {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String city = "成都市";
        // This province and city describe the device at upload time and go only into the request
        // envelope, separate from the location stored in each row.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            city = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            city = MapLocation.getInstance(context).getAMapLocation().getCity();
        }
        Logger.logDebug(TAG, "province：" + privence + " city:" + city);
        // mainObj is the request envelope, and array receives one JSON object per qualifying row.
        JSONObject mainObj = new JSONObject();
        JSONArray array = new JSONArray();
        // Collects the date of each row sent so the success callback knows which dates to delete;
        // a date repeats when several rows share it.
        final List<String> listTime = new ArrayList<>();
        //获取全部POI数据
        List<UserPOIInfo> list = NaviDatabaseHelper.getInstance(context).queryAllUserPoi();

        try {
            for (int i = 0; i < list.size(); i++) {
                // A row qualifies only if its date is before today and its isUpLoad is 0. Both
                // sides are midnight values of yyyy-MM-dd strings: a row from yesterday parses
                // below onlyDay() and is sent, while a row from today parses equal and is kept so
                // it can go on counting. A row whose date fails to parse is logged and skipped
                // without stopping the loop.
                try {
                    //存入不等于当天的且未上传数据
                    if ((DateUtil.parseToMillis(list.get(i).getTime(), "yyyy-MM-dd") < onlyDay())
                            && (list.get(i).getIsUpLoad() == 0)) {
                        listTime.add(list.get(i).getTime());
                        JSONObject object = new JSONObject();
                        object.put("time", list.get(i).getTime());
                        object.put("useingProvince", list.get(i).getUseingProvince());
                        object.put("useingCity", list.get(i).getUseingCity());
                        object.put("offlineCount", list.get(i).getOfflineCount());
                        object.put("onlineCount", list.get(i).getOnlineCount());
                        array.put(object);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // In the envelope, dataType 1 marks POI data, followed by the upload-time location,
            // the fixed coordinate and device fields, and the collected rows under poiDatas. A
            // JSONException stops filling the envelope, but what was put before it is still
            // logged.
            mainObj.put("dataType", "1");
            mainObj.put("province", privence);
            mainObj.put("city", city);
            mainObj.put("lon", "104.06");
            mainObj.put("lat", "30.67");
            mainObj.put("deviceID", "3cfe09dc0a545766ed912db6c32a65b37cc06ae5");
            mainObj.put("vin", "dkkkaodiuodjkahso");
            mainObj.put("token", "ssdsdsad");
            mainObj.put("poiDatas", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebug(TAG, "data:" + mainObj.toString());
        Logger.logDebug(TAG, "time list num：" + listTime.size());
        // Nothing is sent when no row qualified, so an empty table, or one holding only today's
        // rows, makes no request.
        if (array.length() != 0) {
            UserBehaviorHttpRequest httpRequest = new UserBehaviorHttpRequest();
            // The listener runs when the request reports back. Only the exact message SUCCEED
            // removes local rows; any other reply leaves them in place for the next upload.
            httpRequest.setOnUserUpLoadResponseListener(new UserBehaviorHttpRequest.OnUserUpLoadResponseListener() {
                @Override
                public void response(String message) {
                    if (message.equals("SUCCEED")) {
                        //如果服务器成功接收，将本地存储的数据删除
                        for (int j = 0; j < listTime.size(); j++) {
                            NaviDatabaseHelper.getInstance(context).
                                    deleteUserPoi("USERPOI", "time", listTime.get(j));
                        }
                        Logger.logDebug(TAG, "upload message successful");
                    } else {
                        Logger.logDebug(TAG, "upload message faild");

                    }
                }
            });
            // The body sent is the envelope's JSON text, addressed to the POI URL held in
            // JsonMake.
            httpRequest.httpRequest(context, JsonMake.FVW_POI_URL, mainObj.toString());
        } else {
            Logger.logDebug(TAG, "no data to upload");
        }
    }

    /**
     * MAP数据更新
     */
    public void saveMapData(String city) {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String mapCity = "成都市";
        boolean isNewMap = true;
        // The city parameter is the downloaded map's city, while province and mapCity are where
        // the device is; the two city values end up in different fields.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            mapCity = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            mapCity = MapLocation.getInstance(context).getAMapLocation().getCity();
        }
        UserMapInfo userMapInfo = new UserMapInfo();

        //遍历当前日期的数据
        List<UserMapInfo> userMapInfosList = NaviDatabaseHelper.getInstance(context).queryUserMapByTime(currentTime);
        Logger.logDebug(TAG, "map num：" + userMapInfosList.size() + "time：" + currentTime);
        //如果无更新数据，直接新生成（第一条）
        if (userMapInfosList == null || userMapInfosList.size() == 0) {
            // First map download of the day: a new row with downloadCount 1.
            userMapInfo = NewCreateUserMap(city, privence, mapCity);
            NaviDatabaseHelper.getInstance(context).insertUserMap(userMapInfo, "USERMAP");
            Logger.logDebug(TAG, "map update data receive successful2");

        } else {
            //判断数据是否已存在
            for (int i = 0; i < userMapInfosList.size(); i++) {
                Logger.logDebug(TAG, "compare city name" + userMapInfosList.get(i).getCityName() + "--：" + city);
                //如果收集的数据已经存在，更新数据  else   新增
                if (userMapInfosList.get(i).getCityName().equals(city)) {
                    // Rows are matched on the map's city name only, so downloads of the same map
                    // from different places on one day share one row. The location fields are
                    // overwritten with the current ones, and the count grows by one, for example
                    // from 2 to 3.
                    isNewMap = false;
                    userMapInfo.setTime(currentTime);
                    userMapInfo.setIsUpLoad(0);
                    userMapInfo.setUseingCity(mapCity);
                    userMapInfo.setUseingProvince(privence);
                    userMapInfo.setCityName(userMapInfosList.get(i).getCityName());
                    Logger.logDebug(TAG, "conunt :" + mapCity + ":" + userMapInfosList.get(i).getDownloadCount());
                    userMapInfo.setDownloadCount(userMapInfosList.get(i).getDownloadCount() + 1);
                    // Only the rebuilt record is passed, without the date that the POI update also
                    // receives.
                    NaviDatabaseHelper.getInstance(context).updateUserMap(userMapInfo);
                    Logger.logDebug(TAG, "map update data receive successful0");
                }
            }

            // No row today for this map city, so a new one starts at a count of 1.
            if (isNewMap) {
                userMapInfo = NewCreateUserMap(city, privence, mapCity);
                NaviDatabaseHelper.getInstance(context).insertUserMap(userMapInfo, "USERMAP");
                Logger.logDebug(TAG, "map update data receive successful1");

            }
        }
    }

    /**
     * 返回一个新对象
     */
    public UserMapInfo NewCreateUserMap(String city, String privence, String mapCity) {
        // Arguments are the map city, the province, then the device's city; swapping city and
        // mapCity would store the map name as the user's location. The row starts at downloadCount
        // 1 with today's currentTime and isUpLoad 0.
        UserMapInfo userMapInfo = new UserMapInfo();
        userMapInfo.setTime(currentTime);
        userMapInfo.setIsUpLoad(0);
        userMapInfo.setUseingCity(mapCity);
        userMapInfo.setUseingProvince(privence);
        userMapInfo.setDownloadCount(1);
        userMapInfo.setCityName(city);
        return userMapInfo;
    }

    /**
     * MAP数据上传
     */
    public void upLoadMap() {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String city = "成都市";
        // Follows the same selection, envelope and delete-on-success flow as upLoadPoi, with map
        // fields in each row and the list under mapDatas.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            city = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            city = MapLocation.getInstance(context).getAMapLocation().getCity();
        }

        JSONObject mainObj = new JSONObject();
        JSONArray array = new JSONArray();
        final List<String> listTime = new ArrayList<>();
        //获取全部地图数据
        List<UserMapInfo> list = NaviDatabaseHelper.getInstance(context).queryAllUserMap();

        try {
            for (int i = 0; i < list.size(); i++) {
                try {
                    //存入不等于当天的且未上传数据
                    if ((DateUtil.parseToMillis(list.get(i).getTime(), "yyyy-MM-dd") < onlyDay())
                            && (list.get(i).getIsUpLoad() == 0)) {
                        listTime.add(list.get(i).getTime());
                        JSONObject object = new JSONObject();
                        object.put("time", list.get(i).getTime());
                        object.put("useingProvince", list.get(i).getUseingProvince());
                        object.put("useingCity", list.get(i).getUseingCity());
                        object.put("cityName", list.get(i).getCityName());
                        object.put("downloadCount", list.get(i).getDownloadCount());
                        array.put(object);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            // dataType is 1 here as in the POI upload; only the list key mapDatas and the target
            // URL set the two requests apart.
            mainObj.put("dataType", "1");
            mainObj.put("province", privence);
            mainObj.put("city", city);
            mainObj.put("lon", "104.06");
            mainObj.put("lat", "30.67");
            mainObj.put("deviceID", "3cfe09dc0a545766ed912db6c32a65b37cc06ae5");
            mainObj.put("vin", "dkkkaodiuodjkahso");
            mainObj.put("token", "ssdsdsad");
            mainObj.put("mapDatas", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebug(TAG, "data:" + mainObj.toString());
        Logger.logDebug(TAG, "time list num：" + listTime.size());
        if (array.length() != 0) {
            UserBehaviorHttpRequest httpRequest = new UserBehaviorHttpRequest();
            httpRequest.setOnUserUpLoadResponseListener(new UserBehaviorHttpRequest.OnUserUpLoadResponseListener() {
                @Override
                public void response(String message) {
                    if (message.equals("SUCCEED")) {
                        //如果服务器成功接收，将本地存储的数据删除
                        for (int j = 0; j < listTime.size(); j++) {
                            // Deletion goes through deleteUserPoi with the USERMAP table name,
                            // once per collected date.
                            NaviDatabaseHelper.getInstance(context).
                                    deleteUserPoi("USERMAP", "time", listTime.get(j));
                        }
                        Logger.logDebug(TAG, "upload map update success");

                    } else {
                        Logger.logDebug(TAG, "upload map update faild");
                    }
                }
            });
            // Sent to the map URL held in JsonMake.
            httpRequest.httpRequest(context, JsonMake.FVW_MAPUP_URL, mainObj.toString());
        } else {
            Logger.logDebug(TAG, "no map data upload");
        }
    }

    /**
     * 行为数据更新（步行）
     */
    public void saveWalkData(int type, int level) {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String city = "成都市";
        // Walk actions are never merged: each call inserts its own row, so one day can hold many
        // walk rows.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            city = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            city = MapLocation.getInstance(context).getAMapLocation().getCity();
        }
        UserWalkInfo userWalkInfo = new UserWalkInfo();

        userWalkInfo.setTime(currentTime);
        userWalkInfo.setIsUpLoad(0);
        userWalkInfo.setUseingCity(city);
        userWalkInfo.setUseingProvince(privence);
        // type receives saveMothd's walkType, and distance receives its level argument unchanged.
        userWalkInfo.setType(type);
        userWalkInfo.setDistance(level);

        NaviDatabaseHelper.getInstance(context).insertUserWalk(userWalkInfo, "USERWALK");
        Logger.logDebug(TAG, "walk data save success");

    }

    /**
     * 行为数据上传（步行）
     */
    public void upLoadWalk() {
        //获取当前省市，如果没有获取到则预设为四川省成都市
        String privence = "四川省";
        String city = "成都市";
        // Follows the same flow as upLoadPoi, with type and distance in each row.
        if (MapLocation.getInstance(context).getAMapLocation() == null) {
            privence = "四川省";
            city = "成都市";
        } else {
            privence = MapLocation.getInstance(context).getAMapLocation().getProvince();
            city = MapLocation.getInstance(context).getAMapLocation().getCity();
        }

        JSONObject mainObj = new JSONObject();
        JSONArray array = new JSONArray();
        final List<String> listTime = new ArrayList<>();
        //获取全部步行数据
        List<UserWalkInfo> list = NaviDatabaseHelper.getInstance(context).queryAllUserWalk();
        Logger.logDebug(TAG, "walk list num：" + list.size());

        try {
            for (int i = 0; i < list.size(); i++) {
                try {
                    //存入不等于当天的且未上传数据
                    if ((DateUtil.parseToMillis(list.get(i).getTime(), "yyyy-MM-dd") < onlyDay())
                            && (list.get(i).getIsUpLoad() == 0)) {
                        listTime.add(list.get(i).getTime());
                        JSONObject object = new JSONObject();
                        object.put("time", list.get(i).getTime());
                        object.put("useingProvince", list.get(i).getUseingProvince());
                        object.put("useingCity", list.get(i).getUseingCity());
                        object.put("type", list.get(i).getType());
                        object.put("distance", list.get(i).getDistance());
                        array.put(object);
                    } else {
                        Logger.logDebug(TAG, "Walk date had upload||today not upload");

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            // dataType 3 and the key walkDatas identify walk data in this request.
            mainObj.put("dataType", "3");
            mainObj.put("province", privence);
            mainObj.put("city", city);
            mainObj.put("lon", "104.06");
            mainObj.put("lat", "30.67");
            mainObj.put("deviceID", "3cfe09dc0a545766ed912db6c32a65b37cc06ae5");
            mainObj.put("vin", "dkkkaodiuodjkahso");
            mainObj.put("token", "ssdsdsad");
            mainObj.put("walkDatas", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebug(TAG, "data:" + mainObj.toString());
        Logger.logDebug(TAG, "time list num：" + listTime.size());
        if (array.length() != 0) {
            UserBehaviorHttpRequest httpRequest = new UserBehaviorHttpRequest();
            httpRequest.setOnUserUpLoadResponseListener(new UserBehaviorHttpRequest.OnUserUpLoadResponseListener() {
                @Override
                public void response(String message) {
                    if (message.equals("SUCCEED")) {
                        //如果服务器成功接收，将本地存储的数据删除
                        for (int j = 0; j < listTime.size(); j++) {
                            // Deletes walk rows through deleteUserWalk by date, once per collected
                            // entry.
                            NaviDatabaseHelper.getInstance(context).
                                    deleteUserWalk("USERWALK", "time", listTime.get(j));
                        }
                        Logger.logDebug(TAG, "up load walk data successful");
                    } else {
                        Logger.logDebug(TAG, "up load walk data faild");
                    }
                }
            });
            httpRequest.httpRequest(context, JsonMake.FVW_WALK_URL, mainObj.toString());
        } else {
            Logger.logDebug(TAG, "no walk data");

        }
    }

    /**
     * 将时间格式化为long，方便比较
     */
    public long onlyDay() {
        // Formats the current instant as yyyy-MM-dd and parses it back, which drops the time of
        // day and gives the start of today as DateUtil parses it. The upload loops call it once
        // per row, and it returns 0 if parsing fails.
        long longTime = 0;
        try {
            longTime = DateUtil.parseToMillis(DateUtil.formatMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd"), "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return longTime;
    }
}
