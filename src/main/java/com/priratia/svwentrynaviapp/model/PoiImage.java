/*
 * A titled image of a place; only url has a getter, so the title is read back only through
 * serialization.
 */
package com.priratia.svwentrynaviapp.model;

import java.io.Serializable;

public class PoiImage implements Serializable {
    private String title;
    private String url;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
