// Stand-in for AMap's com.amap.api.maps.model.Marker (AMap 3D map SDK): a marker kept in the
// map's list; getPosition returns the very LatLng it was given.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String snippet;
    private String title;
    private boolean visible;
    private boolean removed;

    /**
     * The options' anchor and draggable flag are not kept, whereas the SDK's marker applies both.
     */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.snippet = options.snippet;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    /**
     * Moves this marker to the end of the map's list, which is drawn last and hit first.
     */
    public void setToTop() {
        if (!removed && owner.remove(this)) {
            owner.add(this);
        }
    }

    public void remove() {
        removed = true;
        owner.remove(this);
    }

    public void destroy() {
        remove();
    }
}
