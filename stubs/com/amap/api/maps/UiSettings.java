// Stand-in for AMap's com.amap.api.maps.UiSettings (AMap 3D map SDK). The plain map draws no
// controls; scroll and zoom gestures are honoured by its touch handling.
package com.amap.api.maps;

public final class UiSettings {
    boolean scrollGestures = true;

    UiSettings() {
    }

    /**
     * Empty here; the SDK's UiSettings shows or hides the scale control.
     */
    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    /**
     * Only scrolling is switched here; the SDK also switches zoom, rotate and tilt gestures.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setGestureScaleByMapCenter(boolean enabled) {
    }

    public void setIndoorSwitchEnabled(boolean enabled) {
    }
}
