// Stand-in for AMap's com.amap.api.maps.MapView (AMap 3D map SDK): an empty view holding the plain
// AMap stand-in. It inflates from layouts and passes its touches to the map.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private AMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap().onCreate();
    }

    public void onResume() {
        getMap().onResume();
    }

    /**
     * Empty; the SDK's MapView pauses its rendering here.
     */
    public void onPause() {
    }

    public void onDestroy() {
        getMap().onDestroy();
    }

    /**
     * Saves nothing; the SDK's view stores its map state in outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getMap().onTouch(event);
    }
}
