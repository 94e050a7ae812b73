/*
 * Shows the saved favourites on an AMap map together with a swipeable bottom pager, with one page
 * and one marker per favourite, all kept in step by currentIndex. onCreate forwards the map
 * lifecycle, wires the listeners, loads the cached list and registers map callbacks in loadData,
 * then inflates the pages in buildPages. Page swipes, marker taps and the previous and next
 * buttons all go through onPageChanged, which updates the pager, the button states, the marker
 * icons and the camera. Markers exist only after the map reports it has loaded. The other buttons
 * zoom, toggle traffic (saved in PreferenceStore), send the current favourite to the car, or open
 * its detail screen.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:查看收藏夹详情的地图Activity
 */

public class FavouriteMapActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private String logTag = FavouriteMapActivity.class.getSimpleName();


    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView titleText;


    //地图控件
    private MapView mapView;
    /**
     * Obtained from mapView in loadData and shared by MapManager, the callbacks and the button
     * handlers.
     */
    private AMap aMap;
    private MapManager mapHelper;
    private PreferenceStore mapPreferences;//地图设置偏好
    private ImageView locateButton;//定位、指南针
    private RelativeLayout scaleLayout;
    private TextView scaleText;
    private ImageView zoomInButton;//放大
    private ImageView zoomOutButton;//缩小
    private ImageView roadConditionButton;//实况
    private ViewPager bottomPager;//底部可滑动页面
    private RelativeLayout sendLayout;//底部可滑动页面去导航
    private RelativeLayout detailLayout;//底部可滑动页面详情
    private ImageView detailImage;//详情图标
    private TextView detailText;//详情文字
    private ImageView lastButton;//上一个
    private ImageView nextButton;//下一个

    private List<FavoritesModel> favouriteList = new ArrayList<>();
    /**
     * Index i holds the marker for favouriteList index i. The list is filled only in onMapLoaded,
     * so it stays empty until the map has loaded.
     */
    private List<Marker> markers = new ArrayList<>();//构造标记列表
    private Bitmap nowBitmap;//被选中收藏点标记
    private Bitmap otherBitmap;//其他收藏点标记

    private ArrayList<View> pageViews = new ArrayList<>();//构建底部收藏点信息框

    /**
     * Index shared by favouriteList, pageViews and markers. It starts from the "id" intent extra
     * and is then moved by the pager, marker taps and the previous and next buttons.
     */
    private int currentIndex;//当前收藏点索引
    /**
     * The selection before the latest change, used by onPageChanged to turn that marker back to
     * otherBitmap.
     */
    private int prevIndex;

    /**
     * Holds only the most recently inflated page; every page is also kept in pageViews.
     */
    private View itemView;

    /**
     * Read from the same "id" extra as a long with default 0; loadData reads that extra again as
     * an int to get currentIndex.
     */
    private long favouriteId = 0;

    private boolean trafficOn = false;//实况开关状态

    /**
     * Times of the last accepted zoom and send clicks, in milliseconds, used by onClick to drop
     * rapid repeats.
     */
    private long lastZoomInTime = 0;
    private long lastZoomOutTime = 0;
    private long lastSendTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_favourite_map);

        //获取地图控件引用
        mapView = (MapView) findViewById(R.id.favourite_mapview);
        //在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);

        //获取被选中收藏点ID
        favouriteId = getIntent().getLongExtra("id", 0);

        //初始化控件
        initViews();
        setListeners();
        // Created before loadData, because the callbacks registered there read traffic and scale
        // settings from it.
        mapPreferences = new PreferenceStore(context);
        // Must run after mapView.onCreate, since it calls getMap, and before buildPages, which
        // reads favouriteList and currentIndex.
        favouriteList = loadData();
        buildPages(favouriteList);
    }

    /**
     * 初始化用到的控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_lastmile_back);
        titleText = (TextView) findViewById(R.id.tv_lastmile_title);
        titleText.setText(CommonUtils2.getString2(context, R.string.LANG_FAVORITE_MAP_Headline));
        titleLayout = (RelativeLayout) findViewById(R.id.translucence_title);
        setStatusBarMargin(titleLayout, context);

        locateButton = (ImageView) findViewById(R.id.btn_favouritemap_loc);
        scaleLayout = (RelativeLayout) findViewById(R.id.ll_favouritemap_scale);
        scaleText = (TextView) findViewById(R.id.tv_scale_num);
        zoomInButton = (ImageView) findViewById(R.id.btn_favouritemap_add);
        zoomOutButton = (ImageView) findViewById(R.id.btn_favouritemap_sub);
        roadConditionButton = (ImageView) findViewById(R.id.btn_favouritemap_roadc);
        bottomPager = (ViewPager) findViewById(R.id.vp_favouritemap_bottom);
        sendLayout = (RelativeLayout) findViewById(R.id.btn_favouritemap_send);
        detailLayout = (RelativeLayout) findViewById(R.id.btn_favouritemap_detail);
        detailImage = (ImageView) findViewById(R.id.img_favoritemap_details);
        detailText = (TextView) findViewById(R.id.tv_favoritemap_details);
        lastButton = (ImageView) findViewById(R.id.btn_favouritemap_last);
        nextButton = (ImageView) findViewById(R.id.btn_favouritemap_next);

    }

    /**
     * 为用到的控件设置监听器
     */
    private void setListeners() {
        backButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        roadConditionButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
        bottomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swiping to page i records the old index and moves to i. When onPageChanged
                // itself calls setCurrentItem, this fires again with the same index and the
                // equality guard there stops the repeat.
                prevIndex = currentIndex;
                currentIndex = i;
                onPageChanged(currentIndex, prevIndex);//索引变化
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 初始化数据
     *
     * @return 收藏点列表
     */
    private List<FavoritesModel> loadData() {
        // With force false the repository reads no database and returns whatever list an earlier
        // forced load cached.
        favouriteList = FavouriteRepository.getInstance().loadFavourites(false, context);
        // The starting selection is the int "id" extra, default 0, and is used as a position in
        // the list.
        currentIndex = getIntent().getIntExtra("id", 0);
        nowBitmap = MapUtil.loadBitmap(context, R.drawable.img_now_pic);
        otherBitmap = MapUtil.loadBitmap(context, R.drawable.img_other_pic);

        //初始化地图监听器、配置地图
        if (aMap == null) {
            aMap = mapView.getMap();//获取地图对象
        }
        // initMap only registers callbacks; markers and the initial camera move wait for
        // onMapLoaded.
        initMap();
        return favouriteList;
    }

    /**
     * 加载并配置地图
     */
    private void initMap() {
        //创建一个地图帮助类
        mapHelper = new MapManager(aMap, false, context, this);
        //地图加载完成回调通知
        mapHelper.setMapLoadedCallback(new MapCallbacks.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Restores the saved traffic toggle once the map can accept it.
                trafficOn = mapPreferences.getTmc();
                setTraffic(trafficOn);
                //给每个地点添加一个标记
                for (int i = 0; i < favouriteList.size(); i++) {
                    Marker marker;
                    if (currentIndex == i) {
                        marker = aMap.addMarker(
                                new MarkerOptions()
                                        .position(MapUtil.createLatLng(Float.parseFloat(favouriteList.get(i).getLatitude()), Float.parseFloat(favouriteList.get(i).getLongitude())))
                                        .icon(BitmapDescriptorFactory.fromBitmap(nowBitmap))
                                        .draggable(true));
                        marker.setToTop();
                    } else {
                        marker = aMap.addMarker(
                                new MarkerOptions()
                                        .position(MapUtil.createLatLng(Float.parseFloat(favouriteList.get(i).getLatitude()), Float.parseFloat(favouriteList.get(i).getLongitude())))
                                        .icon(BitmapDescriptorFactory.fromBitmap(otherBitmap))
                                        .draggable(true));
                    }
                    // Inserting at i keeps marker positions aligned with favouriteList indices.
                    markers.add(i, marker);
                }

                // Centres on the selected favourite at zoom 16; this expects currentIndex to be
                // within the markers list.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        markers.get(currentIndex).getPosition(), 16));
            }
        });
        //视角镜位置变化时回调
        mapHelper.setCameraChangeCallback(new MapCallbacks.CameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Zoom is truncated to an int, so 16.7 shows and stores the label for 16.
                scaleText.setText(MapUtil.getMapScaleLabel((int) cameraPosition.zoom));
                mapPreferences.setScale((int) cameraPosition.zoom);

                // Zoom 19 disables zoom-in and zoom 3 disables zoom-out; any other level enables
                // both buttons.
                if ((int) cameraPosition.zoom == 19) {
                    zoomInButton.setEnabled(false);
                    zoomOutButton.setEnabled(true);
                } else if ((int) cameraPosition.zoom == 3) {
                    zoomOutButton.setEnabled(false);
                    zoomInButton.setEnabled(true);
                } else {
                    zoomOutButton.setEnabled(true);
                    zoomInButton.setEnabled(true);
                }
            }
        });
        //地图标记点击事件回调
        mapHelper.setMarkerClickCallback(new MapCallbacks.MarkerClickListener() {
            @Override
            public void onMarkerClick(Marker marker) {
                // Compares each stored marker's position with the tapped marker's position using
                // ==. On a match that index becomes current and goes through onPageChanged.
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).getPosition() == marker.getPosition()) {
                        prevIndex = currentIndex;
                        currentIndex = i;
                        onPageChanged(currentIndex, prevIndex);//索引变化
                    }
                }
                // Runs after the loop whether or not any marker matched.
                refreshMap();
            }
        });
        //地图手势事件回调：首次触摸后换成刷新地图的监听器
        mapHelper.setTouchCallback(new MapCallbacks.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent motionEvent) {
                // The first touch only installs this listener and does not refresh; every later
                // touch calls refreshMap.
                mapHelper.setTouchCallback(new MapCallbacks.TouchListener() {
                    @Override
                    public void onMapTouch(MotionEvent motionEvent) {
                        refreshMap();
                    }

                });
            }
        });
    }

    /**
     * 刷新地图
     * 当前位置或者其他位置按钮显示刷新
     */
    private void refreshMap() {
        // Lets MapManager reset its location-follow state after the user moves the map, then syncs
        // the locate icon to the mode it reports.
        mapHelper.resetTouchLocationType(aMap);
        updateLocateIcon(mapHelper.getLocationMode());
    }

    /**
     * 根据定位模式更新定位按钮图标
     *
     * @param mode 定位模式
     */
    private void updateLocateIcon(int mode) {
        // Modes -2 and -3 each have their own icon; any other mode shows the default icon.
        if (mode == -2) {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if (mode == -3) {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_3));
        } else {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    /**
     * 构建收藏点列表页面
     *
     * @param list 收藏点列表
     */
    private void buildPages(final List<FavoritesModel> list) {
        // With an empty list no pages or adapter are created and onPageChanged is never called, so
        // the buttons keep their layout states.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                //底部页面的控件持有者
                class PoiItemHolder {
                    TextView titleView;
                    TextView locationView;
                    RelativeLayout clickLayout;
                }
                PoiItemHolder holder = new PoiItemHolder();
                // Inflated with no parent; the pager adapter adds the view to its container later.
                itemView = LayoutInflater.from(context).inflate(R.layout.item_favourite_vp_layout, null);
                holder.titleView = (TextView) itemView.findViewById(R.id.tv_poimsg_title);
                holder.locationView = (TextView) itemView.findViewById(R.id.tv_poimsg_location);
                holder.clickLayout = (RelativeLayout) itemView.findViewById(R.id.vp_item_click);
                itemView.setTag(holder);

                // Title fallback order: the user's modified name, then the POI name, then a
                // placeholder string.
                if (CommonUtils2.isNullOrEmpty(list.get(i).getModifyName())) {
                    if (CommonUtils2.isNullOrEmpty(list.get(i).getPoiModel().getName())) {
                        holder.titleView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                    } else {
                        holder.titleView.setText(list.get(i).getPoiModel().getName());
                    }
                } else {
                    holder.titleView.setText(list.get(i).getModifyName());
                }

                // Second line fallback order: the POI address, then the POI type, then a
                // placeholder string.
                if (CommonUtils2.isNullOrEmpty(list.get(i).getPoiModel().getAddress())) {
                    if (CommonUtils2.isNullOrEmpty(list.get(i).getPoiModel().getType())) {
                        holder.locationView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                    } else {
                        holder.locationView.setText(list.get(i).getPoiModel().getType());
                    }
                } else {
                    holder.locationView.setText(list.get(i).getPoiModel().getAddress());
                }

                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("aboutCalendar", false);
                        intent.putExtra("intent_detail", 2);
                        // Uses currentIndex at click time, not the loop's i, and so matches the
                        // detail button. Request code 0 results come back through
                        // onActivityResult.
                        intent.putExtra("favoriteData", list.get(currentIndex));
                        intent.setClass(FavouriteMapActivity.this.context, FDInformationActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });
                pageViews.add(itemView);
            }

            FavouritePagerAdapter adapter = new FavouritePagerAdapter();
            bottomPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Passing -1 as lastIndex makes sure the equality guard cannot skip this first call.
            // If the map has not yet added markers, the marker block is skipped and onMapLoaded
            // gives the selected marker its icon.
            onPageChanged(currentIndex, -1);
        }
    }

    private void onPageChanged(int nowIndex, int lastIndex) {
        // Returns at once when nothing changed. For example, after the next button calls
        // onPageChanged(1, 0), setCurrentItem(1) fires onPageSelected(1), which calls
        // onPageChanged(1, 1), and that call stops here.
        if (nowIndex == lastIndex) return;
        refreshMap();
        bottomPager.setCurrentItem(nowIndex);

        // A single favourite disables both arrows. Index 0 disables only previous, and the last
        // page disables only next, so the arrows can never move currentIndex out of range.
        if (favouriteList.size() == 1) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else if (nowIndex == 0) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(true);
        } else if (nowIndex == pageViews.size() - 1) {
            nextButton.setEnabled(false);
            lastButton.setEnabled(true);
        } else {
            lastButton.setEnabled(true);
            nextButton.setEnabled(true);
        }

        // Details are enabled only when the POI has a name and also has an address or a type.
        if (CommonUtils2.isNullOrEmpty(favouriteList.get(nowIndex).getPoiModel().getName())) {
            detailLayout.setEnabled(false);
            detailImage.setEnabled(false);
            detailText.setEnabled(false);
        } else if (CommonUtils2.isNullOrEmpty(favouriteList.get(nowIndex).getPoiModel().getAddress()) &&
                CommonUtils2.isNullOrEmpty(favouriteList.get(nowIndex).getPoiModel().getType())) {
            detailLayout.setEnabled(false);
            detailImage.setEnabled(false);
            detailText.setEnabled(false);
        } else {
            detailLayout.setEnabled(true);
            detailImage.setEnabled(true);
            detailText.setEnabled(true);
        }
        Logger.logError(logTag, favouriteList.get(nowIndex).getPoiModel().getAddress() + " " + favouriteList.get(nowIndex).getPoiModel().getType());
        if (markers.size() > 0) {
            // With one marker it is simply shown as selected. Otherwise the new marker gets
            // nowBitmap and moves to the top, and the marker at lastIndex goes back to
            // otherBitmap.
            if (markers.size() == 1) {
                markers.get(0).setIcon(BitmapDescriptorFactory.fromBitmap(nowBitmap));
            } else {
                markers.get(nowIndex).setIcon(BitmapDescriptorFactory.fromBitmap(nowBitmap));
                markers.get(nowIndex).setToTop();
                markers.get(lastIndex).setIcon(BitmapDescriptorFactory.fromBitmap(otherBitmap));
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markers.get(nowIndex).getPosition());
            // changeLatLng re-centres on the selected marker and keeps the current zoom.
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(markers.get(nowIndex).getPosition()));
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (resultCode == 1) {
                    // Only result code 1 with extras is applied, and any request code is accepted.
                    // The "isfavorite" status and "date" are copied into the in-memory favourite
                    // at currentIndex; pages and markers are not rebuilt.
                    favouriteList.get(currentIndex).setFavoriteStatus(bundle.getInt("isfavorite"));

                    favouriteList.get(currentIndex).setDate(bundle.getLong("date"));
                }
            }
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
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
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    //缩放和发送按钮限制连续快速点击
    @Override
    public void onClick(View view) {
        long nowZoomInTime = 0;
        long nowZoomOutTime = 0;
        switch (view.getId()) {
            case R.id.btn_lastmile_back:
                finish();
                break;
            case R.id.btn_favouritemap_loc:
                // Asks MapManager for the next location mode and applies it; the icon is updated
                // only if setLocationType returns true.
                int currentMode = mapHelper.switchLocationMode(this);
                if (mapHelper.setLocationType(aMap, currentMode, context))
                    updateLocateIcon(mapHelper.getLocationMode());
                break;
            case R.id.btn_favouritemap_add:
                nowZoomInTime = System.currentTimeMillis();
                // Zoom clicks need at least 350 ms since the last accepted one. After an accepted
                // click at 1000, clicks at 1200 (200 ms) are dropped and one at 1400 (400 ms) is
                // accepted; dropped clicks do not reset the timer.
                if (nowZoomInTime - lastZoomInTime >= 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    lastZoomInTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_favouritemap_sub:
                nowZoomOutTime = System.currentTimeMillis();
                if (nowZoomOutTime - lastZoomOutTime >= 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    lastZoomOutTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_favouritemap_roadc:
                // Flips the toggle, applies it to the map and button, and saves it so onMapLoaded
                // restores it next time.
                if (trafficOn) {
                    trafficOn = false;
                } else {
                    trafficOn = true;
                }
                setTraffic(trafficOn);
                mapPreferences.setTmc(trafficOn);
                break;
            case R.id.btn_favouritemap_send:
                long currentTime = System.currentTimeMillis();
                // A send needs strictly more than 1000 ms since the last accepted one. The record
                // is built from the current favourite with the current time and 3, and goes out
                // over the binder from ConnectManager.
                if (currentTime - lastSendTime > 1000) {
                    CarSendManager.getInstance().sendToCar(MapUtil.toSendRecord(favouriteList.get(currentIndex), System.currentTimeMillis(), 3), context, ConnectManager.getInstantiation().getBinder(context));
                    lastSendTime = System.currentTimeMillis();
                } else {
                    Logger.logError("POISTCManager", "点太快了...");
                }
                break;
            case R.id.btn_favouritemap_detail:
                // Uses the same extras and request code as the page click.
                Intent intent = new Intent();
                intent.putExtra("aboutCalendar", false);
                intent.putExtra("intent_detail", 2);
                intent.putExtra("favoriteData", favouriteList.get(currentIndex));
                intent.setClass(context, FDInformationActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_favouritemap_last:
                prevIndex = currentIndex;
                // No bounds check is done here; the range depends on onPageChanged disabling this
                // button at index 0 and the next button on the last page.
                currentIndex--;
                onPageChanged(currentIndex, prevIndex);
                break;
            case R.id.btn_favouritemap_next:
                prevIndex = currentIndex;
                currentIndex++;
                onPageChanged(currentIndex, prevIndex);
                break;

            default:
                break;
        }
    }

    /**
     * 设置实况开关
     *
     * @param on 是否开启
     */
    private void setTraffic(boolean on) {
        if (on) {
            aMap.setTrafficEnabled(true);
            roadConditionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_o));
        } else {
            aMap.setTrafficEnabled(false);
            roadConditionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_c));
        }
    }

    /**
     * 底部列表ViewPager适配器
     */
    private class FavouritePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // The default returns POSITION_UNCHANGED, so notifyDataSetChanged keeps the existing
            // pages instead of recreating them.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
