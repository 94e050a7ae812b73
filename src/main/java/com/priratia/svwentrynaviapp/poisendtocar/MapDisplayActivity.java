/*
 * Shows an AMap map where the user picks one point, from a launching link's coordinates, a tap on
 * a map POI or a long press, and marks it with a single marker. A reverse-geocode or POI-by-id
 * lookup then fills the bottom detail panel and the shared poiInfo model, which the detail, POI
 * box and send buttons hand on. selectedLatLng, marker, poiInfo and firstLocate are shared by
 * onCreate, the map and search callbacks, and onMyLocationChange. firstLocate stays true until a
 * linked point, a geocode result or the first valid device fix arrives, and while it is true the
 * camera jumps to the device location. Views are found before clicks are bound, and aMap must
 * exist before initMapListeners builds the MapManager and search listeners.
 */
package com.priratia.svwentrynaviapp.poisendtocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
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
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.favourite.FavouriteActivity;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.map.PoiSearchHelper;
import com.priratia.svwentrynaviapp.poisendtocar.search.SearchActivity;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.PoiSendToCarActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

public class MapDisplayActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, AMap.OnMyLocationChangeListener {
    private String logTag = "MapDisplayActivityTag";
    private Activity activity;
    private Context context;
    private PoiSearchHelper geoSearcher;
    /**
     * Built in initMapListeners around aMap; it holds the location mode that updateLocationIcon
     * and the locate button read and change.
     */
    private MapManager locationController;
    /**
     * At most one marker is kept: showMarker removes the old one before adding a new one, and the
     * long-press and geocode fallbacks read their coordinates back from it.
     */
    private Marker marker;
    /**
     * Mirrors the traffic layer; it is reloaded from mapSettings when the map loads and on each
     * onResume, and flipped by the traffic button.
     */
    private boolean roadOn = false;
    // 记录放大、缩小的时间，为了防止过快放大缩小
    private long lastAmplifyTime = 0L;
    private long lastShrinkTime = 0L;
    /**
     * Time in milliseconds of the last send, used to drop send taps that come within 1000 ms of
     * it.
     */
    private long lastSendTime = 0;

    // 记录是否是首次定位/启动本页面。
    private boolean firstLocate = true;


    // data
    private LatLng selectedLatLng;
    /**
     * Model of the selected point that the detail page and send-to-car receive; it is set to null
     * when the blank map is tapped, and the detail and POI box clicks then do nothing.
     */
    private PoiInfo poiInfo;
    /**
     * Query parameters of the launching link; onRegeocodeResult lets name and address override the
     * geocoded text once and then clears them.
     */
    private String intentName;
    private String intentAddress;
    private String intentDescription;

    // UI
    private MapView mapView;
    private AMap aMap;
    // top
    private ImageView backButton;
    private EditText searchEdit;
    private RelativeLayout searchTitle;
    // right
    private ImageView locButton;
    private ImageView roadConditionButton;
    private ImageView amplifyButton;
    private ImageView shrinkButton;
    private TextView scaleText;
    // bottom
    private RelativeLayout bottomDetail;
    private TextView titleText;
    private ImageView loadingImage;
    private TextView detailText;
    private RelativeLayout detailButton;
    private TextView detailsText;
    private ImageView detailsImage;
    private RelativeLayout sandButton;
    private LinearLayout bottomLayout;
    private TextView sendToCarButton;
    private TextView favoritesButton;
    // POI box
    private RelativeLayout poiBox;

    /**
     * Layout params of the shrink button, kept so setBottomPanel can move it above whichever
     * bottom panel is showing; locLayoutParams does the same for the locate button.
     */
    private RelativeLayout.LayoutParams zoomLayoutParams;
    private RelativeLayout.LayoutParams locLayoutParams;

    /**
     * Persists the integer zoom level and the traffic toggle between visits.
     */
    private PreferenceStore mapSettings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        setContentView(R.layout.activity_mapdisplay_layout);
        mapView = findViewById(R.id.mapdisplay_map);
        // The MapView needs each lifecycle call forwarded; onCreate gets the saved state here, and
        // onPause, onResume, onDestroy and onSaveInstanceState forward the rest below.
        mapView.onCreate(savedInstanceState);

        // be sure to init views before bind clicks.
        initViews();
        bindClicks();

        // store map settings
        mapSettings = new PreferenceStore(context);

        // Fetched once; initMapListeners and the link handling below both need a non-null aMap.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // Device location fixes from the map arrive in onMyLocationChange of this activity.
        aMap.setOnMyLocationChangeListener(this);
        // Must come after aMap is set, because MapManager and every map callback use it.
        initMapListeners();

        // intent
        Intent intent = getIntent();
        // Only VIEW intents are parsed; a plain launch skips straight to the permission request.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // The link's scheme sets the static PermissionConstants.carBrand; any other scheme
            // leaves it as it was.
            if ("svwentrynavi".equals(intent.getScheme())) {
                PermissionConstants.carBrand = "svw";
            } else if ("fvwentrynavi".equals(intent.getScheme())) {
                PermissionConstants.carBrand = "fvw";
            }
            // system intent
            if (uri != null) {
                // For example latitude=31.23 and longitude=121.47 put the marker at that point and
                // zoom the camera to level 16; name and address, when present, fill the panel
                // before the lookup returns.
                intentName = uri.getQueryParameter("name");
                intentAddress = uri.getQueryParameter("address");
                intentDescription = uri.getQueryParameter("description");
                String longitude = uri.getQueryParameter("longitude");
                String latitude = uri.getQueryParameter("latitude");

                Logger.logError(logTag, "ACTION_VIEW " + latitude + " " + longitude);

                // Both coordinates must be present and must parse as doubles; otherwise the link
                // opens the map without a marker.
                if (!CommonUtils2.isNullOrEmpty(latitude) && !CommonUtils2.isNullOrEmpty(longitude)
                        && isDouble(latitude) && isDouble(longitude)) {
                    selectedLatLng = MapUtil.createLatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                    showMarker(selectedLatLng, R.drawable.img_now_pic);
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 16));
                    // Clearing firstLocate here also stops onMapLoaded and onMyLocationChange from
                    // moving the camera away from the linked point.
                    firstLocate = false; // if lat/lon are presented, then we have made a locate.
                    // Provisional model with no POI id; a successful reverse geocode replaces it.
                    poiInfo = buildPoiInfo(latitude, longitude, intentName, intentAddress, null);
                    if (!CommonUtils2.isNullOrEmpty(intentName)) titleText.setText(intentName);
                    if (!CommonUtils2.isNullOrEmpty(intentAddress)) detailText.setText(intentAddress);
                    loadingImage.setVisibility(View.VISIBLE);
                    startLoadingAnimation(loadingImage);
                    // The detail button stays disabled until the lookup result decides whether a
                    // usable address exists.
                    setDetailEnabled(false);
                    refreshMapState();
                    // initMapListeners has already created the searcher, so this check normally
                    // finds it set.
                    if (geoSearcher == null) {
                        geoSearcher = new PoiSearchHelper(context);
                    }
                    // The result comes back through the regeocode listener set in
                    // initMapListeners, where the link's name and address take priority.
                    geoSearcher.searchRegeocode(selectedLatLng, context);
                }
            }
        }

        // request the permissions.
        CommonUtils2.requestPermissionsIfNeeded(activity,
                PermissionConstants.locationPermissions, 100);

    }


    /**
     * build a {@link PoiInfo} model.
     *
     * @param lat
     * @param lon
     * @param name
     * @param address
     * @param id
     */
    private PoiInfo buildPoiInfo(String lat, String lon, String name, String address, String id) {
        PoiInfo poiInfo = new PoiInfo();
        // Double.valueOf throws NumberFormatException on non-numeric text, so callers pass either
        // strings checked by isDouble or Double.toString output.
        poiInfo.setLocation(new GeoLocation(Double.valueOf(lat), Double.valueOf(lon)));
        // Null or empty name, address and id are left unset on the model rather than stored as
        // empty strings.
        if (!CommonUtils2.isNullOrEmpty(name)) {
            poiInfo.setName(name);
        }
        if (!CommonUtils2.isNullOrEmpty(address)) {
            poiInfo.setAddress(address);
        }
        if (!CommonUtils2.isNullOrEmpty(id)) {
            poiInfo.setPoiId(id);
        }
        return poiInfo;
    }

    /**
     * Returns true when Double.valueOf accepts the text, such as "31.23"; "abc" gives false. A
     * null argument throws NullPointerException instead, which is why onCreate checks
     * isNullOrEmpty first.
     */
    private static boolean isDouble(String value) {
        try {
            Double.valueOf(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * init views
     */
    private void initViews() {

        poiBox = findViewById(R.id.ll_mapdisplay_poibox);

        bottomLayout = findViewById(R.id.ll_mapdisplay_bottom);
        sendToCarButton = findViewById(R.id.btn_mapdisplay_sendtocar);
        favoritesButton = findViewById(R.id.btn_mapdisplay_favorites);
        backButton = findViewById(R.id.imgb_mapdisplay_back);
        backButton.setVisibility(View.VISIBLE);

        searchTitle = findViewById(R.id.mapdisplay_search_title);
        RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) searchTitle.getLayoutParams();
        // The top margin equals the status bar height, so the title sits below the status bar that
        // onResume makes immersive; 20 px is kept on each side.
        slp.setMargins(20, CommonUtils2.getStatusBarHeight(context), 20, 0);
        searchTitle.setLayoutParams(slp);

        searchEdit = findViewById(R.id.edt_mapdisplay_search);
        // Not focusable, so a tap does not raise the keyboard and reaches onClick, which opens
        // SearchActivity.
        searchEdit.setFocusable(false);

        locButton = findViewById(R.id.btn_mapdisplay_loc);
        roadConditionButton = findViewById(R.id.btn_mapdisplay_roadc);
        amplifyButton = findViewById(R.id.btn_mapdisplay_amplify);
        shrinkButton = findViewById(R.id.btn_mapdisplay_shrink);
        scaleText = findViewById(R.id.tv_scale_num);

        bottomDetail = (RelativeLayout) findViewById(R.id.ll_mapdisplay_bottom_detail);
        titleText = findViewById(R.id.tv_mapdisplay_title);
        loadingImage = findViewById(R.id.img_mapdisplay_loading);
        detailText = findViewById(R.id.tv_mapdisplay_detail);
        detailButton = findViewById(R.id.btn_mapdisplay_detail);

        detailsText = findViewById(R.id.tv_mapdisplay_details);
        detailsImage = findViewById(R.id.img_mapdisplay_details);
        sandButton = findViewById(R.id.btn_mapdisplay_sand);

        // Captured once; setBottomPanel changes these same objects and re-applies them.
        zoomLayoutParams = (RelativeLayout.LayoutParams) shrinkButton.getLayoutParams();
        locLayoutParams = (RelativeLayout.LayoutParams) locButton.getLayoutParams();

        // hidden by default.
        setBottomPanel(false);
    }

    /**
     * bind clicks.
     */
    private void bindClicks() {

        // Every button, the search field and the POI box go to onClick, which branches on the view
        // id.
        sendToCarButton.setOnClickListener(this);
        favoritesButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchEdit.setOnClickListener(this);
        locButton.setOnClickListener(this);
        roadConditionButton.setOnClickListener(this);
        amplifyButton.setOnClickListener(this);
        shrinkButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        sandButton.setOnClickListener(this);
        poiBox.setOnClickListener(this);
    }


    public void initMapListeners() {
        // The activity is passed as the last argument; onClick later passes it again to
        // switchLocationMode.
        locationController = new MapManager(aMap, true, context, this);

        // load map
        locationController.setMapLoadedCallback(new MapCallbacks.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Before any fix arrives, the map's current camera target is recorded as the
                // shared MapLocation position.
                MapLocation.getInstance(context).setLatLng(MapUtil.createLatLng(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude));
                Logger.logError(logTag, "MyMapLoadedListenerCallBack " + firstLocate);
                // Only moves the camera when neither a linked point, a geocode result nor a device
                // fix has cleared firstLocate; the icon shows whether moveToLocation succeeded.
                if (firstLocate) {
                    if (locationController.moveToLocation(aMap, mapSettings.getScale())) {
                        locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
                    } else {
                        locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
                    }
                }
                roadOn = mapSettings.getTmc();
                updateTraffic(roadOn);
            }
        });

        locationController.setCameraChangeCallback(new MapCallbacks.CameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Zoom is truncated to an int before it is stored and labelled, so 15.7 is saved
                // and shown as level 15.
                mapSettings.setScale((int) cameraPosition.zoom);
                scaleText.setText(MapUtil.getMapScaleLabel((int) cameraPosition.zoom));
                // Level 19 disables zoom-in and level 3 disables zoom-out; any other level enables
                // both buttons.
                if ((int) cameraPosition.zoom == 19) {
                    amplifyButton.setEnabled(false);
                    shrinkButton.setEnabled(true);
                } else if ((int) cameraPosition.zoom == 3) {
                    shrinkButton.setEnabled(false);
                    amplifyButton.setEnabled(true);
                } else {
                    shrinkButton.setEnabled(true);
                    amplifyButton.setEnabled(true);
                }
            }
        });
        // refresh the location state when the map is touched
        locationController.setTouchCallback(new MapCallbacks.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent event) {
                // A touch on the map resets the controller's location type and refreshes the
                // locate icon to match.
                refreshMapState();
            }
        });
        // click on blank place
        locationController.setMapClickCallback(new MapCallbacks.MapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on blank map clears the selection: marker removed, simple panel shown, and
                // poiInfo set to null.
                if (marker != null) {
                    marker.remove();
                }
                setBottomPanel(false);
                poiInfo = null;
            }
        });

        locationController.setPoiClickCallback(new MapCallbacks.PoiClickListener() {
            @Override
            public void onPoiClick(Poi poi) {
                // The panel shows the POI name at once with an empty address and a spinner;
                // onPoiItemSelected fills in the rest.
                selectedLatLng = poi.getCoordinate();
                showMarker(selectedLatLng, R.drawable.img_now_pic);
                titleText.setText(poi.getName());
                detailText.setText("");
                loadingImage.setVisibility(View.VISIBLE);
                startLoadingAnimation(loadingImage);

                setBottomPanel(true);
                setDetailEnabled(false);
                refreshMapState();
                // search details of the clicked poi
                geoSearcher.searchPoiById(context, poi);
                // build poi model
                poiInfo = buildPoiInfo(Double.toString(poi.getCoordinate().latitude), Double.toString(poi.getCoordinate().longitude),
                        poi.getName(), null, poi.getPoiId());
            }
        });


        locationController.setLongClickCallback(new MapCallbacks.LongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // A long press marks any point; with a network it starts a reverse geocode,
                // otherwise it shows placeholder text at once and leaves details disabled.
                selectedLatLng = latLng;
                showMarker(selectedLatLng, R.drawable.img_now_pic);
                setDetailEnabled(false);
                if (NetworkUtils.isNetworkAvailable(context)) {
                    geoSearcher.searchRegeocode(latLng, context);
                    loadingImage.setVisibility(View.VISIBLE);
                    startLoadingAnimation(loadingImage);
                } else {
                    loadingImage.clearAnimation();
                    loadingImage.setVisibility(View.GONE);
                    titleText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                    detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                    setBottomPanel(true);
                    setDetailEnabled(false);
                }
                // showMarker has just placed the marker at latLng, so its position is the pressed
                // point.
                poiInfo = buildPoiInfo(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude),
                        null, null, null);
            }
        });


        // init searcher
        if (geoSearcher == null) {
            geoSearcher = new PoiSearchHelper(context);
        }
        geoSearcher.setRegeocodeListener(new MapCallbacks.RegeocodeListener() {

            @Override
            public void onRegeocodeResult(RegeocodeResult rr, int code) {
                // Every geocode result, whatever its code, ends the first-locate phase and hides
                // the spinner.
                Logger.logError(logTag, "onRegeocodeSearched:" + MapUtil.getSearchExceptionMessage(code) + " " + firstLocate);
                firstLocate = false;
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.GONE);
                setBottomPanel(true);
                switch (code) {
                    // 1000 is the only code whose result is read; every other code takes the
                    // default branch.
                    case 1000:
                        // buildLocationInfo can return null; the fallback then records the marker
                        // position with placeholder name and address and keeps details disabled.
                        poiInfo = MapUtil.buildLocationInfo(rr, selectedLatLng);
                        if (poiInfo != null) {
                            if (!CommonUtils2.isNullOrEmpty(intentName)) {
                                titleText.setText(intentName);
                                poiInfo.setName(intentName);
                            } else {
                                titleText.setText(poiInfo.getName());
                            }
                            if (!CommonUtils2.isNullOrEmpty(intentAddress)) {
                                detailText.setText(intentAddress);
                                poiInfo.setAddress(intentAddress);
                            } else {
                                detailText.setText(poiInfo.getAddress()); // maybe null
                            }
                            setDetailEnabled(true);
                            // The link values are used only once, so later long presses show
                            // geocoded text instead.
                            intentName = null;
                            intentAddress = null;

                        } else {

                            poiInfo = buildPoiInfo(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude),
                                    CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2), CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1), null);

                            titleText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                            detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                            setDetailEnabled(false);
                        }
                        break;
                    default:
                        // A model that already has a name or address, for example from a link or a
                        // POI tap, is kept; otherwise a bare model at the marker gets placeholder
                        // text.
                        if (poiInfo != null && (!CommonUtils2.isNullOrEmpty(poiInfo.getName()) || !CommonUtils2.isNullOrEmpty(poiInfo.getAddress()))) {
                            // name or address already present, keep them.
                        } else {
                            poiInfo = buildPoiInfo(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude),
                                    null, null, null);
                            titleText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                            detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                        }
                        // Any failure code leaves the detail button disabled.
                        setDetailEnabled(false);
                        break;
                }

            }
        });


        geoSearcher.setPoiListener(new MapCallbacks.PoiSearchListener() {
            @Override
            public void onPoiSearchResult(PoiResult poiResult, int i, LatLng lp) {

            }

            @Override
            public void onPoiItemSelected(PoiItem item, int code) {
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.GONE);


                Logger.logError(logTag, "onPoiItemSearched " + MapUtil.getSearchExceptionMessage(code));
                // A null item reported with code 1000 is sent to the 1200 branch, so toPoiModel
                // never receives a null item.
                if (item == null) {
                    if (code == 1000) {
                        code = 1200;
                    }
                }
                switch (code) {
                    case 1000:
                        // Merges the found item into the model built in onPoiClick, which already
                        // holds the POI id and coordinates.
                        poiInfo = MapUtil.toPoiModel(poiInfo, item);

                        if (!CommonUtils2.isNullOrEmpty(poiInfo.getName())) {
                            titleText.setText(poiInfo.getName());
                        } else {
                            titleText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                        }
                        if (!CommonUtils2.isNullOrEmpty(poiInfo.getAddress())) {
                            detailText.setText(poiInfo.getAddress());
                            setDetailEnabled(true);
                        } else {
                            // When there is no address, the POI type is shown instead; with
                            // neither, the placeholder becomes the address and details stay
                            // disabled.
                            if (!CommonUtils2.isNullOrEmpty(poiInfo.getType())) {
                                detailText.setText(poiInfo.getType());
                                setDetailEnabled(true);
                            } else {
                                detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                                poiInfo.setAddress(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                                setDetailEnabled(false);
                            }
                        }
                        break;
                    case 1200:

                        // Only the address text and field change here; the title keeps the POI
                        // name set in onPoiClick.
                        detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                        if (poiInfo != null) {
                            poiInfo.setAddress(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                        }


                        setDetailEnabled(false);
                        break;
                    // Code 1804 shows the address placeholder and disables details, leaving
                    // poiInfo as it is.
                    case 1804:
                        detailText.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                        setDetailEnabled(false);

                        break;
                    default:
                        // Any other code only shows a toast; the panel keeps its earlier text and
                        // button state.
                        CommonUtils2.showShortToast(context, MapUtil.getSearchExceptionMessage(code));
                        break;
                }
            }
        });

    }


    /**
     * refresh location icon and other parts of the page.
     */
    private void refreshMapState() {
        // Shared by the link, POI and map-touch paths so the locate icon always matches the
        // controller's current mode.
        locationController.resetTouchLocationType(aMap);
        updateLocationIcon(locationController.getLocationMode());
    }

    /**
     * adds a marker on the map.
     *
     * @param latLng
     */
    private void showMarker(LatLng latLng, int resId) {
        // Removing first keeps at most one marker on the map; a null latLng removes the marker
        // without adding another.
        if (marker != null) {
            marker.remove();
        }
        if (latLng != null) {
            Bitmap bitmap = MapUtil.loadBitmap(context, resId);
            // The marker is created without a position and placed right after, at a new LatLng
            // built from the given coordinates.
            marker = aMap.addMarker(new MarkerOptions().
                    icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            marker.setPosition(new LatLng(latLng.latitude, latLng.longitude));
        }
    }

    /**
     * use an bottom panel.
     *
     * @param showDetail
     */
    private void setBottomPanel(boolean showDetail) {
        // The detail panel and the simple panel are never shown together; the zoom and locate
        // buttons are lifted by the height of whichever one is visible.
        if (showDetail) {
            bottomDetail.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            // make zoom button follow actual bottom panel.
            int measureHeight = bottomDetail.getMeasuredHeightAndState();
            // The measured height is 0 before the first layout pass, so the bottom_height_285
            // dimension stands in; a panel measured at 600 px puts both buttons 600 px plus px51
            // above the bottom.
            if (measureHeight == 0) {
                // default height
                measureHeight = getResources().getDimensionPixelSize(R.dimen.bottom_height_285);
            }
            zoomLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.px21),
                    measureHeight + getResources().getDimensionPixelSize(R.dimen.px51));
            shrinkButton.setLayoutParams(zoomLayoutParams);
            locLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.px21), 0, 0,
                    measureHeight + getResources().getDimensionPixelSize(R.dimen.px51));
            locButton.setLayoutParams(locLayoutParams);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomDetail.setVisibility(View.GONE);
            // make zoom button follow actual bottom panel.
            int measureHeight = bottomLayout.getMeasuredHeightAndState();
            // Same fallback for the simple panel, using the bottom_height_162 dimension.
            if (measureHeight == 0) {
                // default height
                measureHeight = getResources().getDimensionPixelSize(R.dimen.bottom_height_162);
            }
            zoomLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.px21),
                    measureHeight + getResources().getDimensionPixelSize(R.dimen.px51));
            shrinkButton.setLayoutParams(zoomLayoutParams);
            locLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.px21), 0, 0,
                    measureHeight + getResources().getDimensionPixelSize(R.dimen.px51));
            locButton.setLayoutParams(locLayoutParams);
        }
    }

    /**
     * update map button icon
     *
     * @param mode location mode
     */
    private void updateLocationIcon(int mode) {
        // -2 and -3 are MapManager location modes, each with its own icon; onMyLocationChange sets
        // -2 on the first fix. Every other mode shows the plain icon.
        if (mode == -2) {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if (mode == -3) {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_3));
        } else {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    /**
     * update map road condition.
     *
     * @param enabled
     */
    private void updateTraffic(boolean enabled) {
        // The traffic layer and the button icon always change together so they cannot disagree.
        if (enabled) {
            aMap.setTrafficEnabled(true);
            roadConditionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_o));
        } else {
            aMap.setTrafficEnabled(false);
            roadConditionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_c));
        }
    }

    /**
     * enable or disable the detail button.
     *
     * @param enabled
     */
    private void setDetailEnabled(boolean enabled) {
        // The button and both of its child views are toggled together so they look consistently
        // enabled or disabled.
        if (enabled) {
            detailButton.setEnabled(true);
            detailsText.setEnabled(true);
            detailsImage.setEnabled(true);
        } else {
            detailButton.setEnabled(false);
            detailsText.setEnabled(false);
            detailsImage.setEnabled(false);
        }
    }

    private void startLoadingAnimation(ImageView loadingImage) {
        // Callers stop it with clearAnimation and hide the image once a lookup result or an
        // offline fallback arrives.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.animation);
        loadingImage.startAnimation(animation);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mapdisplay_sendtocar:
                Intent intent2 = new Intent();
                intent2.setClass(context, PoiSendToCarActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_mapdisplay_favorites:
                Intent intent3 = new Intent();
                intent3.setClass(context, FavouriteActivity.class);
                startActivity(intent3);
                break;
            // Back goes to MainActivity and finishes this page, as the hardware back key does when
            // the simple panel is showing.
            case R.id.imgb_mapdisplay_back:
                Intent intent4 = new Intent();
                intent4.setClass(context, MainActivity.class);
                startActivity(intent4);
                finish();
                break;
            case R.id.edt_mapdisplay_search:
                Intent intent5 = new Intent();
                intent5.setClass(context, SearchActivity.class);
                startActivity(intent5);
                break;
            case R.id.btn_mapdisplay_loc:
                // switchLocationMode returns the next mode; the icon changes only when
                // setLocationType reports that it applied it.
                int mode = locationController.switchLocationMode(this);
                if (locationController.setLocationType(aMap, mode, context)) {
                    updateLocationIcon(locationController.getLocationMode());
                }
                break;
            case R.id.btn_mapdisplay_roadc:
                // The flipped value is applied to the map and saved, so onResume and the next map
                // load restore it.
                if (roadOn) {
                    roadOn = false;
                } else {
                    roadOn = true;
                }
                updateTraffic(roadOn);
                // store TCM settings
                mapSettings.setTmc(roadOn);
                Logger.logError(logTag, "is_road_on:" + roadOn);
                break;
            case R.id.btn_mapdisplay_amplify:
                // Taps within 350 ms of the last accepted one are ignored; with an accepted tap at
                // 0 ms, one at 200 ms does nothing and one at 400 ms zooms.
                if (System.currentTimeMillis() - lastAmplifyTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    lastAmplifyTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_mapdisplay_shrink:
                if (System.currentTimeMillis() - lastShrinkTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    lastShrinkTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_mapdisplay_detail:
                // go to detail page
                Intent intentETJZ = new Intent();
                intentETJZ.setClass(context, FDInformationActivity.class);
                // With no selected point the tap does nothing; otherwise the model travels as the
                // poiData extra with intent_detail 3.
                if (poiInfo != null) {
                    intentETJZ.putExtra("aboutCalendar", false);
                    intentETJZ.putExtra("intent_detail", 3);
                    intentETJZ.putExtra("poiData", poiInfo);
                    startActivity(intentETJZ);
                }
                break;
            case R.id.ll_mapdisplay_poibox:
                // click on the whole POI box
                Intent intentBox = new Intent();
                intentBox.setClass(context, FDInformationActivity.class);
                // Same extras and behaviour as the detail button, for a tap anywhere on the POI
                // box.
                if (poiInfo != null) {
                    intentBox.putExtra("aboutCalendar", false);
                    intentBox.putExtra("intent_detail", 3);
                    intentBox.putExtra("poiData", poiInfo);
                    startActivity(intentBox);
                }
                break;
            case R.id.btn_mapdisplay_sand:
                // ignore repeated taps within one second
                if(System.currentTimeMillis() - lastSendTime > 1000) {
                    // The current poiInfo is converted to a send record and sent over the binder
                    // from ConnectManager.
                    CarSendManager.getInstance().sendToCar(MapUtil.toSendRecordFromModel(poiInfo),
                            context, ConnectManager.getInstantiation().getBinder(context));
                    // The time is updated only after an accepted send, so a run of quick taps
                    // still gets one send per second.
                    lastSendTime = System.currentTimeMillis();
                } else {
                    Logger.logError("POISTCManager", "点太快了...");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Only the first key-down of a back press is handled here; repeated events from a held key
        // go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // if use bottom detail panel, recover to bottom simple panel
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                // if at map page, jump to home page
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // With the detail panel open, back closes it and removes the marker but keeps the
                // page; poiInfo is left as it is.
                setBottomPanel(false);
                if (marker != null) {
                    marker.remove();
                }
            }
            // Back is consumed in both branches, so the default finish does not also run.
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        Logger.logError(logTag, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The traffic setting is read again on each resume and applied to the map.
        roadOn = mapSettings.getTmc();
        updateTraffic(roadOn);
        // status bar appearance
        CommonUtils2.setImmersiveStatusBar(this);
        CommonUtils2.setLightStatusBar(this, true);
        CommonUtils2.setMeizuStatusBarDark(this, true);
        Logger.logError(logTag, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location starts only for request 100 when allZero reports every entry of grantResults as
        // zero, which is PackageManager.PERMISSION_GRANTED; a denied request starts nothing.
        if (requestCode == 100
                && CommonUtils2.allZero(grantResults)) {
            if (requestCode == 100) {
                MapLocation.getInstance(MapDisplayActivity.this).startLocation(MapDisplayActivity.this, false);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        if (location != null) {
            Logger.logError(logTag, "onMyLocationChange~ lat: " + location.getLatitude() + " lon: " + location.getLongitude() + firstLocate);
            // Location details travel in the Location extras; without them only a log line is
            // written.
            Bundle b = location.getExtras();
            if (b != null) {
                int code = b.getInt("errorCode");
                String result = b.getString("errorInfo");
                int locationType = b.getInt("locationType");

                // A fix counts only with errorCode 0, errorInfo "success" and both coordinates
                // nonzero, so a 0,0 position is ignored.
                if (code == 0 && "success".equals(result) && location.getLatitude() != 0 && location.getLongitude() != 0) {

                    // Every valid fix updates the shared MapLocation, not just the first one.
                    MapLocation.getInstance(context).convertLocation(location);
                    MapLocation.getInstance(context).setLatLng(MapUtil.createLatLng(location.getLatitude(), location.getLongitude()));

                    // The camera follows the device only on the first valid fix, and only when no
                    // linked point or geocode result came first.
                    if (firstLocate) {
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(MapUtil.createLatLng(location.getLatitude(), location.getLongitude())));
                        locationController.setLocationType(aMap, -2, context);
                        updateLocationIcon(-2);
                        // The icon is set again from moveToLocation, replacing the -2 icon if the
                        // move fails.
                        if (locationController.moveToLocation(aMap, mapSettings.getScale())) {
                            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
                        } else {
                            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
                        }
                        firstLocate = false;
                    }
                }
                Logger.logError(logTag, "定位信息1， " + "code: " + code + " errorInfo: " + result + " locationType: " + locationType);
            } else {
                Logger.logError("amap", "定位信息1， bundle is null ");
            }
        } else {
            Logger.logError("amap", "定位失败1");
        }
    }

}
