// Stand-in for AMap's com.amap.api.services.core.ServiceSettings (AMap search SDK): the answer
// language of the search stand-in ("zh-CN" or "en").
package com.amap.api.services.core;

public class ServiceSettings {
    private static ServiceSettings instance;
    private String language = "zh-CN";

    public static synchronized ServiceSettings getInstance() {
        if (instance == null) {
            instance = new ServiceSettings();
        }
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
