/*
 * Holds one reminder: id, title, start and creation times, a note, the attached PoiInfo, and
 * several reminder and repeat settings. The stop-repeat settings come as an int count plus two
 * string fields. The PoiInfo can be set directly or from Gson JSON text and read back the same
 * way, so it can be stored as a single text column. Everything else is kept as is, with no checks
 * on values.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.Serializable;


public class ReminderModel implements Serializable {
    private int id;
    private String title;
    /**
     * Kept as a long, as is creatTime; these setters do not check ranges, so a start time earlier
     * than the creation time is accepted.
     */
    private long starttime;
    private long creatTime;
    private String note;

    /**
     * The only field that gets JSON conversion; every other field is a plain value returned
     * exactly as it was set.
     */
    private PoiInfo poiModel;

    private String selfdefinedData;
    private int remindNum;

    private String selfRemindString;

    private int repeatNum;

    private int stoprepeatNum;

    private String stoprepeatTime;

    private String stoprepeatCount;

    public PoiInfo getPoiModel() {
        return poiModel;
    }

    /**
     * Returns null when new Gson().toJson(...) throws. The failure is only logged, so callers must
     * handle null.
     */
    public String getPoiModelString() {
        String poiModelContent = null;
        try {
            poiModelContent = new com.google.gson.Gson().toJson(poiModel);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PoiSendToCarModel", "getPoiModelString Exception:" + e.getMessage());
        }
        return poiModelContent;
    }

    public void setPoiModel(PoiInfo poiModel) {
        this.poiModel = poiModel;
    }

    /**
     * If Gson throws, the exception is logged and the previous poiModel stays in place. Null or
     * empty text leaves poiModel null. Text made by getPoiModelString gives back an equivalent
     * PoiInfo.
     */
    public void setPoiModel(String poiModel) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            this.poiModel = gson.fromJson(poiModel, PoiInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("SearchHistoryModel", "setPoiModel Exception:" + e.getMessage());
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getRemindNum() {
        return remindNum;
    }

    public void setRemindNum(int remindNum) {
        this.remindNum = remindNum;
    }

    public String getSelfRemindString() {
        return selfRemindString;
    }

    public void setSelfRemindString(String selfRemindString) {
        this.selfRemindString = selfRemindString;
    }

    public int getRepeatNum() {
        return repeatNum;
    }

    public void setRepeatNum(int repeatNum) {
        this.repeatNum = repeatNum;
    }

    public String getSelfdefinedData() {
        return selfdefinedData;
    }

    public void setSelfdefinedData(String selfdefinedData) {
        this.selfdefinedData = selfdefinedData;
    }

    public int getStoprepeatNum() {
        return stoprepeatNum;
    }

    public void setStoprepeatNum(int stoprepeatNum) {
        this.stoprepeatNum = stoprepeatNum;
    }

    public String getStoprepeatTime() {
        return stoprepeatTime;
    }

    public void setStoprepeatTime(String stoprepeatTime) {
        this.stoprepeatTime = stoprepeatTime;
    }

    public String getStoprepeatCount() {
        return stoprepeatCount;
    }

    public void setStoprepeatCount(String stoprepeatCount) {
        this.stoprepeatCount = stoprepeatCount;
    }
}
