/*
 * Shows an AMap map with a stored destination point and, when the show type is 2, a stored car
 * point, and plans a walking route from the device location to whichever point is selected. Stored
 * points come from PreferenceStore, the show type from the LMNManager singleton, and the start
 * point from the MapLocation singleton, which onMyLocationChange feeds and moveCameraToFit copies
 * into startLatLng. Route work waits for the map-loaded callback, which runs resetRoute; a marker
 * click or a show-type change from LMNManager runs the same flow again. A drawn route fills
 * walkSteps, which gates the buttons for the in-app navigation and step-list screens, while a side
 * panel passes the destination to external map apps found installed on the device.
 */
package com.priratia.svwentrynaviapp.lastmile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.fromhu.AutoInformation;
import com.priratia.svwentrynaviapp.fromhu.CarInformation;
import com.priratia.svwentrynaviapp.fromhu.LMNManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.map.WalkRouteSearcher;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from every button bound in bindClickListeners and device location updates from
 * the AMap map; permission results arrive through the compat callback interface it declares.
 */
public class LastMileActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,View.OnClickListener,
        AMap.OnMyLocationChangeListener{
    private String logTag = "LastMileActivityTag";
    private Context context;

    private MapView mapView;
    private AMap aMap;
    private Marker carMarker;
    private Marker autoMarker;

    private WalkRouteSearcher walkRouteSearcher;
    /**
     * Selects which point the route goes to: 1 means the car point and 2 the destination point,
     * set by resetRoute, onMarkerSelected and read by the other-navi click cases and
     * drawWalkRoute.
     */
    private int routeType = 0;
    private String endName;
    private LatLng carLatLng;
    private LatLng autoLatLng;
    /**
     * Current device position, refreshed from MapLocation on each moveCameraToFit call; null until
     * a location fix has been stored there.
     */
    private LatLng startLatLng;
    /**
     * Point the route ends at; it is passed to the navigation and detail screens and is set from
     * carLatLng or autoLatLng.
     */
    private LatLng endLatLng;

    private LoadingDialog loadingDialog;
    private Bitmap carMarkerIcon;
    private Bitmap autoMarkerIcon;

    private CarInformation carInfo;
    private AutoInformation autoInfo;

    private PreferenceStore dataManager;

    /**
     * Traffic layer state, mirrored to the map and persisted through PreferenceStore.setTmc so it
     * survives restarts.
     */
    private boolean roadOn = false;
    private TextView titleView;
    private RelativeLayout titleBar;
    private ImageView backButton;

    private ImageView locationButton;
    private boolean locateEnabled = true;
    private ConfirmDialog gpsDialog;

    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView trafficButton;

    private RelativeLayout bottomLayout;
    private RelativeLayout otherNaviLayout;
    private LinearLayout otherNaviEmptyLayout;
    private RelativeLayout otherNaviBottomLayout;

    private RelativeLayout amapLayout;
    private RelativeLayout bmapLayout;
    private RelativeLayout tmapLayout;

    private ImageView amapIcon;
    private ImageView bmapIcon;
    private ImageView tmapIcon;

    private TextView scaleText;
    private Button startNaviButton;
    private TextView autoLocationText;
    private TextView detailText;
    private TextView otherNaviButton;
    private TextView resultText;

    private TextView sendTimeText;
    private String routeSummary;
    /**
     * Show type from LMNManager; with value 2 the car marker is drawn and the car point is
     * included in the camera bounds.
     */
    private int pickupMode = 2;
    /**
     * Timestamps of the last accepted zoom taps, used to drop taps that come within 350 ms of the
     * previous one.
     */
    private long lastZoomInTime = 0L;
    private long lastZoomOutTime = 0L;
    /**
     * Set by onRestart so the next onResume refits the camera once, then cleared.
     */
    private boolean needRefresh = false;


    private MapManager mapManager;
    private ViewGroup.LayoutParams bottomParams;
    private ViewGroup.LayoutParams bottomNaviParams;

    private ConfirmDialog routeFailedDialog;
    private Polyline carRoutePolyline;
    private Polyline carStartLine;
    private Polyline carEndLine;
    private Polyline autoRoutePolyline;
    private Polyline autoStartLine;
    private Polyline autoEndLine;
    /**
     * Steps of the last drawn route; resetRoute replaces it with an empty list, and the
     * start-navigation and detail buttons show the route-failed dialog while it is null or empty.
     */
    List<WalkStep> walkSteps;
    /**
     * Static so other code can ask, through isForeground, whether this screen counts as visible;
     * onResume sets it, onStop sets it depending on the screen-lock and background checks,
     * onDestroy clears it.
     */
    public static boolean foreground = false;

    public static boolean isForeground() {
        return foreground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_lastmile_layout);
        mapView = (MapView)(findViewById(R.id.lastmile_map));
        // MapView must receive the saved state here and the matching lifecycle calls below
        // (onResume, onPause, onDestroy, onSaveInstanceState) for the map to work.
        mapView.onCreate(savedInstanceState);
        Logger.logError(logTag,"onCreate");

        initViews();
        bindClickListeners();
        // Asks for the location permissions early; the result of this call is not used here, and
        // later steps check again before relying on location.
        CommonUtils2.requestPermissionsIfNeeded(this, PermissionConstants.PERMISSIONS, 100);
        // Loads stored points before the map exists; markers are added only later, from resetRoute
        // once the map has loaded.
        loadData(LMNManager.getInstance().getShowType());

        if (aMap == null) {
            aMap = mapView.getMap();
        }
        initMapListeners();
        // The listener is cleared again in onDestroy; onNewIntent also calls it directly with
        // forceRefresh true.
        LMNManager.getInstance().setLastmileListener(new LMNManager.LastmileListener() {
            @Override
            public void onShowTypeChanged(final int show_type,final boolean forceRefresh) {
                Logger.logError(logTag,"reflash "+foreground+" "+forceRefresh);
                // LMNManager may call from another thread, and the reload touches views and the
                // map, so the work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The two checks together reload when the screen is in the foreground or
                        // the refresh is forced: foreground false with forceRefresh true reloads,
                        // both false does nothing.
                        if(foreground) {
                            loadData(show_type);
                            resetRoute();
                        }
                        if ((forceRefresh)&&(!foreground)) {
                            loadData(show_type);
                            resetRoute();
                        }

                    }
                });
            }
        });
    }

    /**
     * Rebuilds the map from stored data with the destination point selected: clears route lines
     * and steps, redraws markers, sets routeType to 2, fills the bottom text and then either
     * searches a route or just fits the camera.
     */
    private void resetRoute() {
        Logger.logError(logTag,"setInception "+pickupMode);
        clearRouteOverlays();
        walkSteps = new ArrayList<WalkStep>();
        if(autoMarker != null)autoMarker.remove();
        if(carMarker != null)carMarker.remove();
        routeType = 2;
        addAutoMarker(true);
        // The car marker is drawn unselected and only for show type 2, so in other modes only the
        // destination marker appears.
        if(pickupMode == 2) {
            addCarMarker(false);
        }
        updateBottomInfo(routeType);
        // A route search is started only when the permission helper returns true and GPS is on;
        // otherwise the camera is fitted around whatever points are known, and with GPS off the
        // settings dialog is offered first.
        if(CommonUtils2.requestPermissionsIfNeeded(this, PermissionConstants.PERMISSIONS, 100)) {
            if (CommonUtils2.isGpsEnabled(context)) {
                // isUserClick false lets moveCameraToFit fit the markers even without a device
                // position, so the camera still moves before searchWalkRoute shows the missing-GPS
                // toast.
                onMarkerSelected(autoMarker, false);
            } else {
                showGpsDialog();
                moveCameraToFit(false);
            }
        }else{
            moveCameraToFit(false);
        }
    }



    /**
     * Replaces the car marker with one using the selected or normal icon, reading the car point
     * afresh from PreferenceStore; with no stored car info nothing new is added.
     */
    private void addCarMarker(boolean isSelected) {
        if(carMarker != null) {
            carMarker.remove();
        }

        if(isSelected){
            carMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_car_h);
        }else {
            carMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_car_n);
        }

        carInfo = dataManager.getCarLocInfo();
        if(carInfo == null) return;

        // carLatLng is also what onMarkerSelected compares a clicked marker's position against to
        // decide it is the car.
        carLatLng = MapUtil.createLatLng(carInfo.getCarLatitude(),carInfo.getCarLongitude());
        MarkerOptions carMarkerOptions = new MarkerOptions()
                .position(carLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(carMarkerIcon))
                .draggable(true);
        carMarker = aMap.addMarker(carMarkerOptions);
        Logger.logError(logTag,"addCarMarker :" + isSelected + " latLng_car :" +carLatLng.toString());
    }

    /**
     * Same as addCarMarker for the destination point; when no destination info is stored, the
     * previous autoLatLng is returned unchanged.
     */
    private LatLng addAutoMarker(boolean isSelected){

        if(autoMarker != null)autoMarker.remove();
        if(isSelected){
            autoMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_auto_h);
        }else {
            autoMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_auto_n);
        }


        autoInfo = dataManager.getAutoInfo();
        if(autoInfo == null)  return autoLatLng;
        autoLatLng = MapUtil.createLatLng(autoInfo.getAutoLatitude(),autoInfo.getAutoLongitude());
        MarkerOptions autoMarkerOptions = new MarkerOptions()
                .position(autoLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(autoMarkerIcon))
                .draggable(true);
        autoMarker = aMap.addMarker(autoMarkerOptions);
        Logger.logError(logTag,"addAutoMarker :" + isSelected + " latLng_auto :" +autoLatLng.toString());
        return autoLatLng;
    }

    /**
     * Wires the map to this screen; the first resetRoute runs from the map-loaded callback, so
     * markers and route search never start before the map is ready.
     */
    private void initMapListeners() {
        aMap.setOnMyLocationChangeListener(this);
        mapManager = new MapManager(aMap, false,context,this);
        mapManager.setMapLoadedCallback(new MapCallbacks.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                roadOn = dataManager.getTmc();
                updateTrafficButton(roadOn);
                resetRoute();
            }
        });
        mapManager.setCameraChangeCallback(new MapCallbacks.CameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition nowCameraPosition) {
                // Zoom is truncated to an int for the scale label and the stored scale, so 18.7 is
                // treated as 18.
                scaleText.setText(MapUtil.getMapScaleLabel((int)nowCameraPosition.zoom));
                dataManager.setScale((int)nowCameraPosition.zoom);
                // Zoom 19 disables zoom in and zoom 3 disables zoom out; any other whole level,
                // such as 18 from 18.9, enables both.
                if((int)nowCameraPosition.zoom == 19) {
                    zoomInButton.setEnabled(false);
                    zoomOutButton.setEnabled(true);
                }else if((int)nowCameraPosition.zoom == 3){
                    zoomOutButton.setEnabled(false);
                    zoomInButton.setEnabled(true);
                }else {
                    zoomInButton.setEnabled(true);
                    zoomOutButton.setEnabled(true);
                }
            }
        });
        mapManager.setMarkerClickCallback(new MapCallbacks.MarkerClickListener() {
            @Override
            public void onMarkerClick(Marker marker) {
                // A marker tap counts as a user click, so the route to that marker is searched and
                // the camera fit is skipped when there is no device position.
                onMarkerSelected(marker,true);
                updateMapState();
            }
        });
        mapManager.setTouchCallback(new MapCallbacks.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent motionEvent) {
                updateMapState();
            }
        });
    }

    /**
     * After a touch or marker tap, lets MapManager change its location-follow mode and redraws the
     * location button to match.
     */
    private void updateMapState() {
        mapManager.resetTouchLocationType(aMap);
        updateLocationIcon(mapManager.getLocationMode());
    }

    /**
     * Stores the show type and reads points into carInfo and autoInfo; car info is refreshed only
     * for show type 2, and a new PreferenceStore is made on each call.
     */
    private void loadData(int show_type) {
        Logger.logError(logTag,"getData "+show_type);
        pickupMode = show_type;
        dataManager = new PreferenceStore(context);
        autoInfo = dataManager.getAutoInfo();
        if(pickupMode == 2)carInfo = dataManager.getCarLocInfo();

    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        trafficButton.setOnClickListener(this);
        detailText.setOnClickListener(this);
        otherNaviButton.setOnClickListener(this);
        startNaviButton.setOnClickListener(this);
        otherNaviEmptyLayout.setOnClickListener(this);
        amapIcon.setOnClickListener(this);
        bmapIcon.setOnClickListener(this);
        tmapIcon.setOnClickListener(this);
    }

    /**
     * Looks up all views, sets the title text and bottom-panel height, and creates the loading
     * dialog used by every route search.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_lastmile_title);
        titleView.setText(CommonUtils2.getString2(context,R.string.LANG_LMN_Headline));
        titleBar = (RelativeLayout) findViewById(R.id.translucence_title);
        setStatusBarMargin(titleBar,context);
        backButton = (ImageView) findViewById(R.id.btn_lastmile_back);
        locationButton=(ImageView)findViewById(R.id.btn_lastmile_location);
        zoomInButton=(ImageView)findViewById(R.id.btn_lastmile_amplify);
        zoomOutButton=(ImageView)findViewById(R.id.btn_lastmile_shrink);
        trafficButton=(ImageView)findViewById(R.id.btn_lastmile_roadc);
        scaleText=(TextView) findViewById(R.id.tv_lastmile_scale);
        otherNaviButton=(TextView) findViewById(R.id.btn_lastmile_othernavi);
        startNaviButton=(Button)findViewById(R.id.btn_lastmile_startnavi);
        autoLocationText=(TextView) findViewById(R.id.tv_lastmile_autolocation);
        detailText=(TextView) findViewById(R.id.tv_lastmile_detail);
        resultText = (TextView) findViewById(R.id.tv_lastmile_result);
        sendTimeText = (TextView) findViewById(R.id.tv_lastmile_sendtime);
        bottomLayout = (RelativeLayout) findViewById(R.id.ll_lmn_main_bottom);
        otherNaviLayout = (RelativeLayout) findViewById(R.id.ll_othernavi);
        otherNaviBottomLayout = (RelativeLayout) findViewById(R.id.ll_lmn_main_othernavi_bottom);
        otherNaviEmptyLayout = (LinearLayout) findViewById(R.id.ll_othernavi_empty);

        amapLayout = (RelativeLayout) findViewById(R.id.ll_othernavi_amap);
        bmapLayout = (RelativeLayout) findViewById(R.id.ll_othernavi_bmap);
        tmapLayout = (RelativeLayout) findViewById(R.id.ll_othernavi_tmap);
        amapIcon = (ImageView) findViewById(R.id.dialog_othernavi_amap);
        bmapIcon = (ImageView) findViewById(R.id.dialog_othernavi_bmap);
        tmapIcon = (ImageView) findViewById(R.id.dialog_othernavi_tmap);
        adjustBottomHeight(false);

        CommonUtils2.dismissDialog(loadingDialog);
        loadingDialog = new LoadingDialog(context,R.style.CommonDialog,CommonUtils2.getString2(context,R.string.LANG_LMN_LOADING_Text));
        loadingDialog.setCanceledOnTouchOutside(false);
        // Back while loading dismisses the dialog and closes the whole screen; every key event is
        // reported as handled, so no other key reaches the dialog.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    loadingDialog.dismiss();
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Switches both bottom panels between their two fixed heights; true is used when the route
     * summary text is visible so that the extra line fits.
     */
    private void adjustBottomHeight(boolean show) {
        bottomNaviParams = otherNaviBottomLayout.getLayoutParams();
        bottomParams = bottomLayout.getLayoutParams();
        if(show){
            bottomParams.height = (int)getResources().getDimension(R.dimen.bottom_height_456);
            bottomNaviParams.height = (int)getResources().getDimension(R.dimen.bottom_height_459);
        }else {
            bottomParams.height = (int)getResources().getDimension(R.dimen.bottom_height_426);
            bottomNaviParams.height = (int)getResources().getDimension(R.dimen.bottom_height_429);
        }
        bottomLayout.setLayoutParams(bottomParams);
        otherNaviBottomLayout.setLayoutParams(bottomNaviParams);
    }

    /**
     * Draws the first path of the result and fills the summary text; startLatLng and endLatLng
     * must already be set, since they are the ends of the dashed connector lines.
     */
    private void drawWalkRoute(WalkRouteResult walkRouteResult) {
        WalkPath walkPath = walkRouteResult.getPaths().get(0);
        // The polylines are kept in separate car and destination fields by routeType so
        // clearRouteOverlays can remove either set.
        if(routeType == 1){
            // Dashed connector from the device position to the first point of the first step,
            // since the walking path may not start exactly at the device position.
            carStartLine = aMap.addPolyline((new PolylineOptions()).color(-12199937).width(20.0F).add(new LatLng[]{
                    startLatLng,MapUtil.toLatLngFromPoint(walkPath.getSteps().get(0).getPolyline().get(0))
            }).setDottedLine(true));
            // Solid route along all points of the path, drawn with the texture from the app
            // assets.
            carRoutePolyline = aMap.addPolyline((new PolylineOptions()).addAll(MapUtil.getWalkPathPoints(walkPath)).width(30.0F).setCustomTexture(BitmapDescriptorFactory.fromAsset("amap_custtexture.png")));
            // Dashed connector from the last point of the last step to the selected end point.
            carEndLine = aMap.addPolyline((new PolylineOptions()).color(-12199937).width(20.0F).add(new LatLng[]{
                    MapUtil.toLatLngFromPoint(walkPath.getSteps().get(walkPath.getSteps().size()-1).getPolyline().get(walkPath.getSteps().get(walkPath.getSteps().size()-1).getPolyline().size()-1)),endLatLng
            }).setDottedLine(true));
        }else if(routeType == 2) {
            autoStartLine = aMap.addPolyline((new PolylineOptions()).color(-12199937).width(20.0F).add(new LatLng[]{
                    startLatLng,MapUtil.toLatLngFromPoint(walkPath.getSteps().get(0).getPolyline().get(0))
            }).setDottedLine(true));
            autoRoutePolyline = aMap.addPolyline((new PolylineOptions()).addAll(MapUtil.getWalkPathPoints(walkPath)).width(30.0F).setCustomTexture(BitmapDescriptorFactory.fromAsset("amap_custtexture.png")));
            autoEndLine = aMap.addPolyline((new PolylineOptions()).color(-12199937).width(20.0F).add(new LatLng[]{
                    MapUtil.toLatLngFromPoint(walkPath.getSteps().get(walkPath.getSteps().size()-1).getPolyline().get(walkPath.getSteps().get(walkPath.getSteps().size()-1).getPolyline().size()-1)),endLatLng
            }).setDottedLine(true));
        }
        // Distance and duration are truncated to int before formatting.
        int dis = (int) walkPath.getDistance();
        int dur = (int) walkPath.getDuration();
        walkSteps = walkPath.getSteps();
        for(int i=0;i<walkSteps.size();i++){
            Logger.logDebug(logTag,walkSteps.get(i).getAction()
                    +","+walkSteps.get(i).getAssistantAction()
                    +","+walkSteps.get(i).getInstruction()
                    +","+walkSteps.get(i).getOrientation()
                    +","+walkSteps.get(i).getRoad()
                    +","+walkSteps.get(i).getDistance()
                    +","+walkSteps.get(i).getDuration());
        }
        // Built as duration, two spaces, a bar and two spaces, then distance for display; the same
        // separator is later replaced by a comma for the detail screen.
        routeSummary = MapUtil.formatDuration(dur,context)+"  |  "+MapUtil.formatDistance(dis,context);
        if(CommonUtils2.isNullOrEmpty(routeSummary) ){
            resultText.setVisibility(View.GONE);
            adjustBottomHeight(false);
        }else{
            resultText.setVisibility(View.VISIBLE);
            adjustBottomHeight(true);
        }
        resultText.setText(routeSummary);
        // For example a summary of duration and distance shown as "A  |  B" becomes "A,B", which
        // is the value sent as "result" to DetailRouteListActivity.
        routeSummary = routeSummary.replace("  |  ",",");
    }



    /**
     * Maps a marker back to its point by comparing its position with carLatLng and autoLatLng,
     * sets routeType, endName and endLatLng, then searches a route of that type.
     */
    private void onMarkerSelected(Marker marker,boolean isUserClick) {
        if(marker.getPosition().equals(carLatLng)) {
            routeType = 1;
            // An empty stored name falls back to the generic localized label, the same rule as
            // updateBottomInfo.
            if (CommonUtils2.isNullOrEmpty(carInfo.getCarLocName())) {
                endName = CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
            } else {
                endName = carInfo.getCarLocName();
            }
            endLatLng = carLatLng;
        }else if(marker.getPosition().equals(autoLatLng)){
            routeType = 2;
            if (CommonUtils2.isNullOrEmpty(autoInfo.getAutoName())) {
                endName = CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
            } else {
                endName = autoInfo.getAutoName();
            }
            endLatLng = autoLatLng;
        }

        searchWalkRoute(routeType,isUserClick);
    }

    /**
     * Fills the bottom labels for the car (1) or destination (2) point and sets endName and
     * endLatLng to match; other values leave everything unchanged.
     */
    private void updateBottomInfo(int show_type) {
        if(show_type == 1) {
            if (CommonUtils2.isNullOrEmpty(carInfo.getCarLocName())) {
                autoLocationText.setText(CommonUtils2.getString2(context, R.string.LANG_LMN_Vehicle_Location) + CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                endName = CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
            } else {
                autoLocationText.setText(CommonUtils2.getString2(context, R.string.LANG_LMN_Vehicle_Location) + carInfo.getCarLocName());
                endName = carInfo.getCarLocName();
            }
            endLatLng = carLatLng;
            // The send time is shown relative to now through DateUtil.
            sendTimeText.setText(CommonUtils2.getString2(context,R.string.LANG_LMN_Recevice_Time)+ DateUtil.formatRelativeTime(carInfo.getCarSandTime(), true, context));
        }else if(show_type == 2) {
            if (CommonUtils2.isNullOrEmpty(autoInfo.getAutoName())) {
                autoLocationText.setText(CommonUtils2.getString2(context, R.string.LANG_LMN_DESTINATION) + CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                endName = CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2);
            } else {
                autoLocationText.setText(CommonUtils2.getString2(context, R.string.LANG_LMN_DESTINATION) + autoInfo.getAutoName());
                endName = autoInfo.getAutoName();
            }
            endLatLng = autoLatLng;
            sendTimeText.setText(CommonUtils2.getString2(context,R.string.LANG_LMN_Recevice_Time)+ DateUtil.formatRelativeTime(autoInfo.getAutoTime(), true, context));
        }
    }

    /**
     * Highlights the marker of the chosen type and dims the other; for type 2 the car marker may
     * be absent, so it is null-checked there.
     */
    private void updateMarkerIcons(int show_type) {
        if(show_type == 1){
            carMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_car_h);
            carMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carMarkerIcon));
            autoMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_auto_n);
            autoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(autoMarkerIcon));
        }else if(show_type == 2){
            carMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_car_n);
            if(carMarker != null)carMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carMarkerIcon));
            autoMarkerIcon = MapUtil.loadBitmap(context, R.drawable.poi_marker_auto_h);
            autoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(autoMarkerIcon));
        }
    }

    @Override
    public void onClick(View view) {
        // Each case reacts to one view bound in bindClickListeners; unknown ids fall through to
        // default and do nothing.
        switch (view.getId()){
            case R.id.btn_lastmile_amplify:
                // A zoom tap is accepted only when more than 350 ms passed since the last accepted
                // one: taps at 0 ms and 200 ms zoom once, a third at 400 ms zooms again.
                if(System.currentTimeMillis() - lastZoomInTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    lastZoomInTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_lastmile_back:
                finish();
                break;
            case R.id.btn_lastmile_location:
                // MapManager picks the next location mode; the icon changes only when applying
                // that mode to the map reports success.
                int currentLocationType = mapManager.switchLocationMode(this);
                if(mapManager.setLocationType(aMap,currentLocationType,context))updateLocationIcon(mapManager.getLocationMode());
                break;
            case R.id.btn_lastmile_othernavi:
                // Opens the external-apps panel after rescanning which apps are installed.
                updateOtherNaviVisibility(true,true);
                break;
            case R.id.btn_lastmile_roadc:
                // Flips the traffic flag, applies it to the map and icon, and persists it so
                // onResume and the next map load restore it.
                if(roadOn)
                    roadOn = false;
                else
                    roadOn = true;
                updateTrafficButton(roadOn);
                dataManager.setTmc(roadOn);
                Logger.logDebug(logTag, "is_road_on~" +  roadOn);
                break;
            case R.id.btn_lastmile_shrink:
                if(System.currentTimeMillis() - lastZoomOutTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    lastZoomOutTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_lastmile_startnavi:
                // Navigation needs a drawn route, a network, the location permissions, GPS on and
                // the write-settings permission, checked in that order; a missing route shows the
                // route-failed dialog.
                if(walkSteps != null && walkSteps.size()!=0) {
                    // Without a network a toast is shown and the click handler returns at once.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
                        return;
                    }
                    if(CommonUtils2.requestPermissionsIfNeeded(this, PermissionConstants.PERMISSIONS, 100)) {
                        if (CommonUtils2.isGpsEnabled(context)) {
                            if(CommonUtils2.requestWriteSettings(context,this)) {
                                Intent intent = new Intent();
                                intent.setClass(context, LastMileNaviActivity.class);
                                // The start and end points go to the navigation screen as
                                // Parcelable LatLng extras under these keys.
                                intent.putExtra("startLatlng", startLatLng);
                                intent.putExtra("endLatlng", endLatLng);
                                startActivity(intent);
                            }
                        } else {
                            showGpsDialog();
                        }
                    }
                }else{
                    showRouteFailedDialog();
                }
                break;
            case R.id.dialog_othernavi_amap:
                // The destination for the external app follows routeType; with any other value the
                // click does nothing.
                if(routeType == 2){
                    openAmap(autoInfo.getAutoName(),autoLatLng.latitude+"",autoLatLng.longitude+"");
                }else if(routeType == 1){
                    openAmap(carInfo.getCarLocName(),carLatLng.latitude+"",carLatLng.longitude+"");
                }
                break;
            case R.id.dialog_othernavi_bmap:
                if(routeType == 2){
                    // This app gets the raw stored coordinates from the info objects, while the
                    // other two get the LatLng fields built from them.
                    openBaiduMap(startLatLng, autoInfo.getAutoLatitude(),autoInfo.getAutoLongitude());
                }else if(routeType == 1){
                    openBaiduMap(startLatLng, carInfo.getCarLatitude(),carInfo.getCarLongitude());
                }
                break;
            case R.id.dialog_othernavi_tmap:
                if(routeType == 2){
                    openTencentMap(startLatLng, autoInfo.getAutoName(),autoLatLng);
                }else if(routeType == 1){
                    openTencentMap(startLatLng, carInfo.getCarLocName(),carLatLng);
                }
                break;
            // Tapping the empty area outside the panel hides it without rescanning apps.
            case R.id.ll_othernavi_empty:
                updateOtherNaviVisibility(false,false);
                break;
            case R.id.tv_lastmile_detail:
                // The detail screen is opened only when a route has been drawn; it gets the comma
                // form of the summary, the localized start label, endName and both end points.
                if(walkSteps != null && walkSteps.size()!=0){
                    Intent intent = new Intent();
                    intent.putExtra("result",routeSummary);
                    intent.putExtra("start",CommonUtils2.getString2(context,R.string.LANG_MAP_ROUTE_DETAIL_My_Location));
                    intent.putExtra("end",endName);
                    intent.putExtra("startLatlng",startLatLng);
                    intent.putExtra("endLatlng",endLatLng);
                    // Passes the raw steps, which are Parcelable; the list screen builds its texts
                    // from them. The summary sent is the comma form.
                    intent.putParcelableArrayListExtra("walkSteps_old", new ArrayList<WalkStep>(walkSteps));
                    intent.setClass(context, DetailRouteListActivity.class);
                    startActivity(intent);
                }else {
                    showRouteFailedDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logError(logTag,"onPause");
        mapView.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Rescans installed apps on every resume while keeping the panel open or closed as it was,
        // since apps may have been installed or removed meanwhile.
        if(otherNaviLayout.getVisibility()==View.VISIBLE){
            updateOtherNaviVisibility(true,true);
        }else{
            updateOtherNaviVisibility(false,true);
        }
        // Reapplies the stored traffic setting, which may have been changed on another screen.
        roadOn = dataManager.getTmc();
        updateTrafficButton(roadOn);
        Logger.logError(logTag,"onResume");
        foreground=true;
        // Runs only after onRestart, so returning from another screen refits the camera with the
        // newest device position.
        if(needRefresh){
            moveCameraToFit(false);
            needRefresh=false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logError(logTag,"onRestart");
        needRefresh = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        Logger.logError(logTag,"onDestroy");
        // After this, show-type changes from LMNManager no longer reach this activity.
        LMNManager.getInstance().setLastmileListener(null);
        foreground=false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logError(logTag,"onStop");
        // When the screen is locked or the app went to the background, the flag stays true so
        // show-type changes still reload this screen; when another screen covers it, the flag
        // becomes false and only forced refreshes reload.
        if(CommonUtils2.isScreenLocked(context)||CommonUtils2.isAppInBackground(context)){
            Logger.logError(logTag,"onStop 后台");
            foreground=true;
        }else {
            Logger.logError(logTag,"onStop 前台");
            foreground=false;
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Shows the loading dialog, fits the camera (which also refreshes startLatLng), then starts a
     * walking search from startLatLng to the car (1) or destination (2) point.
     */
    private void searchWalkRoute(final int type,final boolean isUserClick) {
        showLoading();
        walkRouteSearcher = new WalkRouteSearcher(context);
        moveCameraToFit(isUserClick);

        // With no device position no search starts; the dialog is closed and the GPS toast is
        // shown.
        if(startLatLng == null){
            CommonUtils2.dismissDialog(loadingDialog);
            CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_LMN_GPS_REASON_TOAST_Text));
        }else {
            boolean isRun = false;
            if (type == 1) {
                isRun = walkRouteSearcher.searchWalkRoute(startLatLng, carLatLng);
            } else if (type == 2) {
                isRun = walkRouteSearcher.searchWalkRoute(startLatLng, autoLatLng);
            }

            // The callback is set only when the searcher reports the request was started;
            // otherwise the dialog is closed and the failure is logged.
            if (isRun) {
                walkRouteSearcher.setCallback(new MapCallbacks.WalkRouteListener() {
                    @Override
                    public void onWalkRouteResult(WalkRouteResult walkRouteResult, int i) {
                        // A result that arrives after the loading dialog was closed, for example
                        // by the back key, is ignored.
                        if (loadingDialog.isShowing()) {
                            CommonUtils2.dismissDialog(loadingDialog);
                        } else {
                            return;
                        }
                        // Success is decided from the message the helper maps the code to; a null
                        // result or null path list then shows the failed dialog, and an empty path
                        // list changes nothing.
                        if ("success".equals(MapUtil.getSearchExceptionMessage(i))) {
                            if (walkRouteResult == null || walkRouteResult.getPaths() == null) {
                                showRouteFailedDialog();
                            } else if (walkRouteResult.getPaths().size() > 0) {
                                // Old lines are cleared and labels, icons and endName updated
                                // before drawing, so only the newest route is on the map.
                                clearRouteOverlays();
                                updateBottomInfo(type);
                                updateMarkerIcons(type);
                                drawWalkRoute(walkRouteResult);
                            }
                        } else if (i == 3003) {
                            CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_LMN_LONGPATH_TOAST_Text));
                        } else {
                            CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
                            Logger.logError(logTag, "onWalkRouteSearched " + MapUtil.getSearchExceptionMessage(i));
                        }
                    }
                });
            } else {
                CommonUtils2.dismissDialog(loadingDialog);
                Logger.logError(logTag, "onWalkRouteSearched endLng is null! " + type);
            }
        }
    }

    /**
     * Removes a route line when it exists; the field keeps pointing at the removed line, which is
     * harmless since removal is repeated only through this method.
     */
    private void removePolyline(Polyline polyline) {
        if(polyline != null) {
            polyline.remove();
        }
    }

    /**
     * Removes every route line of both types and sets the summary visibility and panel height from
     * the text still in resultText.
     */
    private void clearRouteOverlays() {
        removePolyline(autoRoutePolyline);
        removePolyline(autoStartLine);
        removePolyline(autoEndLine);
        removePolyline(carRoutePolyline);
        removePolyline(carStartLine);
        removePolyline(carEndLine);
        if(CommonUtils2.isNullOrEmpty(resultText.getText().toString()) ){
            resultText.setVisibility(View.GONE);
            adjustBottomHeight(false);
        }else{
            resultText.setVisibility(View.VISIBLE);
            adjustBottomHeight(true);
        }
    }

    /**
     * Skips showing the dialog while the activity is finishing, as a dialog cannot be shown for a
     * closing window.
     */
    private void showLoading() {
        if(!isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Replaces any open route-failed dialog with a new one; its confirm button retries the search
     * for the current routeType as a user click, after the permission and GPS checks.
     */
    private void showRouteFailedDialog() {
        CommonUtils2.dismissDialog(routeFailedDialog);
        ConfirmDialog.ConfirmListener routeFailedLister = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if(CommonUtils2.requestPermissionsIfNeeded(LastMileActivity.this, PermissionConstants.PERMISSIONS, 100)) {
                    if (CommonUtils2.isGpsEnabled(context)) {
                        searchWalkRoute(routeType, true);
                    } else {
                        showGpsDialog();
                    }
                }
            }
            @Override
            public void onCancel() {
            }
        };
        routeFailedDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_CALCULATION_ROUTE_FAILED_POPUP_Text),
                CommonUtils2.getString2(context, R.string.LANG_CALCULATION_ROUTE_FAILED_POPUP_Cancel), CommonUtils2.getString2(context, R.string.LANG_CALCULATION_ROUTE_FAILED_POPUP_Recalculation), routeFailedLister);
        routeFailedDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event is handled here: it closes the external-apps panel if
                // open, otherwise it closes the screen; repeated events from a held key go to the
                // default handling.
                if (event.getRepeatCount() == 0) {
                    Logger.logError(logTag,"onKeyDown");
                    // 结束界面
                    if(otherNaviLayout.getVisibility()==View.VISIBLE) {
                        updateOtherNaviVisibility(false,false);
                    }else {
                        finish();
                    }
                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * With checkInstall true, shows one row per installed external app and counts them: none hides
     * the panel and disables its button, otherwise show decides if the panel opens; with
     * checkInstall false the panel is just hidden.
     */
    private void updateOtherNaviVisibility(boolean show,boolean checkInstall) {
        if(checkInstall) {
            int pkgCount = 0;
            if (isAppInstalled("com.baidu.BaiduMap")) {
                bmapLayout.setVisibility(View.VISIBLE);
                pkgCount++;
            } else {
                bmapLayout.setVisibility(View.GONE);
            }

            if (isAppInstalled("com.tencent.map")) {
                tmapLayout.setVisibility(View.VISIBLE);
                pkgCount++;
            } else {
                tmapLayout.setVisibility(View.GONE);
            }

            if (isAppInstalled("com.autonavi.minimap")) {
                pkgCount++;
                amapLayout.setVisibility(View.VISIBLE);
            } else {
                amapLayout.setVisibility(View.GONE);
            }

            // For example with one app installed and show true, the panel opens with one row; with
            // show false it stays closed but the button stays enabled.
            if (pkgCount == 0) {
                otherNaviLayout.setVisibility(View.GONE);
                otherNaviButton.setEnabled(false);
            } else if (show) {
                otherNaviLayout.setVisibility(View.VISIBLE);
                otherNaviButton.setEnabled(true);
            } else {
                otherNaviLayout.setVisibility(View.GONE);
                otherNaviButton.setEnabled(true);
            }
        }else{
            otherNaviLayout.setVisibility(View.GONE);
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves packageInfo null and returns false.
     */
    private boolean isAppInstalled(String packageName) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageInfo != null) isInstalled = true;
        return isInstalled;
    }

    /**
     * Opens an external map app by package with a walking route request in gcj02 coordinates; any
     * exception, such as the app not handling the request, is logged instead of crashing.
     */
    private void openBaiduMap(LatLng startLatlng, double destLatitude, double destLongitude) {
        try {
            // A missing start point is replaced with latitude 0 and longitude 0 so the request can
            // still be built.
            if(startLatlng == null) {
                Logger.logError(logTag, "OpenBaiduMap 当前起点为空 mStartLatlng == null");
                startLatlng = new LatLng(0,0);
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.baidu.BaiduMap");
            Uri uri = Uri.parse("baidumap://map/direction?origin=" + startLatlng.latitude + "," + startLatlng.longitude + "&destination=" + destLatitude + "," + destLongitude + "&mode=walking&coord_type=gcj02");
            Logger.logError(logTag,"baidumap://map/direction?origin=" + startLatlng.latitude + "," + startLatlng.longitude + "&destination=" + destLatitude + "," + destLongitude + "&mode=walking&coord_type=gcj02");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Logger.logError(logTag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds a walking route request as an http URI with start, name and end, in gcj02
     * coordinates, and opens it with whatever app handles it; no package is set here, so a browser
     * may receive it.
     */
    private void openTencentMap(LatLng startLatlng, String autoName, LatLng destLatlng) {
        try {
            if(startLatlng == null) {
                Logger.logError(logTag, "OpenTencentMap 当前起点为空 mStartLatlng == null");
                startLatlng = new LatLng(0,0);
            }
            String fromcoord = startLatlng.latitude + "," + startLatlng.longitude;
            String tocoord = destLatlng.latitude + "," + destLatlng.longitude;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri = Uri.parse("http://apis.map.qq.com/uri/v1/routeplan?type=walk&fromcoord=" + fromcoord + "&to=" + autoName + "&tocoord=" + tocoord + "&coord_type=gcj02&policy=2&referer=entrynaviapp");
            Logger.logError(logTag, "http://apis.map.qq.com/uri/v1/routeplan?type=walk&fromcoord=" + fromcoord + "&to=" + autoName + "&tocoord=" + tocoord + "&coord_type=gcj02&policy=2&referer=entrynaviapp");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Logger.logError(logTag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends only the destination coordinates and name to the external app; no start point is
     * passed, unlike the other two openers.
     */
    private void openAmap(String autoName, String lat, String lon) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.autonavi.minimap");
            Uri uri = Uri.parse("amapuri://route/plan/?dlat="+lat+"&dlon="+lon+"&dname="+autoName+"&dev=0&t=2");
            Logger.logError(logTag, "amapuri://route/plan/?dlat="+lat+"&dlon="+lon+"&dname="+autoName+"&dev=0&t=2");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Logger.logError(logTag, e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Maps the mode values -2 and -3 to their own icons; any other mode shows the normal icon.
     */
    private void updateLocationIcon(int currentLocationType) {
        if(currentLocationType == -2){
            locationButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if(currentLocationType == -3 ){
            locationButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_3));
        }else {
            locationButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    /**
     * Replaces any open GPS dialog; confirming opens the system location settings with request
     * code 0, and cancelling does nothing.
     */
    private void showGpsDialog() {
        CommonUtils2.dismissDialog(gpsDialog);
        ConfirmDialog.ConfirmListener gpsLister = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(callGPSSettingIntent, 0);
            }
            @Override
            public void onCancel() {
            }
        };
        gpsDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Text),
                CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Cancel), CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_OK), gpsLister);
        gpsDialog.show();
    }

    /**
     * Applies the traffic layer to the map and swaps the button icon to match.
     */
    private void updateTrafficButton(boolean isRoadC) {
        if(isRoadC) {
            aMap.setTrafficEnabled(true);
            trafficButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_o));
        }else {
            aMap.setTrafficEnabled(false);
            trafficButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_c));
        }
    }

    /**
     * Refreshes startLatLng from MapLocation and moves the camera to include it, the destination
     * point and, in show type 2, the car point, padded by the four given values.
     */
    private void moveCameraToFit(boolean isUserClick) {
        LatLngBounds.Builder boundsBuilder =  new LatLngBounds.Builder();
        startLatLng = MapLocation.getInstance(context).getLatLng(true);
        if(startLatLng != null) {
            boundsBuilder.include(startLatLng);
            Logger.logDebug(logTag, "setPointCenter "+isUserClick+" 有GPS位置 "+startLatLng.toString());
        }else if(isUserClick){
            Logger.logDebug(logTag, "setPointCenter "+isUserClick+" 没有GPS位置");
           return;
        }
        boundsBuilder.include(autoLatLng);
        if(pickupMode==2)boundsBuilder.include(carLatLng);
        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(),200,200,400,200));
    }

    /**
     * Stores a fix in MapLocation only when the extras report code 0 with "success" and both
     * coordinates are nonzero; moveCameraToFit then reads it as the route start.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if(location != null) {
            Logger.logError(logTag,"onMyLocationChange~ lat: "+ location.getLatitude()+" lon: "+location.getLongitude());
            Bundle bundle2 = location.getExtras();
            if(bundle2 != null) {
                int errorCode = bundle2.getInt("errorCode");
                String errorInfo = bundle2.getString("errorInfo");
                int locationType = bundle2.getInt("locationType");
                if(errorCode == 0 && "success".equals(errorInfo)) {
                    // A fix at latitude or longitude 0 is skipped, so a zero position never
                    // becomes the start point.
                    if(location.getLatitude() != 0 && location.getLongitude() != 0) {
                        MapLocation.getInstance(context).convertLocation(location);
                        MapLocation.getInstance(context).setLatLng(MapUtil.createLatLng(location.getLatitude(),location.getLongitude()));
                    }
                }
                Logger.logError(logTag,"定位信息2， code: " + errorCode + " errorInfo: " + errorInfo + " locationType: " + locationType);
            } else {
                Logger.logError("amap","定位信息2， bundle is null ");
            }
        } else {
            Logger.logError("amap","定位失败2");
        }
    }

    /**
     * Reached when the screen is reopened while it still exists; it reloads with the current show
     * type and forceRefresh true, so the reload happens even when the screen is not marked as
     * foreground.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logError("LMNManager","跳转时在之后画页 "+LMNManager.getInstance().getShowType());
        LMNManager.getInstance().getLastmileListener().onShowTypeChanged(LMNManager.getInstance().getShowType(),true);
    }
}
