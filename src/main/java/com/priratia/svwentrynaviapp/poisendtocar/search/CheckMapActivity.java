/*
 * Shows POI search results on an AMap map, with a pull-to-refresh result list, a draggable
 * floating panel and a swipeable bottom detail card, and lets the user send a chosen POI to the
 * car or return it as a calendar destination. Intent extras choose between a single-POI map mode
 * and a list mode. List mode starts from the shared PermissionConstants.searchResult and pages
 * further results through PoiSearchHelper. Markers, list and pager are filled only after the map
 * reports it has loaded and the activity is resumed. Marker taps, list taps, page swipes and the
 * previous/next buttons all change the shared selectedIndex, lastSelect, poiList and markers. They
 * go through addMarks and setSelectedStatus so that the highlighted marker, list row and detail
 * page keep the same index.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.map.PoiSearchHelper;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.pulltorefresh.PullToRefreshLayout;
import com.pulltorefresh.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图搜索结果展示页面
 */
public class CheckMapActivity extends BaseActivity implements View.OnClickListener, InFloatViewVertical.OnFloatLayoutClickListener {
    //类别tag
    private String logTag = "CheckMapActivityTag";
    //地图下方的down按钮
    private TextViewNoDispatch btnDown;
    //路况开关状态
    private boolean roadOn = false;
    //标记点击的item，默认是0
    private int selectedIndex = 0;
    //上下浮动控件
    private InFloatViewVertical floatView = null;
    //初始界面的title
    private RelativeLayout titleLayout = null;
    //地图下方 PoiInfo 数据
    private List<PoiInfo> poiList = new ArrayList<>();
    //地图搜索的关键字
    private String searchKeyword = "";
    //搜索结果页数
    private int currentPage = 1;
    //搜索到的总页数
    private int allPage = 0;
    //上下刷新布局
    private PullToRefreshLayout pullLayout;
    //listview
    private PullableListView listView;
    //搜索标题控件（地图上方）
    private RelativeLayout searchTitleLayout;
    //搜索地图上方输入框
    private EditText mapSearchEdit;
    //返回按钮
    private ImageView backButton;
    //地图定位按钮
    private ImageView locateButton;
    //地图交通开关按钮
    private ImageView roadButton;
    //放大按钮
    private ImageView zoomInButton;
    //缩小按钮
    private ImageView zoomOutButton;
    //地图缩放比例尺栏
    private RelativeLayout scaleLayout;
    //地图缩放比例尺数字
    private TextView scaleText;
    //地图对象
    private MapView mapView;
    //地图控制器
    private AMap aMap;
    //单个Poi的标记点
    private Marker locationMarker;
    //标记点图片
    private Bitmap locationBitmap;
    //底部详情卡片
    private RelativeLayout detailsLayout;
    //上一个选项按钮
    private ImageView lastButton;
    //下一个选项按钮
    private ImageView nextButton;
    //选项卡上的详情按钮
    private RelativeLayout detailButton;
    //选项卡上的发送按钮
    private RelativeLayout sendButton;
    //选项卡上关于发送到车载或者是设定为日程目的地的Text
    private TextView sendToCarText;
    //选项卡上关于发送到车载或者是设定为日程目的地的Icon
    private ImageView sendIcon;
    //Poi列表适配器
    public BaseAdapter adapter;
    //当前选中的Poi
    private PoiInfo selectedPoi;
    //详情卡片ViewPager
    private ViewPager detailsPager;
    //详情卡片适配器
    private PoiPagerAdapter detailsAdapter;
    //详情卡片的View集合
    private ArrayList<View> detailViews;
    //地图上方搜索标题栏
    private RelativeLayout searchAllTitle;
    //地图上方搜索框
    private EditText searchEdit;
    //地图上方左箭头
    private ImageView searchBackButton;
    //列表完全展开时的标题
    private RelativeLayout titleAllLayout;
    //地图右侧按钮栏
    private LinearLayout searchBtnRight;
    //地图工具类
    private MapManager mapManager;
    //地图设置存储
    private PreferenceStore preferenceStore;
    //当前定位位置
    private LatLng currentLocation;
    //Poi标记点集合
    private List<Marker> markers = new ArrayList<>();
    //上下文
    private Context context;
    //判断当前页面是否是地图模式（单个Poi）
    private boolean onMapMode = false;
    //标记点范围构建器
    private LatLngBounds.Builder boundsBuilder;
    //是否已通过分页搜索加载过结果
    private boolean pageIsLoaded = false;
    //Poi搜索工具类
    private PoiSearchHelper poiSearchHelper;
    //是否是通过日程进入
    private boolean aboutCalendar = false;
    //最近点击的选项
    private int lastSelect = 0;
    //导航栏高度
    private int navBarHeight = 0;
    //记录上次点击的时间
    private long lastZoomOutTime = 0;
    //记录上次点击的时间
    private long lastZoomInTime = 0;
    //标记点 默认图标
    private int[] otherPic = {R.drawable.img_other_pic1, R.drawable.img_other_pic2, R.drawable.img_other_pic3, R.drawable.img_other_pic4, R.drawable.img_other_pic5, R.drawable.img_other_pic6, R.drawable.img_other_pic7, R.drawable.img_other_pic8, R.drawable.img_other_pic9, R.drawable.img_other_pic10};
    //标记点 点击图标
    private int[] nowPic = {R.drawable.img_now_pic1, R.drawable.img_now_pic2, R.drawable.img_now_pic3, R.drawable.img_now_pic4, R.drawable.img_now_pic5, R.drawable.img_now_pic6, R.drawable.img_now_pic7, R.drawable.img_now_pic8, R.drawable.img_now_pic9, R.drawable.img_now_pic10};
    //等待页面resume后处理地图加载完成
    Handler mapLoadedHandler = new Handler() {
        // Messages come from the MapLoadedListener registered in initMap. The Handler is built
        // without a Looper argument in a field initializer, so it runs on the thread that created
        // the activity, and onMapLoaded touches views on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            // 当Activity的onResume已经执行时才会运行
            // 未执行时每200ms重试一次，执行后handler清除掉所有未发出的消息
            if (resumed) {
                removeCallbacksAndMessages(null);
                onMapLoaded();
            } else {
                sendEmptyMessageDelayed(0, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //上下文
        context = this;
        setContentView(R.layout.activity_check_map);

        mapView = (MapView) findViewById(R.id.check_mapview);
        // MapView must receive onCreate with the saved state before initMap calls getMap. The
        // other MapView lifecycle calls are forwarded in onResume, onPause, onDestroy and
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState);
        // The init calls below must keep their order. initListView and initDetailViews look up the
        // list and card views, bindViews and initTitleViews the map controls and title views, and
        // bindListeners needs all of them. initMap comes last because readIntentExtras writes to
        // the search fields and the card through setBottomDetails and refreshDetailsVisibility.
        preferenceStore = new PreferenceStore(context);
        //初始化PoiListAdapter适配器
        initListView();
        //初始化详情卡片
        initDetailViews();
        //页面控件初始化
        bindViews();
        //初始化顶部的titleLayout
        initTitleViews();
        //各种控件绑定点击事件
        bindListeners();
        //初始化地图控件
        initMap();
        // Computed once and used only by the map-mode branch of the listener below that is not
        // SYSTEM_UI_FLAG_VISIBLE, where it is passed as the last setup argument.
        navBarHeight = getNavBarHeight(this);
        //监听全屏/非全屏的切换状态
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The panel status is read before setup and written back after it, so re-laying
                // out the floating panel for the new system UI state does not reset the status it
                // was in.
                int layoutStatus = floatView.getLayoutStatus();
                // Only the exact value SYSTEM_UI_FLAG_VISIBLE takes the first branch, where list
                // and map mode pass identical setup arguments. Any other flag combination goes to
                // the second branch. There list mode shrinks the bottom height by px144, and map
                // mode keeps the full height but passes navBarHeight as the final argument.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    //全屏状态
                    Logger.logError("TAG", "全屏状态======");
                    if (!onMapMode) {
                        floatView.setup(floatView.getMLayoutParams(), searchBtnRight, locateButton, getResources().getDimensionPixelSize(R.dimen.normal_title_height) + CommonUtils2.getStatusBarHeight(context), getResources().getDimensionPixelSize(R.dimen.bottom_height_351), getResources().getDimensionPixelSize(R.dimen.img_ht_66), 0);
                        floatView.setLayoutStatus(layoutStatus);
                    } else {
                        floatView.setup(floatView.getMLayoutParams(), searchBtnRight, locateButton, getResources().getDimensionPixelSize(R.dimen.normal_title_height) + CommonUtils2.getStatusBarHeight(context), getResources().getDimensionPixelSize(R.dimen.bottom_height_351), getResources().getDimensionPixelSize(R.dimen.img_ht_66), 0);
                        floatView.setLayoutStatus(layoutStatus);
                    }
                } else {
                    //非全屏状态
                    if (!onMapMode) {
                        floatView.setup(floatView.getMLayoutParams(), searchBtnRight, locateButton, getResources().getDimensionPixelSize(R.dimen.normal_title_height) + CommonUtils2.getStatusBarHeight(context), getResources().getDimensionPixelSize(R.dimen.bottom_height_351) - getResources().getDimensionPixelSize(R.dimen.px144), getResources().getDimensionPixelSize(R.dimen.img_ht_66), 0);
                        floatView.setLayoutStatus(layoutStatus);
                    } else {
                        floatView.setup(floatView.getMLayoutParams(), searchBtnRight, locateButton, getResources().getDimensionPixelSize(R.dimen.normal_title_height) + CommonUtils2.getStatusBarHeight(context), getResources().getDimensionPixelSize(R.dimen.bottom_height_351), getResources().getDimensionPixelSize(R.dimen.img_ht_66), navBarHeight);
                        floatView.setLayoutStatus(layoutStatus);
                    }
                    Logger.logError("TAG", "非全屏状态======");
                }
            }
        });
    }

    /**
     * Returns 0 when hasNavigationBar is false. Otherwise it looks up the platform's
     * navigation_bar_height dimension by name through getIdentifier, so the pixel value comes from
     * the system resources, not from this app.
     */
    public int getNavBarHeight(Activity activity) {
        int result = 0;
        if (hasNavigationBar()) {
            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean hasNavigationBar() {

        // On API 17 and later the answer comes from comparing heights. getSize gives the area the
        // app may use and getRealSize the whole display, so a difference such as 2214 against 2340
        // pixels gives true. Older devices are judged by hardware keys: a permanent menu key or a
        // back key means false.
        boolean hasNavigationBar = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            hasNavigationBar = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (menu || back) {
                hasNavigationBar = false;
            } else {
                hasNavigationBar = true;
            }
        }
        return hasNavigationBar;
    }


    /**
     * 处理Poi搜索结果
     */
    private void handlePoiResult(PoiResult result, boolean go) {
        // Resets the selection to the first item and rebuilds the list from the result. The two
        // branches differ only in that go false also leaves map mode, which the paged search in
        // doSearch relies on. poiList.get(0) requires at least one POI in the result; doSearch
        // returns before calling this when a page is empty.
        lastSelect = 0;
        poiList.clear();
        if (go) {
            // The return value of fillPoiModels replaces poiList. The adapter's getCount reads the
            // list it was built with, while getView reads this field, so both must stay the same
            // list for row counts and row contents to agree.
            poiList = MapUtil.fillPoiModels(poiList, result.getPois());
            selectedPoi = poiList.get(0);
            // Passing -1 as the selected index redraws every marker and fits the camera around
            // them. No marker is highlighted until a later selection.
            addMarks(poiList, -1, lastSelect, false);
        } else {
            onMapMode = false;
            poiList = MapUtil.fillPoiModels(poiList, result.getPois());
            selectedPoi = poiList.get(0);
            addMarks(poiList, -1, lastSelect, false);
        }
        // The list is notified before the pager is rebuilt. refreshDetailsVisibility then decides
        // whether the card or the floating panel is shown.
        adapter.notifyDataSetChanged();
        setBottomDetails(poiList, 0, go);
        refreshDetailsVisibility();
    }

    /**
     * Set true in onResume and false in onPause. mapLoadedHandler checks it, so marker and list
     * setup only runs while the activity is resumed.
     */
    private boolean resumed = false;

    /**
     * 根据模式刷新详情卡片和浮动控件的显示
     */
    private void refreshDetailsVisibility() {
        // The right-side buttons and the locate button start invisible in initTitleViews and
        // become visible here. Map mode shows only the detail card and sets the floating panel to
        // status 2 while hiding it. List mode shows the panel and hides the card. It forces status
        // 1 only when no paged search has loaded yet, so after a page turn the panel keeps its
        // current status.
        searchBtnRight.setVisibility(View.VISIBLE);
        locateButton.setVisibility(View.VISIBLE);
        if (onMapMode) {
            detailsLayout.setVisibility(View.VISIBLE);
            floatView.setLayoutStatus(2);
            floatView.setVisibility(View.INVISIBLE);
        } else {
            if (!pageIsLoaded) {
                floatView.setLayoutStatus(1);
                pageIsLoaded = false;
            }
            floatView.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置地图上的标记点
     *
     * @param location 标记点位置
     * @param bitmap   标记点图标资源
     */
    private void showLocationMarker(LatLng location, int bitmap) {
        // Used in map mode for the single POI. Every result marker and any earlier single marker
        // are removed first, so exactly one marker remains. The bitmap is loaded even for a null
        // location, but the marker and the camera move at zoom 16 only happen when location is
        // non-null.
        if (markers != null && markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
        }
        if (locationMarker != null) {
            locationMarker.remove();
        }
        locationBitmap = MapUtil.loadBitmap(context, bitmap);
        if (location != null) {
            locationMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                    .fromBitmap(locationBitmap)));
            locationMarker.setPosition(new LatLng(location.latitude, location
                    .longitude));
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16f));
        }
    }

    /**
     * 重置地图工具类
     */
    private void refreshMapManager() {
        mapManager.resetTouchLocationType(aMap);
        updateLocationIcon(mapManager.getLocationMode());
    }

    /**
     * 绘制Poi的标记点
     *
     * @param infoList 存放Poi的集合
     * @param now      当前选中的选项，-1时重新绘制全部标记点
     * @param last     上一次选中的选项
     * @param move     是否以动画方式移动地图
     */
    private void addMarks(List<PoiInfo> infoList, int now, int last, boolean move) {
        // now == -1 is the full redraw path, and any other value only swaps icons. The swap path
        // requires markers to already hold one marker per poiList entry at matching indexes.
        // refreshMapManager resets the touch location type before any camera move made here.
        int screenHeight = 0;
        Logger.logError(logTag, "addMarks1 " + now + " " + last + " " + move + " " + markers.size());
        refreshMapManager();
        if (now == -1) {
            // Old markers are destroyed and the list is cleared, so marker indexes restart at 0
            // and line up with infoList again.
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).destroy();
                }
                markers.clear();
            }
            if (locationMarker != null) {
                locationMarker.destroy();
                locationMarker = null;
            }
            // A fresh bounds builder collects every POI position. Marker taps, list taps, page
            // swipes and status changes reuse this builder later to refit the camera around all
            // markers.
            boundsBuilder = new LatLngBounds.Builder();
            // otherPic and nowPic hold ten icons each, indexed by the POI's position, so infoList
            // must not hold more than ten entries.
            for (int i = 0; i < infoList.size(); i++) {
                Marker marker = aMap.addMarker(new MarkerOptions()
                        .position(MapUtil.toLatLng(infoList.get(i).getLocation()))
                        .icon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, otherPic[i]))).draggable(true));
                markers.add(i, marker);
                boundsBuilder.include(MapUtil.toLatLng(infoList.get(i).getLocation()));
            }
            //获取屏幕参数
            WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            if (windowManager != null) {
                screenHeight = windowManager.getDefaultDisplay().getHeight();
            }
            Logger.logError(logTag, "newLatLngBoundsRect " + screenHeight);
            // newLatLngBoundsRect takes left, right, top and bottom paddings in pixels. The
            // animated fit reserves 400 pixels at the bottom. The immediate fit reserves half the
            // screen plus 50, for example 1920 / 2 + 50 = 1010 pixels on a display 1920 pixels
            // high, which keeps the markers in the upper part of the map.
            if (move) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, 400));
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, screenHeight / 2 + 50));
            }
            selectedIndex = now;
        } else {
            // The previous marker gets its plain icon back only when last is an index inside
            // markers. The new marker takes the highlighted icon from nowPic at the same index and
            // is drawn above any markers that overlap it.
            if (markers.size() > last) {
                if (last != -1) {
                    markers.get(last).setIcon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, otherPic[last])));
                }
            }
            markers.get(now).setIcon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, nowPic[now])));
            //置于最上层
            markers.get(now).setToTop();
            Logger.logError(logTag, "addMarks2 " + markers.size() + " " + now);
        }
        Logger.logError(logTag, "addMarks3 " + markers.size());
        // Called on both paths. With now == -1 it leaves the pager alone and only resets the map
        // manager, the arrow state and selectedIndex.
        setSelectedStatus(now);
    }

    /**
     * 关键字分页搜索
     */
    private void doSearch(final int index, String keyword, boolean type, final PullToRefreshLayout refreshLayout, final boolean getHead) {
        // type true means a search around the current location, which must be known. If it is not,
        // one lookup from MapLocation is tried. This call still ends the pull gesture and returns
        // without searching, so a later pull uses whatever location that lookup found.
        if (type) {
            if (currentLocation == null) {
                Logger.logError(logTag, "doSearch 没有定位位置1...");
                currentLocation = MapLocation.getInstance(context).getLatLng(false);
                if (currentLocation == null) {
                    Logger.logError(logTag, "doSearch 没有定位位置2...");
                }
                if (getHead) {
                    refreshLayout.refreshFinish();
                } else {
                    refreshLayout.loadMoreFinish();
                }
                return;
            } else {
                Logger.logError(logTag, "doSearch 定位点：" + currentLocation.toString());
            }
        }
        // A new PoiSearchHelper is created for each request, and its callback handles the result
        // below. index is the requested page, and getHead says which pull gesture must be
        // finished: true for refresh, false for load more.
        poiSearchHelper = new PoiSearchHelper(context, keyword, index, 10, type, currentLocation, new MapCallbacks.PoiSearchListener() {
            @Override
            public void onPoiItemSelected(PoiItem item, int rCode) {
            }

            @Override
            public void onPoiSearchResult(PoiResult result, int rCode, LatLng latLng) {
                if (result != null) {
                    // Both result paths call refreshFinish() or loadMoreFinish() on the same layout,
                    // chosen by getHead, before anything else.
                    if (getHead) {
                        refreshLayout.refreshFinish();
                    } else {
                        refreshLayout.loadMoreFinish();
                    }
                    Logger.logError(logTag, "doSearch allPage:" + allPage);
                    // 如果访问列表为空
                    if (result.getPois() == null || result.getPois().size() == 0) {
                        Logger.logError(logTag, "doSearch result.getPois() 为空");
                        allPage = index - 1;
                        refreshLayout.setAllPage(allPage);
                        return;
                    } else {
                        // A non-empty page replaces the list rather than appending to it.
                        // handlePoiResult clears poiList, leaves map mode and redraws the markers,
                        // the list scrolls back to the top, and only then does currentPage become
                        // index.
                        allPage = result.getPageCount();
                        if (pullLayout != null) {
                            pullLayout.setAllPage(allPage);
                        }
                        pageIsLoaded = true;
                        handlePoiResult(result, false);
                        listView.setSelectionFromTop(0, 0);
                        currentPage = index;
                    }
                } else {
                    // A null result is treated as a network failure. The gesture is finished, a
                    // toast is shown, and the page counters keep their old values.
                    if (getHead) {
                        refreshLayout.refreshFinish();
                    } else {
                        refreshLayout.loadMoreFinish();
                    }
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));
                }
                // Reached for null and non-empty results. The layout gets currentPage, which
                // equals the requested index only when a page was loaded.
                refreshLayout.setPage(currentPage);
                Logger.logError(logTag, "doSearch currentPage over " + currentPage);
            }
        });
    }

    /**
     * 页面初始化
     * */
    private void bindViews() {
        // These map controls are only looked up here. Their listeners are attached in
        // bindListeners, which runs later in onCreate.
        backButton = (ImageView) findViewById(R.id.imgb_mapdisplay_back);
        mapSearchEdit = (EditText) findViewById(R.id.edt_mapdisplay_search);
        locateButton = (ImageView) findViewById(R.id.btn_checkmap_location);
        roadButton = (ImageView) findViewById(R.id.btn_checkmap_roadc);
        zoomInButton = (ImageView) findViewById(R.id.btn_checkmap_amplify);
        zoomOutButton = (ImageView) findViewById(R.id.btn_checkmap_shrink);
        scaleLayout = (RelativeLayout) findViewById(R.id.ll_checkmap_scale);
        scaleText = (TextView) findViewById(R.id.tv_scale_num);
    }

    /**
     * 标题初始化
     * */
    private void initTitleViews() {
        searchBtnRight = (LinearLayout) findViewById(R.id.linear_map_search_btn_right);
        titleLayout = (RelativeLayout) findViewById(R.id.ll_checkmap_title);
        searchTitleLayout = (RelativeLayout) findViewById(R.id.mapdisplay_search_title);
        // The search title gets 20-pixel side margins and a top margin equal to the status bar
        // height, so it sits below the status bar.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchTitleLayout.getLayoutParams();
        lp.setMargins(20, CommonUtils2.getStatusBarHeight(context), 20, 0);
        searchTitleLayout.setLayoutParams(lp);
        floatView = (InFloatViewVertical) findViewById(R.id.infloat_view_vertical);
        // Uses the same setup arguments as the SYSTEM_UI_FLAG_VISIBLE branch in onCreate. The
        // activity is registered as the panel's listener and receives onStatusChanged and
        // onDragged.
        floatView.setup(floatView.getMLayoutParams(), searchBtnRight, locateButton, getResources().getDimensionPixelSize(R.dimen.normal_title_height) + CommonUtils2.getStatusBarHeight(context), getResources().getDimensionPixelSize(R.dimen.bottom_height_351), getResources().getDimensionPixelSize(R.dimen.img_ht_66), 0);
        floatView.setOnFloatLayoutClickListener(this);
        // Kept hidden until refreshDetailsVisibility shows them.
        searchBtnRight.setVisibility(View.INVISIBLE);
        locateButton.setVisibility(View.INVISIBLE);
        titleAllLayout = (RelativeLayout) findViewById(R.id.ll_checkmap_title_all);
        searchAllTitle = (RelativeLayout) findViewById(R.id.ll_search_alltitle);
        setStatusBarMargin(searchAllTitle, context);
        searchBackButton = (ImageView) findViewById(R.id.btn_search_back);
        searchEdit = (EditText) findViewById(R.id.edt_search);
        // The field is not meant for typing here. With focus also turned off in bindListeners, a
        // click on it just closes the screen.
        searchEdit.setLongClickable(false);
        titleAllLayout.setVisibility(View.GONE);
    }

    /**
     * 读取上个界面传入的参数
     */
    private void readIntentExtras() {
        // 是否是地图模式
        onMapMode = getIntent().getBooleanExtra("onMap", false);
        // 是否通过日程启动
        aboutCalendar = getIntent().getBooleanExtra("aboutCalendar", aboutCalendar);
        // 获取经纬点信息
        currentLocation = getIntent().getParcelableExtra("locationLag");
        // Map mode requires a non-null PoiInfo under poiData, and it becomes the only list entry.
        // The card is built with isOnResult true and a single POI, so the title has no number and
        // both arrows are hidden.
        if (onMapMode) {
            // poi对象
            selectedPoi = (PoiInfo) getIntent().getSerializableExtra("poiData");
            mapSearchEdit.setText(selectedPoi.getName());
            searchEdit.setText(selectedPoi.getName());
            // 加载当前Poi到集合中
            poiList.add(selectedPoi);
            // 设置底部详情卡片
            setBottomDetails(poiList, 0, true);
            // 刷新详情卡片显示
            refreshDetailsVisibility();
        } else {
            // 搜索内容
            searchKeyword = getIntent().getStringExtra("searchcontent");
            // In list mode only the keyword is taken here. The results themselves are read in
            // onMapLoaded, and currentLocation from locationLag may be null; the distance code
            // later falls back to MapLocation.
            if (currentLocation != null) {
                Logger.logError(logTag, "setMap " + currentLocation.toString());
            }
            mapSearchEdit.setText(searchKeyword);
            searchEdit.setText(searchKeyword);
        }
    }

    /**
     * 地图加载完毕
     */
    private void onMapLoaded() {
        //读取路况开关状态
        roadOn = preferenceStore.getTmc();
        // 开启或者关闭交通状况
        setTrafficEnabled(roadOn);
        // The traffic layer is restored from the stored preference first. Map mode then shows only
        // the passed POI as a single marker. List mode takes its first page from
        // PermissionConstants.searchResult, a static field, and closes the screen with a
        // network-failure toast when that field is null.
        if (onMapMode) {
            showLocationMarker(MapUtil.toLatLng(selectedPoi
                    .getLocation()), R.drawable.img_now_pic);
        } else {
            PoiResult poiResult = PermissionConstants.searchResult;
            if (poiResult != null) {
                // allPage comes from the shared result, so the pull layout knows how many pages
                // onLoadMore may request.
                allPage = poiResult.getPageCount();
                Logger.logError(logTag, "MyMapLoadedListenerCallBack " + allPage);
                if (pullLayout != null) {
                    pullLayout.setAllPage(allPage);
                }
                handlePoiResult(poiResult, true);
            } else {
                CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));
                finish();
            }
        }
    }

    /**
     * 地图控件初始化
     */
    private void initMap() {
        // aMap is fetched only once. readIntentExtras runs before MapManager exists and never
        // touches it. addMarks and refreshMapManager use mapManager, and they are reached only
        // after the map-loaded callback registered below fires.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        //读取intent传过来的参数
        readIntentExtras();
        //刷新详情卡片的显示状态
        refreshDetailsVisibility();
        //创建地图管理类
        mapManager = new MapManager(aMap, false, context, this);
        //地图加载完成回调监听
        mapManager.setMapLoadedCallback(new MapCallbacks.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Only posts to mapLoadedHandler, which holds the work back until the activity is
                // resumed.
                mapLoadedHandler.sendEmptyMessage(0);
            }
        });
        mapManager.setCameraChangeCallback(new MapCallbacks.CameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) {
                // The zoom is truncated to an int for the scale label, the stored scale and the
                // button limits. A zoom of 18.7 counts as 18 and leaves both buttons enabled,
                // while 19.2 counts as 19 and disables zoom-in. At 3 zoom-out is disabled instead.
                scaleText.setText(MapUtil.getMapScaleLabel((int) camera.zoom));
                preferenceStore.setScale((int) camera.zoom);
                if ((int) camera.zoom == 19) {
                    zoomInButton.setEnabled(false);
                    zoomOutButton.setEnabled(true);
                } else if ((int) camera.zoom == 3) {
                    zoomOutButton.setEnabled(false);
                    zoomInButton.setEnabled(true);
                } else {
                    zoomOutButton.setEnabled(true);
                    zoomInButton.setEnabled(true);
                }
            }
        });

        mapManager.setMarkerClickCallback(new MapCallbacks.MarkerClickListener() {
            // 找到被点击的标记点并选中
            @Override
            public void onMarkerClick(Marker me) {
                // Looks for the tapped marker among markers; because markers is indexed like
                // poiList, the loop index is the POI index. When the detail card is visible, the
                // camera refits around all markers with 400 pixels of bottom padding. Otherwise
                // the bottom padding is half the screen plus 50 pixels.
                if (markers != null) {
                    for (int i = 0; i < markers.size(); i++) {
                        if (markers.get(i).getPosition() == me.getPosition()) {
                            int previous = selectedIndex;
                            selectedIndex = i;
                            setSelectedStatus(selectedIndex);
                            Logger.logError(logTag, "lastSelect " + previous + " itemid" + selectedIndex + " lastSelect" + lastSelect);
                            if (detailsLayout.getVisibility() == View.VISIBLE) {
                                addMarks(poiList, selectedIndex, previous, true);
                                if (boundsBuilder != null) {
                                    aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, 400));
                                }
                            } else {
                                addMarks(poiList, selectedIndex, previous, false);
                                //获取屏幕参数
                                int screenHeight = 0;
                                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                                if (windowManager != null) {
                                    screenHeight = windowManager.getDefaultDisplay().getHeight();
                                }
                                if (boundsBuilder != null) {
                                    aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, screenHeight / 2 + 50));
                                }
                            }
                            // The list is redrawn so that getView repaints row backgrounds against
                            // the new selectedIndex. It is then scrolled so the selected row sits
                            // at the top.
                            adapter.notifyDataSetChanged();
                            lastSelect = previous;
                            listView.setSelectionFromTop(selectedIndex, 0);
                        }
                    }
                }
            }
        });

        mapManager.setTouchCallback(new MapCallbacks.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent event) {
                // Any touch on the map resets the location type and the locate button icon through
                // MapManager.
                refreshMapManager();
            }
        });
    }

    /**
     * 更新定位按钮图标显示状态
     *
     * @param locationMode 定位模式
     */
    private void updateLocationIcon(int locationMode) {
        // Only the mode values -2 and -3 have their own icons. Every other mode shows the default
        // icon.
        if (locationMode == -2) {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if (locationMode == -3) {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_3));
        } else {
            locateButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    private void initListView() {
        btnDown = (TextViewNoDispatch) findViewById(R.id.btn_checkmap_down);
        //下拉布局对象
        pullLayout = (PullToRefreshLayout) findViewById(R.id.ll_checkmap_pullable);
        //ListView对象
        listView = (PullableListView) findViewById(R.id.lv_checkmap_pullable);
        //Poi列表的Adapter
        adapter = new PoiListAdapter(context, poiList);
        // The adapter keeps the poiList instance that exists at this point. handlePoiResult fills
        // poiList later and calls notifyDataSetChanged.
        listView.setAdapter(adapter);
    }

    /**
     * 初始化底部详情卡片的控件
     */
    private void initDetailViews() {
        detailsLayout = (RelativeLayout) findViewById(R.id.ll_checkmap_details);
        nextButton = (ImageView) findViewById(R.id.btn_checkmap_next);
        lastButton = (ImageView) findViewById(R.id.btn_checkmap_last);
        detailButton = (RelativeLayout) findViewById(R.id.btn_checkmap_detail);
        sendToCarText = (TextView) findViewById(R.id.tv_checkmap_sendtocar);
        sendIcon = (ImageView) findViewById(R.id.img_checkmap_sendoras);
        sendButton = (RelativeLayout) findViewById(R.id.btn_checkmap_send);
        detailsPager = (ViewPager) findViewById(R.id.vp_checkmap_details);
        detailsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {
                Logger.logError(logTag, "onPageScrolled " + position + " " + positionOffset + " " + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe on the card pager is one of the selection paths. It records the old
                // index, highlights the new marker and refits the camera with 400 pixels of bottom
                // padding. It also scrolls the list and updates selectedPoi, which the detail and
                // send buttons act on.
                Logger.logError(logTag, "onPageSelected " + position);
                lastSelect = selectedIndex;
                selectedIndex = position;
                addMarks(poiList, selectedIndex, lastSelect, true);
                if (boundsBuilder != null) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, 400));
                }
                setSelectedStatus(selectedIndex);
                listView.setSelectionFromTop(selectedIndex, 0);
                selectedPoi = poiList.get(selectedIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.logError(logTag, "onPageScrollStateChanged " + state + " ");
            }
        });
    }

    /**
     * 设置底部详情卡片的View视图
     */
    private void setBottomDetails(List<PoiInfo> poiDatas, int position,
                                  boolean isOnResult) {
        //区分是设置为日程目的地，还是发送到车载
        if (aboutCalendar) {
            // The send label and icon depend on aboutCalendar. onClick later compares this label's
            // text to choose between returning a destination and sending to the car, so the label
            // must keep matching the mode.
            sendToCarText.setText(CommonUtils2.getString2(context,
                    R.string.LANG_SEARCH_ADDRESS_Setasaddress));
            sendIcon.setImageResource(R.drawable.btn_asaddress_sy);
        } else {
            sendToCarText.setText(CommonUtils2.getString2(context,
                    R.string.LANG_SEARCH_RESULT_DOWN_SendtoCar));
            sendIcon.setImageResource(R.drawable.btn_sendtocar_sy);
        }

        // With a single POI both arrows are hidden. Otherwise their enabled state follows
        // position: with three POIs, position 0 disables previous, position 2 disables next and
        // position 1 enables both. Both callers pass poiList as poiDatas, and the end check and
        // the distance lookups below read poiList directly.
        if (poiDatas.size() == 1) {
            lastButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            lastButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            //根据当前位置设置前后按钮是否可用
            if (position == 0) {
                lastButton.setEnabled(false);
                nextButton.setEnabled(true);
            } else if (position == poiList.size() - 1) {
                lastButton.setEnabled(true);
                nextButton.setEnabled(false);
            } else {
                lastButton.setEnabled(true);
                nextButton.setEnabled(true);
            }
        }

        // Each call rebuilds every card view and a new PoiPagerAdapter, so the pager always
        // mirrors the list passed in. No view is reused between calls.
        detailViews = new ArrayList<>();
        //循环加载Poi的内容
        for (int i = 0; i < poiDatas.size(); i++) {
            class DetailViewHolder {
                TextView titleView;
                TextView addressView;
                TextView distanceView;
                RelativeLayout clickLayout;
            }
            DetailViewHolder detailsHolder = new DetailViewHolder();
            View detailView = LayoutInflater.from(context).inflate(R.layout.item_favourite_vp_layout, null);
            detailsHolder.titleView = (TextView) detailView.findViewById(R.id.tv_poimsg_title);
            detailsHolder.addressView = (TextView) detailView.findViewById(R.id.tv_poimsg_location);
            detailsHolder.distanceView = (TextView) detailView.findViewById(R.id.tv_poimsg_distance);
            detailsHolder.clickLayout = (RelativeLayout) detailView.findViewById(R.id.vp_item_click);
            detailView.setTag(detailsHolder);
            // Titles are numbered from 1, like the list rows. The exception is isOnResult true
            // with a single POI, as in map mode, where only the name is shown.
            if (!isOnResult) {
                detailsHolder.titleView.setText((i + 1) + "."
                        + poiDatas.get(i).getName());
            } else {
                if (poiDatas.size() == 1) {
                    detailsHolder.titleView.setText(poiDatas.get(i).getName());
                } else {
                    detailsHolder.titleView.setText((i + 1) + "."
                            + poiDatas.get(i).getName());
                }
            }
            // An empty address falls back to the POI type text.
            if (CommonUtils2.isNullOrEmpty(poiDatas.get(i).getAddress())) {
                detailsHolder.addressView.setText(poiDatas.get(i).getType());
            } else {
                detailsHolder.addressView.setText(poiDatas.get(i).getAddress());
            }
            // A distance of 0 hides the field. -1 makes the code compute a straight-line distance
            // from currentLocation, and any other value is formatted as it is. If currentLocation
            // is missing, one MapLocation lookup is tried, and a location it finds stays in the
            // field for later rows and for the list adapter.
            if (poiList.get(i).getDistance() != 0) {
                if (poiList.get(i).getDistance() != -1) {
                    detailsHolder.distanceView.setText(MapUtil.formatDistance((int) poiList.get(i).getDistance(), context));
                    detailsHolder.distanceView.setVisibility(View.VISIBLE);
                } else {
                    if (currentLocation != null) {
                        String distance = MapUtil.formatDistance((int) (AMapUtils.calculateLineDistance(MapUtil.createLatLng(currentLocation.latitude, currentLocation.longitude), MapUtil.toLatLng(poiList.get(i).getLocation()))), context);
                        if (!CommonUtils2.isNullOrEmpty(distance)) {
                            detailsHolder.distanceView.setText(distance);
                            detailsHolder.distanceView.setVisibility(View.VISIBLE);
                        } else {
                            detailsHolder.distanceView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Logger.logError(logTag, "setBottomDetails for->poiDatas 无定位位置1...");
                        currentLocation = MapLocation.getInstance(context).getLatLng(false);
                        if (currentLocation == null) {
                            Logger.logError(logTag, "setBottomDetails for->poiDatas 无定位位置2...");
                            detailsHolder.distanceView.setVisibility(View.INVISIBLE);
                        } else {
                            String distance = MapUtil.formatDistance((int) (AMapUtils.calculateLineDistance(MapUtil.createLatLng(currentLocation.latitude, currentLocation.longitude), MapUtil.toLatLng(poiList.get(i).getLocation()))), context);
                            if (!CommonUtils2.isNullOrEmpty(distance)) {
                                detailsHolder.distanceView.setText(distance);
                                detailsHolder.distanceView.setVisibility(View.VISIBLE);
                            } else {
                                detailsHolder.distanceView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            } else {
                detailsHolder.distanceView.setVisibility(View.INVISIBLE);
            }
            detailsHolder.clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            detailViews.add(detailView);
        }
        //创建Adapter并设置到ViewPager
        detailsAdapter = new PoiPagerAdapter(detailViews);
        // setCurrentItem shows the requested card, and selectedPoi is taken from the same index so
        // the send and detail buttons act on the card that is shown.
        detailsPager.setAdapter(detailsAdapter);
        detailsPager.setCurrentItem(position);
        selectedPoi = poiDatas.get(position);
    }

    /**
     * 切换详情卡片的显示
     */
    private void setDetailsVisible(boolean on) {
        // on true hides the detail card and shows the floating panel, and on false shows both. In
        // map mode the panel ends up hidden either way. The null check lets this run even before
        // initMap has created mapManager.
        if (mapManager != null) {
            refreshMapManager();
        }
        if (on) {
            detailsLayout.setVisibility(View.GONE);
            floatView.setVisibility(View.VISIBLE);
        } else {
            detailsLayout.setVisibility(View.VISIBLE);
            floatView.setVisibility(View.VISIBLE);
        }
        if (onMapMode) {
            floatView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置前一个Poi是否可用（可点击），设置后一个Poi是否可用（可点击）
     */
    private void setSelectedStatus(int position) {
        // All selection paths end here. For a real index the pager adapter is notified and moved
        // to that page. Map mode disables and removes both arrows, and list mode enables them by
        // position, as setBottomDetails does. selectedIndex is stored last.
        Logger.logError(logTag, "setStatus " + position);
        if (position != -1) {
            // Because PoiPagerAdapter returns POSITION_NONE, this notify makes the pager remove
            // and re-add every page. Moving to a different page also fires onPageSelected, which
            // calls addMarks again with the same index.
            detailsPager.getAdapter().notifyDataSetChanged();
            detailsPager.setCurrentItem(position);
        }
        refreshMapManager();
        if (onMapMode) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            if (position == 0) {
                lastButton.setEnabled(false);
                nextButton.setEnabled(true);
            } else if (position == poiList.size() - 1) {
                lastButton.setEnabled(true);
                nextButton.setEnabled(false);
            } else {
                lastButton.setEnabled(true);
                nextButton.setEnabled(true);
            }
        }
        selectedIndex = position;
    }


    /**
     * 绑定点击监听事件
     */
    private void bindListeners() {
        // 地图返回按钮
        backButton.setOnClickListener(this);
        // 地图定位按钮
        locateButton.setOnClickListener(this);
        // 地图交通开关按钮
        roadButton.setOnClickListener(this);
        // 放大按钮
        zoomInButton.setOnClickListener(this);
        // 缩小按钮
        zoomOutButton.setOnClickListener(this);
        // 地图搜索框
        mapSearchEdit.setFocusable(false);
        // Neither search field takes focus, so the first tap goes straight to onClick, where both
        // fields close the activity.
        mapSearchEdit.setOnClickListener(this);
        // 地图上方左侧箭头
        searchBackButton.setOnClickListener(this);
        // 地图上方搜索框
        searchEdit.setFocusable(false);
        searchEdit.setOnClickListener(this);
        // 地图下方的down按钮
        btnDown.setOnClickListener(this);
        // 详情卡片点击事件
        detailsPager.setOnClickListener(this);
        // 列表项点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                lastSelect = selectedIndex;
                selectedIndex = position;
                // A row tap works like a marker tap. Marker icons swap, the camera refits with
                // half-screen-plus-50 bottom padding, and the tapped row gets the selected
                // background immediately instead of waiting for getView.
                addMarks(poiList, position, lastSelect, false);
                //获取屏幕参数
                int screenHeight = 0;
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (windowManager != null) {
                    screenHeight = windowManager.getDefaultDisplay().getHeight();
                }
                if (boundsBuilder != null) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, screenHeight / 2 + 50));
                }
                adapter.notifyDataSetChanged();
                view.setBackgroundResource(R.drawable.bg_map_buttom_p);
                listView.setSelectionFromTop(position, 0);
                refreshMapManager();
                selectedPoi = poiList.get(selectedIndex);
                setSelectedStatus(selectedIndex);
            }
        });
        // 设置后一个按钮事件
        nextButton.setOnClickListener(this);
        // 设置前一个按钮事件
        lastButton.setOnClickListener(this);
        // 详情按钮
        detailButton.setOnClickListener(this);
        // 发送至车载或者设置日程按钮
        sendButton.setOnClickListener(this);
        //设置刷新和翻页监听
        pullLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout refresh) {
                Logger.logError(logTag, "onRefresh " + currentPage + " "
                        + allPage);
                // Pulling down asks for the page before the current one; for example, currentPage
                // 3 requests page 2. With currentPage 0 or above allPage it only ends the gesture.
                // The search type is read from the istype extra on every pull.
                if (currentPage == 0 || currentPage > allPage) {
                    refresh.refreshFinish();
                } else {
                    int pindex = currentPage - 1;
                    doSearch(pindex, searchKeyword, getIntent()
                            .getBooleanExtra("istype", false), refresh, true);
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout refresh) {
                Logger.logError(logTag, "onLoadMore " + currentPage + " "
                        + allPage);
                // Load more asks for currentPage + 1 only while currentPage is below allPage; for
                // example, page 2 of 5 loads page 3. On the last page the gesture is simply ended.
                if (currentPage < allPage) {
                    int pindex = currentPage + 1;
                    doSearch(pindex, searchKeyword, getIntent()
                            .getBooleanExtra("istype", false), refresh, false);
                } else {
                    refresh.loadMoreFinish();
                }
            }
        });
    }

    /**
     * Separate one-second throttles for the card's send button and for the list rows' send
     * buttons, so a tap on one does not block the other.
     */
    private long lastSendTime = 0;
    private long lastAdapterSendTime = 0;

    /**
     * 进入详情页面
     */
    private void openDetailPage() {
        // Does nothing when no POI is selected. In calendar mode the detail screen is started for
        // a result, so onActivityResult can pass a chosen destination back; otherwise it is
        // started normally.
        Intent intent = new Intent();
        intent.setClass(context, FDInformationActivity.class);
        if (selectedPoi != null) {
            intent.putExtra("intent_detail", 3);
            intent.putExtra("poiData", selectedPoi);
            intent.putExtra("aboutCalendar", aboutCalendar);
            if (aboutCalendar) {
                startActivityForResult(intent, 0);
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 上一个Poi按钮
            case R.id.btn_checkmap_last:
                Logger.logError(logTag, "itemid-:" + selectedIndex);
                // Moves the selection by one. The arrows' enabled state, set by setSelectedStatus
                // and setBottomDetails, is what keeps the index inside the list. addMarks swaps
                // the icons and moves the pager, and the resulting page change refits the camera.
                lastSelect = selectedIndex;
                selectedIndex -= 1;
                addMarks(poiList, selectedIndex, lastSelect, true);
                break;
            // 打开详情按钮
            case R.id.btn_checkmap_detail:
                openDetailPage();
                break;
            // 下一个Poi按钮
            case R.id.btn_checkmap_next:
                Logger.logError(logTag, "itemid+:" + selectedIndex);
                lastSelect = selectedIndex;
                selectedIndex += 1;
                addMarks(poiList, selectedIndex, lastSelect, true);
                break;
            // 地图下方的down按钮
            case R.id.btn_checkmap_down:
                // setDetailsVisible(false) makes both the detail card and the floating panel
                // visible.
                setDetailsVisible(false);
                break;
            // 放大按钮
            case R.id.btn_checkmap_amplify:
                long currentTimeZoomIn = System.currentTimeMillis();
                // A click within 350 ms of the last accepted one is ignored. The time is recorded
                // only when a zoom happens, so clicks at 1000, 1200 and 1400 ms zoom at 1000 and
                // 1400 only.
                if (currentTimeZoomIn - lastZoomInTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    lastZoomInTime = currentTimeZoomIn;
                }
                break;
            // 缩小按钮
            case R.id.btn_checkmap_shrink:
                long currentTimeZoomOut = System.currentTimeMillis();
                if (currentTimeZoomOut - lastZoomOutTime > 350) {
                    aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    lastZoomOutTime = currentTimeZoomOut;
                }
                break;
            // 发送选项或者设置日程
            case R.id.btn_checkmap_send:
                // The mode is read back from the label text set in setBottomDetails. In calendar
                // mode the selected POI is returned with result code 1 and the screen closes.
                // Otherwise it is sent to the car through CarSendManager with the connection
                // binder, at most once per second.
                if (sendToCarText.getText().toString()
                        .equals(CommonUtils2.getString2(context, R
                                .string.LANG_SEARCH_ADDRESS_Setasaddress))) {
                    Intent intentAbout = new Intent();
                    intentAbout.putExtra("poiData", selectedPoi);
                    setResult(1, intentAbout);
                    finish();
                } else {
                    if (System.currentTimeMillis() - lastSendTime > 1000) {
                        CarSendManager.getInstance().sendToCar(MapUtil.toSendRecordFromModel(selectedPoi), context, ConnectManager.getInstantiation().getBinder(context));
                        lastSendTime = System.currentTimeMillis();
                    } else {
                        Logger.logError("POISTCManager", "点太快了...");
                    }
                }
                break;
            // 交通状况开关按钮
            case R.id.btn_checkmap_roadc:
                if (roadOn) {
                    roadOn = false;
                } else {
                    roadOn = true;
                }
                // The new state is applied to the map and stored, so onMapLoaded restores it the
                // next time this screen opens.
                setTrafficEnabled(roadOn);
                preferenceStore.setTmc(roadOn);
                Logger.logError(logTag, "is_road_on:" + roadOn);
                break;
            // 返回按钮
            case R.id.btn_search_back:
                finish();
                break;
            case R.id.imgb_mapdisplay_back:
                finish();
                break;
            case R.id.edt_mapdisplay_search:
                finish();
                break;
            case R.id.edt_search:
                finish();
                break;
            case R.id.vp_checkmap_details:
                openDetailPage();
                break;
            // 打开定位
            case R.id.btn_checkmap_location:
                // switchLocationMode picks the next mode. The icon changes only when
                // setLocationType reports that the mode was applied.
                int mode = mapManager.switchLocationMode(this);
                if (mapManager.setLocationType(aMap, mode, context)) {
                    updateLocationIcon(mapManager.getLocationMode());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // resumed is set after MapView resumes, so a waiting map-load message goes ahead only once
        // the map view is active.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Cleared on pause, so the map-load work held by mapLoadedHandler does not start while the
        // activity is paused.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Also releases the pull-to-refresh layout looked up in initListView.
        pullLayout.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * poi详情分页adapter
     */
    class PoiPagerAdapter extends PagerAdapter {
        private List<View> views;

        public PoiPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // A null or empty view list both count as zero pages.
            if (views != null && views.size() > 0) {
                return views.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key is the view itself, so the key returned by instantiateItem is
            // compared by identity.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the view built in setBottomDetails for this position; nothing is inflated here.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged destroys and
            // re-instantiates all pages. setSelectedStatus relies on this when it notifies the
            // pager.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 with extras is handled. The poiData from the detail screen is
        // forwarded unchanged to this screen's caller, just like the calendar branch of the send
        // button.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                switch (resultCode) {
                    case 1:
                        Intent intentAbout = new Intent();
                        intentAbout.putExtra("poiData", bundle.getSerializable("poiData"));
                        setResult(1, intentAbout);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // Called by the floating panel when its status changes. Status 0 switches to the expanded
        // title bar and any other status to the normal one. Status 2 shows the card, refits with
        // 400 pixels of bottom padding and turns a missing selection (-1) into the first POI.
        // Other statuses hide the card and refit with half the screen plus 50.
        int screenHeight = 0;
        Logger.logError(logTag, "onFloatOnClick status:" + status);
        if (status == 0) {
            updateTitleBar(true);
        } else {
            updateTitleBar(false);
        }
        if (status == 2) {
            setDetailsVisible(false);
            //放大到所有marker全显示
            if (boundsBuilder != null) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, 400));
            }
            if (selectedIndex == -1) {
                selectedIndex = 0;
                setSelectedStatus(selectedIndex);
            }
        } else {
            setDetailsVisible(true);
            //获取屏幕参数
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) {
                screenHeight = windowManager.getDefaultDisplay().getHeight();
            }
            if (boundsBuilder != null) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 150, 150, 250, screenHeight / 2 + 50));
            }
        }
        // Every marker icon is repainted. With selectedIndex -1 all markers show their plain
        // icons; otherwise only the selected marker is highlighted and raised, and selectedPoi
        // follows it.
        for (int i = 0; i < markers.size(); i++) {
            if (selectedIndex == -1) {
                markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, otherPic[i])));
            } else if (i == selectedIndex) {
                markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, nowPic[i])));
                markers.get(i).setToTop();
                selectedPoi = poiList.get(selectedIndex);
            } else {
                markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(MapUtil.loadBitmap(context, otherPic[i])));
            }
        }
    }

    /**
     * 切换标题栏和状态栏样式
     *
     * @param trail true时显示列表展开状态的标题栏
     */
    private void updateTitleBar(boolean trail) {
        //获取屏幕参数
        int heightSys = 0;
        // heightSys is only written to the log. The three status-bar helpers always receive the
        // same flag, and exactly one of the two title layouts is visible afterwards.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            heightSys = windowManager.getDefaultDisplay().getHeight();
        }
        Logger.logError(logTag, "newLatLngBoundsRect " + heightSys + " " + detailsLayout.getHeight());
        if (trail) {
            CommonUtils2.setMiuiStatusBarDark(this, false);
            CommonUtils2.setMeizuStatusBarDark(this, false);
            CommonUtils2.setLightStatusBar(this, false);
            titleLayout.setVisibility(View.INVISIBLE);
            titleAllLayout.setVisibility(View.VISIBLE);
        } else {
            CommonUtils2.setMiuiStatusBarDark(this, true);
            CommonUtils2.setMeizuStatusBarDark(this, true);
            CommonUtils2.setLightStatusBar(this, true);
            titleLayout.setVisibility(View.VISIBLE);
            titleAllLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDragged() {
        // A drag in map mode re-applies the map-mode layout. In list mode it hides the card and,
        // if the panel sits at status 0, restores the normal title bar.
        if (onMapMode) {
            refreshDetailsVisibility();
        } else {
            setDetailsVisible(true);
            if (floatView.getLayoutStatus() == 0) {
                updateTitleBar(false);
            }
        }
    }

    private void setTrafficEnabled(boolean trail) {
        // Keeps the traffic layer and the road button icon in step. roadOn itself is updated by
        // the callers.
        if(trail){
            aMap.setTrafficEnabled(true);
            roadButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_o));
        }else{
            aMap.setTrafficEnabled(false);
            roadButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_map_tmc_c));
        }
    }

    /**
     * poi搜索适配器
     */
    public class PoiListAdapter extends BaseAdapter {
        private List<PoiInfo> items;
        private LayoutInflater inflater;
        private Context context;
        PoiItemHolder holder;

        public PoiListAdapter(Context context, List<PoiInfo> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The count comes from the list passed to the constructor, while getView below reads
            // the activity's poiList field.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Child views are looked up once per inflated row and kept in the row's tag. holder is
            // a field that is overwritten on each call, so it only refers to the row currently
            // being bound.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_search_checkmap_layout, null);
                this.holder = new PoiItemHolder();
                this.holder.title = (TextView) convertView.findViewById(R.id.tv_searchmap_title);
                this.holder.address = (TextView) convertView.findViewById(R.id.tv_itemsearchmap_address);
                this.holder.distance = (TextView) convertView.findViewById(R.id.tv_searchmap_time);
                this.holder.sendButton = (RelativeLayout) convertView.findViewById(R.id.btn_searchmap_sendtocar);
                this.holder.sendText = (TextView) convertView.findViewById(R.id.tv_mapdisplay_sendtocar);
                //发送图片
                this.holder.sendIcon = (ImageView) convertView.findViewById(R.id.img_search_sendoras);
                this.holder.detailButton = (RelativeLayout) convertView.findViewById(R.id.btn_searchmap_detail);
                this.holder.detailText = (TextView) convertView.findViewById(R.id.tv_mapdisplay_details);


                convertView.setTag(this.holder);
            } else {
                this.holder = (PoiItemHolder) convertView.getTag();
            }
            // Row text follows the same rules as the detail card: a numbered title, the type when
            // the address is empty, and the 0 / -1 distance rules. That includes the single
            // MapLocation lookup, which also sets currentLocation for the rest of the screen.
            if (poiList != null && poiList.size() > 0) {
                this.holder.title.setText((position + 1) + "."
                        + poiList.get(position).getName());
                if (CommonUtils2.isNullOrEmpty(poiList.get(position)
                        .getAddress())) {
                    this.holder.address.setText(poiList.get(position)
                            .getType());
                } else {
                    this.holder.address.setText(poiList.get(position)
                            .getAddress());
                }
                if (poiList.get(position).getDistance() != 0) {
                    if (poiList.get(position).getDistance() != -1) {
                        this.holder.distance.setText(MapUtil.formatDistance((int) poiList.get(position).getDistance(), context));
                        this.holder.distance.setVisibility(View.VISIBLE);
                    } else {
                        if (currentLocation != null) {
                            String distance = MapUtil.formatDistance((int) (AMapUtils.calculateLineDistance(MapUtil.createLatLng(currentLocation.latitude, currentLocation.longitude), MapUtil.toLatLng(poiList.get(position).getLocation()))), context);
                            if (!CommonUtils2.isNullOrEmpty(distance)) {
                                this.holder.distance.setText(distance);
                                this.holder.distance.setVisibility(View.VISIBLE);
                            } else {
                                this.holder.distance.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Logger.logError(logTag, "Adapter getView :无定位位置1...");
                            currentLocation = MapLocation.getInstance(context).getLatLng(false);
                            if (currentLocation == null) {
                                Logger.logError(logTag, "Adapter getView :无定位位置2...");
                                this.holder.distance.setVisibility(View.INVISIBLE);
                            } else {
                                String distance = MapUtil.formatDistance((int) (AMapUtils.calculateLineDistance(MapUtil.createLatLng(currentLocation.latitude, currentLocation.longitude), MapUtil.toLatLng(poiList.get(position).getLocation()))), context);
                                if (!CommonUtils2.isNullOrEmpty(distance)) {
                                    this.holder.distance.setText(distance);
                                    this.holder.distance.setVisibility(View.VISIBLE);
                                } else {
                                    this.holder.distance.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    this.holder.distance.setVisibility(View.INVISIBLE);
                }

                // 将发送到车载 或者 设置成为日程目的地
                if (aboutCalendar) {
                    this.holder.sendText.setText(CommonUtils2.getString2(context, R.string.LANG_SEARCH_ADDRESS_Setasaddress));
                    this.holder.sendIcon.setImageResource(R.drawable.btn_asaddress_sy);
                } else {
                    this.holder.sendText.setText(CommonUtils2.getString2(context, R.string.LANG_SEARCH_RESULT_DOWN_SendtoCar));
                    this.holder.sendIcon.setImageResource(R.drawable.btn_sendtocar_sy);
                }

            }
            // Listeners are attached again on every bind, so they capture this row's current
            // position and not one left over from a recycled view.
            this.holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar mode returns this row's POI to the caller with result code 1.
                    // Otherwise the POI is sent to the car, at most once per second across all
                    // rows because lastAdapterSendTime is shared.
                    if (aboutCalendar) {
                        Intent intentAbout = new Intent();
                        intentAbout.putExtra("poiData", items.get(position));
                        setResult(1, intentAbout);
                        finish();
                    } else {
                        if (System.currentTimeMillis() - lastAdapterSendTime > 1000) {
                            CarSendManager.getInstance().sendToCar(MapUtil.toSendRecordFromModel(items.get(position)), context, ConnectManager.getInstantiation().getBinder(context));
                            lastAdapterSendTime = System.currentTimeMillis();
                        } else {
                            Logger.logError("POISTCManager", "点太快了...");
                        }
                    }
                }
            });

            this.holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's POI becomes selectedPoi before the detail page opens, so the page
                    // shows this row even when a different POI is selected on the map.
                    selectedPoi = items.get(position);
                    openDetailPage();
                }
            });
            // The background is set on every bind because recycled rows keep their previous
            // background. Only the row at selectedIndex gets the selected background.
            if (selectedIndex != position) {
                convertView.setBackgroundResource(R.drawable.bg_map_buttom_n);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_map_buttom_p);
            }
            return convertView;
        }

        class PoiItemHolder {
            TextView title;
            TextView address;
            TextView distance;
            RelativeLayout sendButton;
            RelativeLayout detailButton;
            TextView sendText;
            TextView detailText;
            ImageView sendIcon;
        }
    }
}
