/*
 * Maps region codes to Chinese names, and Chinese names to English names, for the map packages.
 * Code 0 maps to the name for the whole area. Two hash maps filled in the constructor serve direct
 * lookups, and an embedded JSON text keyed by the same codes serves getRegionName, which picks one
 * of two fields per region and falls back to the code itself. getInstance keeps one shared table,
 * although the public constructor lets callers build more.
 */
package com.priratia.svwentrynaviapp.mapupload.collection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图对应字符串
 */

public class RegionNameTable {
    /**
     * Created on the first getInstance call without locking.
     */
    private static RegionNameTable instance = null;
    /**
     * Keys are the 35 region codes shown, 0 included; getChineseName(3100) returns "上海市", and an
     * unlisted code returns null.
     */
    private Map<Integer, String> codeToChineseName;
    /**
     * Holds 34 entries, one per name in codeToChineseName except the one for code 0, so
     * getEnglishName for that name returns null.
     */
    private Map<String, String> chineseToEnglish = new HashMap<>();

    public RegionNameTable() {
        chineseToEnglish.put("北京市", "Beijing");
        chineseToEnglish.put("天津市", "Tianjin");
        chineseToEnglish.put("河北省", "Hebei");
        chineseToEnglish.put("山西省", "Shanxi");
        chineseToEnglish.put("内蒙古自治区", "Inner Mongolia");
        chineseToEnglish.put("辽宁省", "Liaoning");
        chineseToEnglish.put("吉林省", "Jilin");
        chineseToEnglish.put("黑龙江省", "Heilongjiang");
        chineseToEnglish.put("上海市", "Shanghai");
        chineseToEnglish.put("江苏省", "Jiangsu");
        chineseToEnglish.put("浙江省", "Zhejiang");
        chineseToEnglish.put("安徽省", "Anhui");
        chineseToEnglish.put("福建省", "Fujian");
        chineseToEnglish.put("江西省", "Jiangxi");
        chineseToEnglish.put("山东省", "Shandong");
        chineseToEnglish.put("河南省", "Henan");
        chineseToEnglish.put("湖北省", "Hubei");
        chineseToEnglish.put("湖南省", "Hunan");
        chineseToEnglish.put("广东省", "Guangdong");
        chineseToEnglish.put("广西壮族自治区", "Guangxi");
        chineseToEnglish.put("海南省", "Hainan");
        chineseToEnglish.put("重庆市", "Chongqing");
        chineseToEnglish.put("四川省", "Sichuan");
        chineseToEnglish.put("贵州省", "Guizhou");
        chineseToEnglish.put("云南省", "Yunnan");
        chineseToEnglish.put("西藏自治区", "Tibet");
        chineseToEnglish.put("陕西省", "Shaanxi");
        chineseToEnglish.put("甘肃省", "Gansu");
        chineseToEnglish.put("青海省", "Qinghai");
        chineseToEnglish.put("宁夏回族自治区", "Ningxia");
        chineseToEnglish.put("新疆维吾尔自治区", "Xinjiang");
        chineseToEnglish.put("台湾省", "Taiwan");
        chineseToEnglish.put("香港特别行政区", "Hong Kong");
        chineseToEnglish.put("澳门特别行政区", "Macao");
        codeToChineseName = new HashMap<>();
        // The whole-area entry has a code here but no English entry in chineseToEnglish; its
        // English text exists only in regionJson.
        codeToChineseName.put(0, "全域");
        codeToChineseName.put(1100, "北京市");
        codeToChineseName.put(1200, "天津市");
        codeToChineseName.put(1300, "河北省");
        codeToChineseName.put(1400, "山西省");
        codeToChineseName.put(1500, "内蒙古自治区");
        codeToChineseName.put(2100, "辽宁省");
        codeToChineseName.put(2200, "吉林省");
        codeToChineseName.put(2300, "黑龙江省");
        codeToChineseName.put(3100, "上海市");
        codeToChineseName.put(3200, "江苏省");
        codeToChineseName.put(3300, "浙江省");
        codeToChineseName.put(3400, "安徽省");
        codeToChineseName.put(3500, "福建省");
        codeToChineseName.put(3600, "江西省");
        codeToChineseName.put(3700, "山东省");
        codeToChineseName.put(4100, "河南省");
        codeToChineseName.put(4200, "湖北省");
        codeToChineseName.put(4300, "湖南省");
        codeToChineseName.put(4400, "广东省");
        codeToChineseName.put(4500, "广西壮族自治区");
        codeToChineseName.put(4600, "海南省");
        codeToChineseName.put(5000, "重庆市");
        codeToChineseName.put(5100, "四川省");
        codeToChineseName.put(5200, "贵州省");
        codeToChineseName.put(5300, "云南省");
        codeToChineseName.put(5400, "西藏自治区");
        codeToChineseName.put(6100, "陕西省");
        codeToChineseName.put(6200, "甘肃省");
        codeToChineseName.put(6300, "青海省");
        codeToChineseName.put(6400, "宁夏回族自治区");
        codeToChineseName.put(6500, "新疆维吾尔自治区");
        codeToChineseName.put(7100, "台湾省");
        codeToChineseName.put(8100, "香港特别行政区");
        codeToChineseName.put(8200, "澳门特别行政区");
    }

    public static RegionNameTable getInstance() {
        if (instance == null) {
            instance = new RegionNameTable();
        }
        return instance;
    }

    /**
     * Exact string match on the Chinese name; getEnglishName("广东省") returns "Guangdong", and null
     * or an unknown name returns null.
     */
    public String getEnglishName(String chineseName) {
        return chineseToEnglish.get(chineseName);
    }

    /**
     * The int key is boxed to look up the map, so getChineseName(8200) returns "澳门特别行政区".
     */
    public String getChineseName(int code) {
        return codeToChineseName.get(code);
    }

    /**
     * Package-private cache for the parsed regionJson. It stays null until the first successful
     * parse.
     */
    JSONObject cachedJson = null;
    /**
     * Each top-level key is a region code as a string, and each entry holds two name fields keyed
     * "31" and "182"; getRegionName reads "182" when isEnglish is true and "31" otherwise. This
     * text is the only source for the English name of code 0.
     */
    private String regionJson = new String("{" +
            "    \"1500\": {" +
            "        \"31\": \"内蒙古自治区\"," +
            "        \"182\": \"Inner Mongolia\"" +
            "    }," +
            "    \"7100\": {" +
            "        \"31\": \"台湾省\"," +
            "        \"182\": \"Taiwan\"" +
            "    }," +
            "    \"2100\": {" +
            "        \"31\": \"辽宁省\"," +
            "        \"182\": \"Liaoning\"" +
            "    }," +
            "    \"6300\": {" +
            "        \"31\": \"青海省\"," +
            "        \"182\": \"Qinghai\"" +
            "    }," +
            "    \"1300\": {" +
            "        \"31\": \"河北省\"," +
            "        \"182\": \"Hebei\"" +
            "    }," +
            "    \"2300\": {" +
            "        \"31\": \"黑龙江省\"," +
            "        \"182\": \"Heilongjiang\"" +
            "    }," +
            "    \"1200\": {" +
            "        \"31\": \"天津市\"," +
            "        \"182\": \"Tianjin\"" +
            "    }," +
            "    \"8100\": {" +
            "        \"31\": \"香港特别行政区\"," +
            "        \"182\": \"Hong Kong\"" +
            "    }," +
            "    \"3300\": {" +
            "        \"31\": \"浙江省\"," +
            "        \"182\": \"Zhejiang\"" +
            "    }," +
            "    \"3600\": {" +
            "        \"31\": \"江西省\"," +
            "        \"182\": \"Jiangxi\"" +
            "    }," +
            "    \"6400\": {" +
            "        \"31\": \"宁夏回族自治区\"," +
            "        \"182\": \"Ningxia\"" +
            "    }," +
            "    \"3200\": {" +
            "        \"31\": \"江苏省\"," +
            "        \"182\": \"Jiangsu\"" +
            "    }," +
            "    \"6100\": {" +
            "        \"31\": \"陕西省\"," +
            "        \"182\": \"Shaanxi\"" +
            "    }," +
            "    \"3400\": {" +
            "        \"31\": \"安徽省\"," +
            "        \"182\": \"Anhui\"" +
            "    }," +
            "    \"1100\": {" +
            "        \"31\": \"北京市\"," +
            "        \"182\": \"Beijing\"" +
            "    }," +
            "    \"4500\": {" +
            "        \"31\": \"广西壮族自治区\"," +
            "        \"182\": \"Guangxi\"" +
            "    }," +
            "    \"3700\": {" +
            "        \"31\": \"山东省\"," +
            "        \"182\": \"Shandong\"" +
            "    }," +
            "    \"4600\": {" +
            "        \"31\": \"海南省\"," +
            "        \"182\": \"Hainan\"" +
            "    }," +
            "    \"4100\": {" +
            "        \"31\": \"河南省\"," +
            "        \"182\": \"Henan\"" +
            "    }," +
            "    \"3500\": {" +
            "        \"31\": \"福建省\"," +
            "        \"182\": \"Fujian\"" +
            "    }," +
            "    \"4400\": {" +
            "        \"31\": \"广东省\"," +
            "        \"182\": \"Guangdong\"" +
            "    }," +
            "    \"3100\": {" +
            "        \"31\": \"上海市\"," +
            "        \"182\": \"Shanghai\"" +
            "    }," +
            "    \"6200\": {" +
            "        \"31\": \"甘肃省\"," +
            "        \"182\": \"Gansu\"" +
            "    }," +
            "    \"4200\": {" +
            "        \"31\": \"湖北省\"," +
            "        \"182\": \"Hubei\"" +
            "    }," +
            "    \"8200\": {" +
            "        \"31\": \"澳门特别行政区\"," +
            "        \"182\": \"Macao\"" +
            "    }," +
            "    \"4300\": {" +
            "        \"31\": \"湖南省\"," +
            "        \"182\": \"Hunan\"" +
            "    }," +
            "    \"6500\": {" +
            "        \"31\": \"新疆维吾尔自治区\"," +
            "        \"182\": \"Xinjiang\"" +
            "    }," +
            "    \"5300\": {" +
            "        \"31\": \"云南省\"," +
            "        \"182\": \"Yunnan\"" +
            "    }," +
            "    \"5400\": {" +
            "        \"31\": \"西藏自治区\"," +
            "        \"182\": \"Tibet\"" +
            "    }," +
            "    \"5200\": {" +
            "        \"31\": \"贵州省\"," +
            "        \"182\": \"Guizhou\"" +
            "    }," +
            "    \"1400\": {" +
            "        \"31\": \"山西省\"," +
            "        \"182\": \"Shanxi\"" +
            "    }," +
            "    \"5100\": {" +
            "        \"31\": \"四川省\"," +
            "        \"182\": \"Sichuan\"" +
            "    }," +
            "    \"5000\": {" +
            "        \"31\": \"重庆市\"," +
            "        \"182\": \"Chongqing\"" +
            "    }," +
            "    \"2200\": {" +
            "        \"31\": \"吉林省\"," +
            "        \"182\": \"Jilin\"" +
            "    }," +
            "    \"0\": {" +
            "        \"31\": \"全域\"," +
            "        \"182\": \"All basic package\"" +
            "    }" +
            "}");

    public JSONObject getJsonObject() {
        // A failed parse leaves the cache null, so the next call parses again and the method
        // returns null meanwhile.
        if (cachedJson == null) {
            try {
                cachedJson = new JSONObject(regionJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedJson;
    }

    /**
     * Uses the JSON text, not the two maps. getRegionName(4400, true) returns "Guangdong",
     * getRegionName(4400, false) returns "广东省", and getRegionName(0, true) returns "All basic
     * package".
     */
    public String getRegionName(int regionCode, boolean isEnglish) {
        String name = "";
        try {
            // Concatenating with "" turns the int into the string key the JSON uses; an unknown
            // code makes getJSONObject throw JSONException.
            JSONObject jsonObject = getJsonObject().getJSONObject("" + regionCode);

            if (isEnglish) {
                name = jsonObject.getString("182");
            } else {
                name = jsonObject.getString("31");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any lookup failure returns the code as text, so getRegionName(9999, false) gives
            // "9999".
            name = "" + regionCode;
        }
        return name;
    }
}
