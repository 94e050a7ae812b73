/*
 * Holds one day's map-download record for one downloaded city, which UserBehaviorManager creates,
 * increments and reads back for upload. downloadCount starts at 1 and grows by one for each repeat
 * download of the same map that day.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import java.io.Serializable;

//行为管理－地图下载更新
public class UserMapInfo implements Serializable{
    /**
     * yyyy-MM-dd day string; an upload compares it with today and deletes sent rows by it.
     */
    private String time;//数据插入时间
    private String useingProvince;//用户使用时的省
    private String useingCity;//用户使用时的市
    private String cityName;//下载的地图名称（以市为单位）
    private int downloadCount;//地图下载次数
    /**
     * Set to 0 on every save; only rows still at 0 are uploaded.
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

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getIsUpLoad() {
        return isUpLoad;
    }

    public void setIsUpLoad(int isUpLoad) {
        this.isUpLoad = isUpLoad;
    }
}
