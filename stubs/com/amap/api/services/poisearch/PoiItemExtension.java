// Stand-in for AMap's com.amap.api.services.poisearch.PoiItemExtension (AMap search SDK). The
// places data file has no ratings, so the search stand-in never returns one.
package com.amap.api.services.poisearch;

public class PoiItemExtension {
    private String rating;
    private String opentime;

    public String getmRating() {
        return rating;
    }

    public String getOpentime() {
        return opentime;
    }
}
