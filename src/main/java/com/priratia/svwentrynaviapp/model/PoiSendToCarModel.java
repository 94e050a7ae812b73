/*
 * Records one place sent to the car, with an id, send time, send status and the PoiInfo. The
 * PoiInfo can be held as an object or round-tripped through Gson JSON text. toJSONString builds
 * the message payload from the PoiInfo fields plus the phone's model, manufacturer and current
 * timestamp. poiModel must be set before toJSONString is called, because its getters are used
 * there without a null check.
 */
package com.priratia.svwentrynaviapp.model;

import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.fromhu.TypeCodeManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.usbaccessarylibrary.util.DeviceUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSendToCarModel implements Serializable {
    private int id;
    private long sendTime;
    private int sendStatus;

    private PoiInfo poiModel;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PoiInfo getPoiModel() {
        return poiModel;
    }

    public void setPoiModel(PoiInfo poiModel) {
        this.poiModel = poiModel;
    }

    /**
     * Returns null if Gson throws, and only logs the error; a null poiModel gives the text "null".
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


    /**
     * On a parse exception the old poiModel is kept. Null or empty text sets it to null.
     */
    public void setPoiModel(String poiModel) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            this.poiModel = gson.fromJson(poiModel, PoiInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PoiSendToCarModel", "setPoiModel Exception:" + e.getMessage());
        }
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Builds {"data":[{...}]} with exactly one object. Each text field falls back to "" when
     * CommonUtils2.isNullOrEmpty accepts it, so every key is always present.
     */
    public String toJSONString() {
        JSONObject rootObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // The array is attached before it is filled, so later puts show in the output. If a
            // JSONException occurs, the object being built has not yet been added, and the result
            // is {"data":[]}.
            rootObject.put("data", jsonArray);
            for (int i = 0; i < 1; i++) {
                JSONObject jsonObject = new JSONObject();
                if (!CommonUtils2.isNullOrEmpty(poiModel.getPoiId())) {
                    jsonObject.put("poiid", poiModel.getPoiId());
                } else {
                    jsonObject.put("poiid", "");
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getDistrict())) {
                    jsonObject.put("adname", poiModel.getDistrict());
                } else {
                    jsonObject.put("adname", "");
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getCity())) {
                    jsonObject.put("cityname", poiModel.getCity());
                } else {
                    jsonObject.put("cityname", "");
                }
                if (poiModel.getLocation() != null) {
                    // Latitude comes first, then a comma, then longitude. A missing location gives
                    // "0,0".
                    jsonObject.put("position", poiModel.getLocation().getLatitude() + "," + poiModel.getLocation().getLongitude());
                } else {
                    jsonObject.put("position", "0,0");
                }

                if (!CommonUtils2.isNullOrEmpty(poiModel.getTel())) {
                    jsonObject.put("tel", poiModel.getTel());
                } else {
                    jsonObject.put("tel", "");
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getProvince())) {
                    jsonObject.put("provincename", poiModel.getProvince());
                } else {
                    jsonObject.put("provincename", "");
                }

                if (!CommonUtils2.isNullOrEmpty(poiModel.getName())) {
                    jsonObject.put("title", poiModel.getName());
                } else {
                    jsonObject.put("title", "");
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getTypeCode())) {
                    // The type code is translated by TypeCodeManager. When there is no code, the
                    // number 0 is written instead of a string.
                    jsonObject.put("typedes", TypeCodeManager.getInstance(MyApp.getAppContext()).getTypeCode(poiModel.getTypeCode()));
                } else {
                    jsonObject.put("typedes", 0);
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getAddress())) {

                    // The "no data for this location" placeholder address, in either of its two
                    // language forms, is sent as an empty snippet.
                    if ("该位置暂无数据！".equals(poiModel.getAddress())|| "There is no data of this location!".equals(poiModel.getAddress())) {
                        jsonObject.put("snippet", "");
                    } else {
                        jsonObject.put("snippet", poiModel.getAddress());
                    }
                } else {
                    jsonObject.put("snippet", "");
                }
                // These three device values are filled in at call time, so two calls on the same
                // model can produce different sendtime values.
                jsonObject.put("phonemodel", DeviceUtil.getDeviceModel());
                jsonObject.put("phonename", DeviceUtil.getDeviceManufacturer());
                jsonObject.put("sendtime", DeviceUtil.currentTimestamp());

                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            Logger.logError("POISTCManager", "jsonstring Exception:" + e.getMessage());
            e.printStackTrace();
        }
        return rootObject.toString();
    }
}
