/*
 * Builds a fixed JSON descriptor for appointments; appointmentsPath is a separate public string
 * constant.
 */
package com.priratia.usbaccessarylibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsJsonBuilder {

    public static String appointmentsPath = "/lcnsnavigation/schedule/appointments";

    public static String toJson() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, so the method still returns the text of whatever fields
        // were put before it.
        try {
            jsonObject.put("name","appointments");
            // The timestamp field holds the literal text "timestamp", not a real time.
            jsonObject.put("timestamp","timestamp");
            jsonObject.put("version",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
