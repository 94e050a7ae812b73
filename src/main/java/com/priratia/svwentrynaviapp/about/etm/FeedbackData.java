/*
 * Collects the fields of one feedback report through setters and turns them into a single JSON
 * object string with toJson. All values are strings, including lat and lon, so they go out exactly
 * as they were set.
 */
package com.priratia.svwentrynaviapp.about.etm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 用户反馈内容：联系方式、反馈文本、已上传图片的URL和当前位置
 */
public class FeedbackData {
    private String contact;
    private String content;
    private String city;
    private String province;
    private String lat;
    private String lon;
    private List<String> pictureUrls;

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setPictureUrls(List<String> pictureUrls) {
        this.pictureUrls = pictureUrls;
    }

    /**
     * Fields never set are left out; the picture URLs go as an array.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("contact", contact);
            object.put("content", content);
            object.put("city", city);
            object.put("province", province);
            object.put("lat", lat);
            object.put("lon", lon);
            // A null list leaves the key out; an empty list gives an empty array.
            if (pictureUrls != null) {
                object.put("pictureUrls", new JSONArray(pictureUrls));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
