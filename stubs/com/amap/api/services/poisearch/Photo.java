// Stand-in for AMap's com.amap.api.services.poisearch.Photo (AMap search SDK). The places data
// file has no photos, so the search stand-in never returns one.
package com.amap.api.services.poisearch;

public class Photo {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
