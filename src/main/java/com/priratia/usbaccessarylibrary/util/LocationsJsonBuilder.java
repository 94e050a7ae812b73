/*
 * Returns JSON text whose only field is name set to "locations". If put throws, the JSONException
 * is printed and the result is "{}".
 */
package com.priratia.usbaccessarylibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsJsonBuilder {
    public static String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "locations");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
