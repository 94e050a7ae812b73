// Stand-in for AMap's com.amap.api.maps.AMap (AMap 3D map SDK), a renderer: this plain map draws
// nothing. It keeps markers, lines and the camera, and fires the listeners later on the main
// looper: map loaded after MapView.onCreate, camera change after each camera move, my location
// (the DeviceFix position) while my-location is on, and marker, place-label, click and long-click
// events for taps on the MapView.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.location.DeviceFix;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NavigateArrow;
import com.amap.api.maps.model.NavigateArrowOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.PlaceStore;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    /**
     * The map counts as loaded this long after MapView.onCreate.
     */
    static final long LOAD_DELAY_MS = 300;
    private static final float MIN_ZOOM = 3f;
    private static final long LONG_PRESS_MS = 500;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<NavigateArrow> arrows = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private float maxZoom = 19f;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean fixPending;
    private boolean trafficEnabled;
    private boolean loaded;

    private OnMapLoadedListener mapLoadedListener;
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnPOIClickListener poiClickListener;
    private OnMapLongClickListener longClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationListener;

    private float downX;
    private float downY;
    private long downTime;
    private boolean dragged;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomLevel(float zoom) {
        maxZoom = zoom;
    }

    /**
     * showBuildings and showIndoorMap change nothing here, as nothing is drawn, unlike the AMap
     * SDK, which toggles those layers.
     */
    public void showBuildings(boolean enabled) {
    }

    public void showIndoorMap(boolean enabled) {
    }

    public void runOnDrawFrame() {
    }

    public void setTrafficEnabled(boolean enabled) {
        // The flag is only stored here and nothing reads it, whereas the AMap SDK shows or hides
        // its traffic layer.
        trafficEnabled = enabled;
    }

    public String getMapContentApprovalNumber() {
        // Returns fixed text here, unlike the AMap SDK, which returns the approval number of its
        // map content.
        return "AMap stand-in";
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        reportMyLocation();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnPOIClickListener(OnPOIClickListener listener) {
        poiClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
        reportMyLocation();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = clamp(update.change.apply(camera, width(), height()));
        reportCamera();
    }

    /**
     * May be called from any thread; the camera changes on the main looper.
     */
    public void animateCamera(final CameraUpdate update) {
        // The camera jumps once, on a later main-looper turn, with no animation steps, while the
        // AMap SDK moves the camera gradually.
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveCamera(update);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public NavigateArrow addNavigateArrow(NavigateArrowOptions options) {
        NavigateArrow arrow = new NavigateArrow(arrows, options);
        arrows.add(arrow);
        return arrow;
    }

    void onCreate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
                reportCamera();
            }
        }, LOAD_DELAY_MS);
    }

    void onResume() {
        reportMyLocation();
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        markers.clear();
        polylines.clear();
        arrows.clear();
    }

    private void reportCamera() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded && cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                    cameraChangeListener.onCameraChangeFinish(camera);
                }
            }
        });
    }

    private void reportMyLocation() {
        // One position arrives per enable, listener set or onResume, and no more; the AMap SDK
        // keeps reporting at the MyLocationStyle interval. The style is kept here but never used.
        if (!myLocationEnabled || myLocationListener == null || fixPending) {
            return;
        }
        fixPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fixPending = false;
                if (myLocationEnabled && myLocationListener != null) {
                    myLocationListener.onMyLocationChange(DeviceFix.asMapLocation());
                }
            }
        }, DeviceFix.FIX_DELAY_MS);
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
        return zoom == position.zoom ? position : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The point under a view position: the middle of the view shows the camera target.
     */
    private LatLng latLngAt(float px, float py) {
        double x = Projection.x(camera.target.longitude, camera.zoom) + px - width() / 2.0;
        double y = Projection.y(camera.target.latitude, camera.zoom) + py - height() / 2.0;
        return Projection.latLng(x, y, camera.zoom);
    }

    private double screenDistance(LatLng a, LatLng b) {
        double dx = Projection.x(a.longitude, camera.zoom) - Projection.x(b.longitude, camera.zoom);
        double dy = Projection.y(a.latitude, camera.zoom) - Projection.y(b.latitude, camera.zoom);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Touches on the MapView: a drag pans the camera, a short tap hits the top marker within reach,
     * else a place label, else the map; a long press is a long click.
     */
    boolean onTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only one-finger drags pan the camera here; pinch, rotate and tilt gestures do
                // nothing, unlike the AMap SDK.
                if (uiSettings.scrollGestures && (dragged || Math.hypot(event.getX() - downX, event.getY() - downY) > reach / 2)) {
                    dragged = true;
                    LatLng target = latLngAt(width() / 2f - (event.getX() - downX), height() / 2f - (event.getY() - downY));
                    camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
                    downX = event.getX();
                    downY = event.getY();
                    reportCamera();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    tap(latLngAt(event.getX(), event.getY()), event.getEventTime() - downTime >= LONG_PRESS_MS, reach);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(LatLng at, boolean longPress, float reach) {
        if (longPress) {
            if (longClickListener != null) {
                longClickListener.onMapLongClick(at);
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null && screenDistance(marker.getPosition(), at) <= reach) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        // Place-label taps here search PlaceStore's places within reach, and the nearest wins,
        // while the AMap SDK hits the labels it has drawn.
        if (poiClickListener != null) {
            PlaceStore.Place best = null;
            double bestDistance = reach;
            for (PlaceStore.Place place : PlaceStore.places()) {
                double d = screenDistance(new LatLng(place.latitude, place.longitude), at);
                if (d <= bestDistance) {
                    best = place;
                    bestDistance = d;
                }
            }
            if (best != null) {
                poiClickListener.onPOIClick(new Poi(best.title(), new LatLng(best.latitude, best.longitude), best.id));
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(at);
        }
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnPOIClickListener {
        void onPOIClick(Poi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
