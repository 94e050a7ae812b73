/*
 * Holds a single walk event with its location and day. Unlike the map and POI records, each walk
 * gets its own row and no counter is merged.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import java.io.Serializable;

//行为管理－步行数据
public class UserWalkInfo implements Serializable{
    /**
     * yyyy-MM-dd day string, used for upload selection and deletion.
     */
    private String time;//数据插入时间
    private String useingProvince;//用户使用时的省
    private String useingCity;//用户使用时的市
    private int type;//用户步行类型
    /**
     * Filled from saveMothd's level argument.
     */
    private int distance;//用户步行距离
    /**
     * Set to 0 when saved; an upload sends only rows at 0 from before today.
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getIsUpLoad() {
        return isUpLoad;
    }

    public void setIsUpLoad(int isUpLoad) {
        this.isUpLoad = isUpLoad;
    }
}
