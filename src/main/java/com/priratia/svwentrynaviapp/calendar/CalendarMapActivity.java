/*
 * Shows the calendar's due reminders on an AMap map one day at a time, with a swipeable card pager
 * under the map. Once the map has loaded, the reminder list is fetched, the selected day and
 * reminder are worked out from the launching intent, that day's markers are drawn and one pager
 * page is built per reminder. Swiping the pager, pressing previous/next and tapping a marker all
 * update the same shared state (currentIndex into events, currentMarkerIndex into markers,
 * currentDay and createTime), which keeps the title, markers, camera and buttons in step. The
 * remaining buttons zoom, toggle the traffic layer, cycle the location mode, open the place detail
 * or send the place to the car.
 */
package com.priratia.svwentrynaviapp.calendar;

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
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图展示日程
 */

public class CalendarMapActivity extends BaseActivity implements View.OnClickListener {
    private String logTag = "CalendarMapActivityTag";
    private MapView mapView;
    private Context context;
    private TextView titleText;// 标题
    private ImageView backButton;// 返回
    private ImageView locButton;// 定位按钮
    private ImageView roadButton;// 路况按钮
    private TextView scaleText;// 地图比例尺
    private ViewPager pager;// 底部布局
    private RelativeLayout sendLayout;// 发送按钮布局
    private RelativeLayout detailLayout;// 详情按钮布局
    private ImageView zoomInButton;// 放大按钮
    private ImageView zoomOutButton;// 缩小按钮
    private ImageView nextButton;// 下一个按钮
    private ImageView lastButton;// 上一个按钮
    private RelativeLayout titleLayout;

    private AMap aMap;
    private MapManager mapController;
    private PreferenceStore mapPreferences;
    private Bitmap currentIcon;//当前选中窗口的图标
    private Bitmap otherIcon;//当前日期其他窗口图标

    /**
     * Order of this list sets the pager page order, and currentIndex always indexes into it; it is
     * replaced by the fetched list once the map has loaded.
     */
    private List<ReminderModel> events = new ArrayList<ReminderModel>();//提醒模式列表
    /**
     * Holds only the selected day's markers: each marker's title is the day string and its snippet
     * is the reminder's createTime as text, which is how a marker is matched back to a reminder.
     */
    private List<Marker> markers = new ArrayList<Marker>();//地图点标记
    private List<View> pageViews;//viewpager子项列表
    private CalendarPagerAdapter pagerAdapter;//viewpager适配器
    /**
     * Read at the same index as events when building page titles, so when not empty it must be at
     * least as long as events.
     */
    private List<Integer> dayIndexes;//存储同一天下item的下标

    private String currentDay;//当前选中窗口日期
    /**
     * Zero means no reminder was selected by the intent; loadCurrentDay then tries to pick one
     * from the requested day.
     */
    private long createTime;//当前选中状态的createTime
    private int currentIndex;//当前选项下标
    /**
     * Index into markers, not events; the two differ because markers hold only the selected day's
     * reminders.
     */
    private int currentMarkerIndex;//当前选项对于marker标记下标
    // 连续点击间隔
    private long lastZoomInTime = 0;
    private long lastZoomOutTime = 0;
    private long lastSendTime = 0;
    // 是否显示路况
    private boolean roadOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_map);
        context=this;
        mapView = (MapView) findViewById(R.id.calendar_mapview);
        // MapView needs onCreate with the saved state before getMap is called on it.
        mapView.onCreate(savedInstanceState);
        initViews();
        bindClickListeners();
        mapPreferences = new PreferenceStore(context);
        //初始化地图和背景
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // No reminder data is loaded here; loading waits for the map-loaded callback registered in
        // initMapController, so events stays empty until the map is ready.
        initMapController();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_lastmile_back);
        titleText = (TextView) findViewById(R.id.tv_lastmile_title);
        titleLayout=(RelativeLayout)findViewById(R.id.translucence_title) ;
        setStatusBarMargin(titleLayout, context);
        locButton = (ImageView) findViewById(R.id.btn_calendarmap_loc);
        roadButton = (ImageView) findViewById(R.id.btn_calendarmap_roadc);
        scaleText = (TextView) findViewById(R.id.tv_scale_num);
        zoomInButton = (ImageView) findViewById(R.id.btn_calendarmap_add);
        zoomOutButton = (ImageView) findViewById(R.id.btn_calendarmap_sub);
        pager = (ViewPager) findViewById(R.id.vp_calendarmap_bottom);
        sendLayout = (RelativeLayout) findViewById(R.id.btn_calendarmap_send);
        detailLayout = (RelativeLayout) findViewById(R.id.btn_calendarmap_detail);
        lastButton = (ImageView) findViewById(R.id.btn_calendarmap_last);
        nextButton = (ImageView) findViewById(R.id.btn_calendarmap_next);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        locButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        roadButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
    }


    private void populatePager() {
        // Both icons must be loaded before setCurrentMarker runs, because it uses them when it
        // adds markers.
        otherIcon = MapUtil.loadBitmap(context, R.drawable.img_other_pic);
        currentIcon = MapUtil.loadBitmap(context, R.drawable.img_now_pic);
        // Draws the day's markers and moves the camera, and as a side effect sets currentDay,
        // which is why the title is set only after this call.
        currentIndex = setCurrentMarker(events, createTime);
        titleText.setText(currentDay);
        pageViews = new ArrayList<>();

        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                ItemViewHolder holder = new ItemViewHolder();
                View view = LayoutInflater.from(context).inflate(R.layout.item_map_content_layout_scheld, null);
                holder.titleView=(TextView) view.findViewById(R.id.tv_scheduling_main_content_title);
                holder.locationView=(TextView) view.findViewById(R.id.tv_scheduling_main_content_location);
                holder.timeView=(TextView) view.findViewById(R.id.tv_scheduling_main_content_time);
                holder.picView=(ImageView)view.findViewById(R.id.item_map_content_pic);
                view.setTag(holder);
                // With day numbering present, page i is titled from dayIndexes at i, so an entry
                // of 2 and a title "Meeting" give "2.Meeting"; without it, the bare title is
                // shown.
                if (dayIndexes == null || dayIndexes.size() == 0) {
                    holder.titleView.setText(events.get(i).getTitle());
                } else {
                    holder.titleView.setText(dayIndexes.get(i) + "." + events.get(i).getTitle());
                }
                // Falls back to the place name when the place has no address.
                if (CommonUtils2.isNullOrEmpty(events.get(i).getPoiModel().getAddress())) {
                    holder.locationView.setText( events.get(i).getPoiModel().getName());
                } else {
                    holder.locationView.setText(events.get(i).getPoiModel().getAddress());
                }
                // The formatted start time is split on spaces: token 0 is compared as the day
                // elsewhere in this class, and token 1 is shown here as the time.
                holder.timeView.setText(DateUtil.formatRelativeTime(events.get(i).getStarttime(), false, this).split(" ")[1]);
                // The repeat marker picture appears only for reminders whose repeat count is not
                // zero.
                if (events.get(i).getRepeatNum() == 0) {
                    holder.picView.setVisibility(View.GONE);
                } else {
                    holder.picView.setVisibility(View.VISIBLE);
                }
                pageViews.add(view);
            }

            pagerAdapter = new CalendarPagerAdapter();
            pager.setAdapter(pagerAdapter);
            // The listener is attached before setCurrentItem, so when currentIndex is not 0 the
            // jump fires onPageSelected and runs onSlide for that page at once.
            pager.setOnPageChangeListener(new PageChangeListener());
            pager.setCurrentItem(currentIndex);
            updateNavButtons(currentIndex, events);
        }
    }

    /**
     * 计算当前日期
     */
    private void loadCurrentDay() {
        // Defaults to 0 when the intent carries no CreateTime extra.
        createTime = getIntent().getLongExtra("CreateTime", 0);
        Logger.logError(logTag, "初始currentDayTime :" + currentDay);
        events = CalendarUtils.getInstance().getDueCalendarEvents(context);
        // Day numbering is worked out over the whole fetched list, so it lines up index for index
        // with events.
        dayIndexes = CommonUtils2.countSameDayItems(events);
        // With no createTime, the day comes from the "time" extra: if getRelativeDayName returns
        // an empty string the raw extra becomes the day label, otherwise the relative name does.
        if (createTime == 0) {
            String days = DateUtil.getRelativeDayName(getIntent().getStringExtra("time"), context);
            if (days != null && days.equals("")) {
                currentDay = getIntent().getStringExtra("time");
            } else {
                currentDay = DateUtil.getRelativeDayName(getIntent().getStringExtra("time"), context);
            }
            // The first reminder whose formatted day equals currentDay supplies createTime; if
            // none matches, createTime stays 0 and no marker gets the current icon.
            for (int i = 0; i < events.size(); i++) {
                if (currentDay.equals(DateUtil.formatRelativeTime(events.get(i).getStarttime(), true, context).split(" ")[0])) {
                    createTime = events.get(i).getCreatTime();
                    break;
                }
            }
        }

    }

    /**
     * 展示当前日程所在的地址以及其他日程地址
     *
     * @param events
     */
    private int setCurrentMarker(List<ReminderModel> events, long time) {
        // Collects the points the camera must fit when more than one distinct location is shown.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Logger.logError(logTag, "setCurrentMarker1 " + events.size() + " " + time);
        // If no reminder has this createTime, the loop sets nothing, so currentIndex and
        // currentDay keep their earlier values.
        for (int i = 0; i < events.size(); i++) {
            if (time == events.get(i).getCreatTime()) {
                currentIndex = i;
                currentDay = DateUtil.formatRelativeTime(events.get(i).getStarttime(), true, context).split(" ")[0];
                Logger.logError(logTag, "setCurrentMarker2 " + currentIndex + " " + currentDay);
                break;
            }
        }

        // When markers already exist, only the first marker's title is checked: the same day means
        // icons and camera are updated in place and the method returns early; a different day
        // means all markers are removed and rebuilt below.
        if (markers.size() > 0) {
            if (markers.get(0).getTitle().equals(currentDay)) {
                //若标注点在同一天
                for (int j = 0; j < markers.size(); j++) {
                    // Snippets are compared as text with the createTime, so the selected
                    // reminder's marker is raised above overlapping ones and gets the current icon
                    // while the rest get the other icon.
                    if (markers.get(j).getSnippet().equals(events.get(currentIndex).getCreatTime()+"")) {
                        markers.get(j).setToTop();
                        markers.get(j).setIcon(BitmapDescriptorFactory.fromBitmap(currentIcon));
                    } else {
                        markers.get(j).setIcon(BitmapDescriptorFactory.fromBitmap(otherIcon));
                    }
                    builder.include(markers.get(j).getPosition());
                }
                //若地图上只有一个entry
                if (1 == markers.size()) {
                    // A single marker gives a bounds with no span, so the camera zooms to level 16
                    // on it instead.
                    aMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(markers.get(currentMarkerIndex).getPosition(), 16));
                } else {
                    aMap.animateCamera(CameraUpdateFactory
                                    .newLatLngBoundsRect(builder.build(), 200, 200, 400, 400)
                    );
                }
                return currentIndex;
            } else {
                //若点击日期不同
                removeMarkers(markers);
            }
        }

        // 为当前日期的日程在地图上添加marker
        int number = 0;
        // Only reminders whose formatted day equals currentDay get a marker, in list order.
        for (int j = 0; j < events.size(); j++) {
            if (currentDay.equals(DateUtil.formatRelativeTime(events.get(j).getStarttime(), true, context).split(" ")[0])) {
                Marker marker;
                // The selected reminder gets the current icon, and currentMarkerIndex becomes the
                // number of markers added so far, which is its index in markers. Other reminders
                // at exactly the same coordinates as the selected one also get the current icon
                // but add nothing to the bounds, since that point is already in them. All
                // remaining reminders get the other icon and are added to the bounds.
                if (time == events.get(j).getCreatTime()) {
                    // 若是当前行程
                    marker = aMap.addMarker(new MarkerOptions()
                            .position(MapUtil.toLatLng(events.get(j).getPoiModel().getLocation()))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(currentIcon)));
                    currentMarkerIndex = number;
                    builder.include(MapUtil.toLatLng(events.get(j).getPoiModel().getLocation()));
                } else if (events.get(currentIndex).getPoiModel().getLocation().getLatitude() == events.get(j).getPoiModel().getLocation().getLatitude()
                        && events.get(currentIndex).getPoiModel().getLocation().getLongitude() == events.get(j).getPoiModel().getLocation().getLongitude()) {
                    //  若同一天有多个相同行程地点
                    marker = aMap.addMarker(new MarkerOptions()
                            .position(MapUtil.toLatLng(events.get(j).getPoiModel().getLocation()))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(currentIcon)));
                } else {
                    //   若与当前激活地点不同
                    builder.include(MapUtil.toLatLng(events.get(j).getPoiModel().getLocation()));
                    marker = aMap.addMarker(new MarkerOptions()
                            .position(MapUtil.toLatLng(events.get(j).getPoiModel().getLocation()))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(otherIcon)));
                }
                // Title and snippet tag the marker with its day and reminder, for the same-day
                // check above and for marker clicks.
                marker.setSnippet(events.get(j).getCreatTime() + "");
                marker.setTitle(currentDay);
                markers.add(marker);
                number++;
            }
        }
        Logger.logError(logTag, "setCurrentMarker：before " + currentIndex + " " + currentMarkerIndex);
        // Chooses the camera move: zoom 16 on the selected marker when there is one marker or all
        // markers share one point, otherwise fit the collected bounds with padding.
        if (markers.size() == 1) {
            aMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(markers.get(currentMarkerIndex).getPosition(), 16));
        } else {
            // Starts at 1 to count marker 0 itself; for markers at A, A, B the count ends at 2,
            // not 3, so the bounds are fitted; for A, A, A it reaches 3 and the camera zooms on
            // the selected marker.
            int position = 1;
            for (int m = 1; m < markers.size(); m++) {
                if (markers.get(0).getPosition().latitude == markers.get(m).getPosition().latitude
                        && markers.get(0).getPosition().longitude == markers.get(m).getPosition().longitude) {
                    position++;
                }
            }
            if (position == markers.size()) {
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(markers.get(currentMarkerIndex).getPosition(), 16));
            } else {
                aMap.animateCamera(CameraUpdateFactory
                                .newLatLngBoundsRect(builder.build(), 200, 200, 400, 400)
                );
            }
        }
        Logger.logError(logTag, "setCurrentMarker：after " + currentIndex + " " + currentMarkerIndex);
        return currentIndex;
    }


    /**
     * 初始化地图接口，仅做地图相关监听
     */
    private void initMapController() {
        // Wraps the map so the listeners below can be registered; all of them run this activity's
        // own logic.
        mapController = new MapManager(aMap, false, context, CalendarMapActivity.this);
        //地图加载完成后，载入底部适配器
        mapController.setMapLoadedCallback(new MapCallbacks.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Restores the saved traffic setting before the reminders load.
                roadOn = mapPreferences.getTmc();
                updateTrafficLayer(roadOn);
                // Must run before populatePager, which needs events, dayIndexes, createTime and
                // currentDay already set.
                loadCurrentDay();
                populatePager();
            }
        });
        //地图比例尺变化：更新比例尺参数，控制放大和缩小按钮是否可用
        mapController.setCameraChangeCallback(new MapCallbacks.CameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The zoom is truncated, so 18.7 is shown and stored as level 18.
                scaleText.setText(MapUtil.getMapScaleLabel((int) cameraPosition.zoom));
                mapPreferences.setScale((int) cameraPosition.zoom);
                // Only exact truncated levels 19 and 3 disable zoom in and zoom out; every other
                // level enables both buttons.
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
        //地图标注点点击事件：更新底部列表，更新上一个和下一个按钮可用，恢复定位模式，更新标注点icon
        mapController.setMarkerClickCallback(new MapCallbacks.MarkerClickListener() {
            @Override
            public void onMarkerClick(Marker marker) {
                // highlightMarker updates currentIndex first, so the buttons and pager follow the
                // tapped reminder; a page change then fires onPageSelected, which runs onSlide for
                // that page.
                highlightMarker(markers, marker);
                updateNavButtons(currentIndex, events);
                pager.setCurrentItem(currentIndex);
                refreshMapState();
            }
        });
        //地图触摸监听事件，取消定位模式跟随
        mapController.setTouchCallback(new MapCallbacks.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent motionEvent) {
                // Any touch on the map resets the location follow mode and refreshes its button.
                refreshMapState();
            }
        });

    }

    /**
     * 恢复定位模式为普通/渡越跟随
     */
    private void refreshMapState() {
        //恢复地图定位模式为 渡越/无跟随模式
        mapController.resetTouchLocationType(aMap);
        // The button icon is refreshed from the mode after the reset, so it always shows the mode
        // actually in effect.
        updateLocationIcon(mapController.getLocationMode());
    }

    /**
     * 地图定位图标的更新
     *
     * @param type 当前定位状态类型
     */
    private void updateLocationIcon(int type) {
        // Mode values -2 and -3 from the map manager each choose their own button picture; every
        // other value shows the default picture.
        if (type == -2) {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if (type == -3) {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_3));
        } else {
            locButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    /**
     * 更新地图左右切换按钮状态
     *
     * @param index:当前点位
     * @param events：地点列表
     */
    private void updateNavButtons(int index, List<ReminderModel> events) {
        Logger.logError(logTag, "setLoadButton:" + index + " " + events.size());
        // A single reminder disables both buttons; otherwise index 0 disables previous and the
        // last index disables next. With 3 reminders and index 2, previous stays on and next goes
        // off.
        if (events.size() == 1) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            if (index == 0) {
                lastButton.setEnabled(false);
                nextButton.setEnabled(true);
            } else if (index == events.size() - 1) {
                lastButton.setEnabled(true);
                nextButton.setEnabled(false);
            } else {
                lastButton.setEnabled(true);
                nextButton.setEnabled(true);
            }
        }
    }

    /**
     * 点击其他日期自动清除地图标注点
     *
     * @param markers
     */
    private void removeMarkers(List<Marker> markers) {
        Logger.logError(logTag, "removeMarker:" + markers.size());
        // Each marker is taken off the map and then the list is cleared, so the rebuild in
        // setCurrentMarker starts from an empty list.
        for (int m = 0; m < markers.size(); m++) {
            markers.get(m).remove();
        }
        markers.clear();
    }

    /**
     * 更新当前状态
     * 先变更当前日期，存储之前位置的index，点击位置复原为原始icon，当前位置变更为currenticon
     * 变更后，地图跟随点击位置
     *
     * @param markers：所在地图marker列表
     * @param m                  ：点击的marker
     */
    private void highlightMarker(List<Marker> markers, Marker m) {
        // Markers added here always carry a snippet, so a tap on a marker with an empty snippet is
        // only logged and changes nothing.
        if (!CommonUtils2.isNullOrEmpty(m.getSnippet())) {
            // The previous selection is kept so its icon can be put back after the tapped marker
            // takes the current icon.
            int lastSelectMarkIndex = currentMarkerIndex;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // 更换当前位置点icon为动态，其余为静态
            for (int i = 0; i < markers.size(); i++) {
                Logger.logError(logTag, "currentDayMarker " + markers.get(i).getSnippet() + " " + m.getSnippet());
                if (markers.get(i).getSnippet().equals(m.getSnippet())) {
                    Logger.logError(logTag, "currentDayMarker 点击相同~");
                    currentMarkerIndex = i;
                    markers.get(currentMarkerIndex).setIcon(BitmapDescriptorFactory.fromBitmap(currentIcon));
                }
                builder.include(markers.get(i).getPosition());
            }
            // Reverts the old marker only when another marker was tapped, so tapping the selected
            // marker again keeps its current icon.
            if (lastSelectMarkIndex != currentMarkerIndex) {
                markers.get(lastSelectMarkIndex).setIcon(BitmapDescriptorFactory.fromBitmap(otherIcon));
            }
            // 变更底部viewpager的下标
            for (int j = 0; j < events.size(); j++) {
                // Maps the tapped marker back to its reminder by createTime text; if nothing
                // matches, currentIndex keeps its value.
                if (m.getSnippet().equals(events.get(j).getCreatTime() + "")) {
                    currentIndex = j;
                    break;
                }
            }

            //若地图上只有一个entry
            if (1 == markers.size()) {
                // Same camera rule as setCurrentMarker for one marker: zoom 16, since a one-point
                // bounds has no span.
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(markers.get(currentMarkerIndex).getPosition(), 16));
            } else {
                aMap.animateCamera(CameraUpdateFactory
                                .newLatLngBoundsRect(builder.build(), 200, 200, 400, 400)
                );

            }

        } else {
            Logger.logError(logTag, "currentDayMarker marker描述为空 点击区域为定位位置icon");
        }
    }

    /**
     * 获取当前点击日期的信息
     *
     * @param events
     * @param position
     */
    private void setCurrentData(List<ReminderModel> events, int position) {
        Logger.logError(logTag, "getCurrentData:" + events.size() + " " + position);
        // The loop stands for a range check: a position below 0 or past the end matches nothing
        // and leaves currentDay and createTime unchanged.
        for (int i = 0; i < events.size(); i++) {
            if (position == i) {
                currentDay = DateUtil.formatRelativeTime(events.get(i).getStarttime(), true, context).split(" ")[0];
                createTime = events.get(i).getCreatTime();
                break;
            }
        }
        Logger.logError(logTag, "getCurrentData:" + currentDay + " " + createTime);
    }

    /**
     * 地图本身的联动按钮响应，仅需关注当前是第几个行程点
     *
     * @param status    0:手动滑动 1：点击前一个 2：点击后一个
     * @param position: 当前instance的下标，只在手动滑动时传递参数
     */
    private void onSlide(int status, int position) {
        Logger.logError(logTag, "setSlideStatus:" + status + " " + position);
        // Any slide or button step also cancels location following, as a map touch does.
        refreshMapState();
        switch (status) {
            case 0:
                setCurrentData(events, position);
                break;
            case 1:
                setCurrentData(events, currentIndex - 1);
                break;
            case 2:
                setCurrentData(events, currentIndex + 1);
                break;
        }
        // Redraws or re-highlights the markers for the newly chosen reminder; a change of day
        // rebuilds them.
        currentIndex = setCurrentMarker(events, createTime);
        titleText.setText(currentDay);
        updateNavButtons(currentIndex, events);
        // For button steps this moves the pager, which fires onPageSelected and calls onSlide
        // again with the same index; that second pass finds the same state, and the pager is
        // already on that item, so the chain stops there.
        pager.setCurrentItem(currentIndex);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_lastmile_back:
                finish();
                break;
            case R.id.btn_calendarmap_loc:
                // The new mode is applied to the map first, and the icon is updated only when
                // setLocationType reports success.
                int type = mapController.switchLocationMode(this);
                if (mapController.setLocationType(aMap, type, context)) {
                    updateLocationIcon(mapController.getLocationMode());
                }
                break;
            case R.id.btn_calendarmap_add:
                // Taps within 350 ms of the last zoom in are ignored, so fast repeated taps do not
                // stack camera animations.
                if ((System.currentTimeMillis() - lastZoomInTime) > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    lastZoomInTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_calendarmap_sub:
                if ((System.currentTimeMillis() - lastZoomOutTime) > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    lastZoomOutTime = System.currentTimeMillis();
                }
                break;
            case R.id.btn_calendarmap_roadc:
                // Flips the traffic flag, shows or hides the layer, and saves the choice so the
                // next map load restores it.
                if (roadOn) {
                    roadOn = false;
                } else {
                    roadOn = true;
                }
                updateTrafficLayer(roadOn);
                mapPreferences.setTmc(roadOn);
                Logger.logError(logTag, "is_road_on:" + roadOn);
                break;
            case R.id.btn_calendarmap_detail:
                Intent intent = new Intent();
                intent.setClass(context, FDInformationActivity.class);
                intent.putExtra("aboutCalendar", false);
                intent.putExtra("intent_detail", 3);
                // Opens the place detail for the reminder on the current page, passing its place
                // model.
                intent.putExtra("poiData", events.get(currentIndex).getPoiModel());
                startActivity(intent);
                break;
            case R.id.btn_calendarmap_send:
                // A second send within 1000 ms of the last one is dropped and only logged.
                if ((System.currentTimeMillis() - lastSendTime) > 1000) {
                    CarSendManager.getInstance().sendToCar(MapUtil.toSendRecordFromModel(events.get(currentIndex).getPoiModel()),
                            context,
                            ConnectManager.getInstantiation().getBinder(context));
                    lastSendTime = System.currentTimeMillis();
                } else {
                    Logger.logError("POISTCManager", "点太快了...");
                }
                break;
            case R.id.btn_calendarmap_last:
                // Position -1 is unused here; status 1 and 2 step from currentIndex instead.
                onSlide(1, -1);
                break;
            case R.id.btn_calendarmap_next:
                onSlide(2, -1);
                break;
        }
    }


    /**
     * Caches the page's views and is stored as the page view's tag; each page is filled once when
     * the pager is built and never rebound.
     */
    class ItemViewHolder {
        TextView titleView;
        TextView locationView;
        TextView timeView;
        ImageView picView;
    }

    /**
     * 底部viewpager管理类
     */
    class CalendarPagerAdapter extends PagerAdapter {
        /**
         * Pages are all inflated ahead of time in populatePager, so the count is the number of
         * reminders and items are reused rather than created here.
         */
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the whole match.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)

        {
            container.removeView(pageViews.get(position));
        }
    }

    /**
     * 底部viewpager滑动事件处理
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            Logger.logError(logTag, "onPageSelected " + position + " " + currentIndex + " " + currentMarkerIndex);
            // Every page change, whether swiped or set in code, goes through onSlide with the new
            // page index.
            onSlide(0, position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }
    /**
     * Keeps the map's traffic layer and the button picture in step with the flag.
     */
    private void updateTrafficLayer(boolean isShow) {
        if (isShow) {
            aMap.setTrafficEnabled(true);
            roadButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_o));
        } else {
            aMap.setTrafficEnabled(false);
            roadButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_c));
        }
    }


    @Override
    protected void onDestroy() {
        // The map view is torn down before the activity's own teardown.
        mapView.onDestroy();
        super.onDestroy();
    }
}
