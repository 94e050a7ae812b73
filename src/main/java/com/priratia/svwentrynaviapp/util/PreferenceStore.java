/*
 * Wraps one SharedPreferences file named "vwentrynavi". Its prefs and editor are held in static
 * fields shared by every instance and by the static helpers. Instance setters depend on the
 * constructor having run at least once, because only the constructor creates the editor. Each
 * setter commits synchronously. Car and parking positions are each spread over five keys and read
 * back as one object only when all five hold non-default values.
 */
package com.priratia.svwentrynaviapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priratia.svwentrynaviapp.fromhu.AutoInformation;
import com.priratia.svwentrynaviapp.fromhu.CarInformation;
import com.priratia.svwentrynaviapp.log.Logger;

public class PreferenceStore {

    /**
     * Static, so the first context used decides the instance kept for the whole process.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;


    /**
     * Sets only prefs, not editor, so instance setters still need the constructor to have run.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null)
            prefs = context.getSharedPreferences("vwentrynavi", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Uses the application context, but if getPrefs ran first, the instance it opened is reused.
     */
    public PreferenceStore(Context context) {
        if (prefs == null)
            prefs = context.getApplicationContext().getSharedPreferences("vwentrynavi", Context.MODE_PRIVATE);
        if (editor == null)
            editor = prefs.edit();
    }

    public String getFeedback() {

        return prefs.getString("feedback", null);
    }

    public void setFeedback(String string) {
        editor.putString("feedback", string);
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    public String getFeedbackTel() {

        return prefs.getString("feedbacktel", null);
    }

    public void setFeedbackTel(String tel) {
        editor.putString("feedbacktel", tel);
        editor.commit();
    }

    public void setCodingValue(String string) {
        // Writes nothing when CommonUtils2.isNullOrEmpty returns true, so the earlier stored value
        // stays.
        if(!CommonUtils2.isNullOrEmpty(string)){
            editor.putString("codingValue", string);
            editor.commit();
        }
    }


    public String getCodingValue() {

        return prefs.getString("codingValue", null);
    }

    /***
     * 获取车辆位置信息
     *
     * @return 返回车位信息
     */
    public CarInformation getCarLocInfo() {
        String carLocName = prefs.getString("CarLocName", null);
        String carLocation = prefs.getString("CarLocation", null);
        // Stored as float, so coordinates keep about seven significant digits. 0 also serves as
        // "missing".
        double carLatitude = prefs.getFloat("CarLatitude", 0);
        double carLongitude = prefs.getFloat("CarLongitude", 0);
        long carSandTime = prefs.getLong("CarSandTime", 0);
        // Any one of the five keys absent or zero makes the result null. A coordinate of exactly 0
        // therefore reads as no saved position.
        if (carLocName == null || carLocation == null || carLatitude == 0 || carLongitude == 0 || carSandTime == 0)
            return null;
        else return new CarInformation(carLocName, carLocation, carLatitude, carLongitude, carSandTime);
    }

    /***
     * 获取车辆停车位信息
     *
     * @return 返回停车车位信息
     */
    public AutoInformation getAutoInfo() {
        String autoName = prefs.getString("AutoName", null);
        String autoLocation = prefs.getString("AutoLocation", null);
        double autoLatitude = prefs.getFloat("AutoLatitude", 0);
        double autoLongitude = prefs.getFloat("AutoLongitude", 0);
        long autoTime = prefs.getLong("AutoTime", 0);
        if (autoName == null || autoLocation == null || autoLatitude == 0 || autoLongitude == 0 || autoTime == 0)
            return null;
        else return new AutoInformation(autoName, autoLocation, autoLatitude, autoLongitude, autoTime);
    }

    /***
     * 保存车位信息
     *
     * @param autoInformation
     */
    public void saveCarLoc(CarInformation autoInformation) {
        // A null argument is only logged and nothing is written.
        if (autoInformation == null)
            Logger.logError("LMNManager", "saveCarLoc carInformation is null!");
        else {
            String carLocName = autoInformation.getCarLocName();
            String carLocation = autoInformation.getCarLocation();
            double carLatitude = autoInformation.getCarLatitude();
            double carLongitude = autoInformation.getCarLongitude();
            long carSandTime = autoInformation.getCarSandTime();


            editor.putString("CarLocName", carLocName);
            editor.putString("CarLocation", carLocation);
            // The double is narrowed to float, matching getFloat in getCarLocInfo.
            editor.putFloat("CarLatitude", (float) carLatitude);
            editor.putFloat("CarLongitude", (float) carLongitude);
            editor.putLong("CarSandTime", carSandTime);
            editor.commit();
        }
    }

    /***
     * 保存停车位信息
     *
     * @param autoInformation
     */
    public void saveAuto(AutoInformation autoInformation) {
        if (autoInformation == null)
            Logger.logError("LMNManager", "saveAuto autoInformation is null!");
        else {
            String autoName = autoInformation.getAutoName();
            String autoLocation = autoInformation.getAutoLocation();
            double autoLatitude = autoInformation.getAutoLatitude();
            double autoLongitude = autoInformation.getAutoLongitude();
            long autoTime = autoInformation.getAutoTime();


            editor.putString("AutoName", autoName);
            editor.putString("AutoLocation", autoLocation);
            // Same float narrowing as saveCarLoc, read back by getAutoInfo.
            editor.putFloat("AutoLatitude", (float) autoLatitude);
            editor.putFloat("AutoLongitude", (float) autoLongitude);
            editor.putLong("AutoTime", autoTime);
            editor.commit();
        }
    }

    /**
     * 获取导航放大级别
     */
    public int getScale() {

        // Returns 16 when no scale has been saved.
        return prefs.getInt("scale", 16);
    }

    public void setScale(int scale) {
        editor.putInt("scale", scale);
        editor.commit();
    }

    /***
     * 获取tmc开关状态
     */
    public boolean getTmc() {
        return prefs.getBoolean("TMC", false);
    }

    public void setTmc(boolean done) {
        editor.putBoolean("TMC", done);
        editor.commit();
    }

    public void setStcWait(boolean stcwait) {
        editor.putBoolean("STCWait", stcwait);
        editor.commit();
    }

    public boolean isStcWait() {
        // Defaults to true when unset, as DownloadSet does, whereas TMC and MapUpdateWarmStatus
        // default to false.
        return prefs.getBoolean("STCWait", true);
    }


    public void setDownloadSet(boolean downloadSet) {
        editor.putBoolean("DownloadSet", downloadSet);
        editor.commit();
    }

    public boolean isDownloadSetEnabled() {
        return prefs.getBoolean("DownloadSet", true);
    }

    /**
     * Static path for callers without an instance; it goes through getPrefs, so no editor is
     * needed.
     */
    public static boolean readDownloadSet(Context context) {
        return getPrefs(context).getBoolean("DownloadSet", true);
    }


    public int getSeverType() {
        // Returns 2 when unset.
        return prefs.getInt("severType", 2);
    }

    public void setSeverType(int type) {
        editor.putInt("severType", type);
        editor.commit();
    }


    public boolean getMapUpdateWarmStatus() {
        boolean mapUpdateWarmStatus = prefs.getBoolean("MapUpdateWarmStatus", false);
        Logger.logError("MapUpLoadActivity showWarmDialog", "getMapUpdateWarmStatus " + mapUpdateWarmStatus);
        return mapUpdateWarmStatus;
    }

    public void setMapUpdateWarmStatus(boolean mapUpdateWarmStatus) {
        editor.putBoolean("MapUpdateWarmStatus", mapUpdateWarmStatus);
        editor.commit();
    }

}
