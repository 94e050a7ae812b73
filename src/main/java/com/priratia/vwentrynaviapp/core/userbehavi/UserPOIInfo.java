/*
 * Holds one day's POI-search counts for one province-city pair. UserBehaviorManager creates it
 * with one count at 1, adds one for each later search from the same place that day, and uploads it
 * once the day has passed.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import java.io.Serializable;

//行为管理－POI搜索更新
public class UserPOIInfo  implements Serializable {
    /**
     * yyyy-MM-dd day string, used as the key both for merging and for deleting after upload.
     */
    private String time;//数据插入时的时间
    private String useingProvince;//用户使用时的省
    private String useingCity;//用户使用时的市
    private int offlineCount;//离线POI搜索次数
    private int onlineCount;//在线POI搜索次数
    /**
     * Set to 0 on every save; only rows at 0 are uploaded.
     */
    private int isUpLoad;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUseingProvince() {
        return useingProvince;
    }

    public void setUseingProvince(String useingProvince) {
        this.useingProvince = useingProvince;
    }

    public String getUseingCity() {
        return useingCity;
    }

    public void setUseingCity(String useingCity) {
        this.useingCity = useingCity;
    }

    public int getOfflineCount() {
        return offlineCount;
    }

    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public int getIsUpLoad() {
        return isUpLoad;
    }

    public void setIsUpLoad(int isUpLoad) {
        this.isUpLoad = isUpLoad;
    }
}
