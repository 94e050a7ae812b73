/*
 * Carries what SharePopWindow shares: url, title, location and content strings, plus an optional
 * thumbnail bitmap. SharePopWindow joins the strings into message text, and when the thumbnail is
 * null it uses the app logo for WeChat shares.
 */
package com.priratia.svwentrynaviapp.share.model;

import android.graphics.Bitmap;

public class ShareInfo {
    private String url;
    private String title;
    private String location;
    private String content;
    private Bitmap thumbnail;

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public String getLocation() {
        return location;
    }

    public String getContent() {
        return content;
    }
}
