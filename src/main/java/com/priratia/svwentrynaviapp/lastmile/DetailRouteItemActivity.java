/*
 * Shows a walking route one instruction at a time on an AMap view. Walk steps, start and end
 * points and a starting row index come from the launching Intent, and RouteTextBuilder turns them
 * into text rows. When the map reports it has loaded, the code draws the markers and the whole
 * route, builds one ViewPager page per row, and highlights the selected row's segment. Swipes and
 * the previous/next buttons both go through showRouteItem. Start navigation checks the network and
 * GPS before launching LastMileNaviActivity, and a result code of 1 from it is passed back to this
 * screen's caller.
 */
package com.priratia.svwentrynaviapp.lastmile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.NavigateArrow;
import com.amap.api.maps.model.NavigateArrowOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.route.WalkStep;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.guidance.RouteTextBuilder;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述：路线细节界面
 *
 */

@SuppressWarnings ("deprecation")
public class DetailRouteItemActivity extends BaseActivity implements
		View.OnClickListener
{
	private String tag = "DetailRouteItemActivity";
	private Context context;
	private PreferenceStore settings;
	private AMap aMap;
	private MapView mapView;
	private ConfirmDialog gpsDialog;

	private RelativeLayout titleLayout;
	private ViewPager viewPager;
	private ImageView lastButton;
	private ImageView nextButton;
	private ImageView locationButton;
	private ImageView roadButton;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private TextView scaleText;
	private ImageView cancelButton;
	private TextView startNaviText;

	// Keeps the current location mode; refreshLocationMode and the location button read it back
	// through getLocationMode.
	private MapManager routeController;
	// Read from the Intent; if it is null or empty, onMapLoaded shows a network toast and closes
	// the screen.
	private List<WalkStep> walkSteps;
	private Bitmap startIcon, endIcon, walkIcon;
	// walkPolyline draws the full route; detailPolyline highlights only the current row and is
	// replaced on every drawRouteItem call.
	private Polyline walkPolyline, detailPolyline;
	// Used instead of detailPolyline for rows whose text mentions 米 but not 直行.
	private NavigateArrow arrow;
	private Marker startMarker, endMarker;
	private LatLng startLatLng, endLatLng;

	// 路线细节
	private List<Map<String, Object>> routeItems = new ArrayList<Map<String, Object>>();
	// Holds one inflated page per routeItems entry at the same index, so a page position is also a
	// row index; RoutePagerAdapter serves these views.
	private ArrayList<View> pageViews = new ArrayList<View>();
	// Shared by the pager listener and the previous/next buttons; starts from the "item" extra, or
	// 0 if it is absent.
	private int currentIndex;
	private View currentPageView;
	// Mirrors the traffic layer state; it is loaded from settings when the map loads, and the road
	// button flips it and saves it.
	private boolean roadOn = false;
	private List<LatLng> latLngs = new ArrayList<LatLng>();

	// Times of the last accepted taps, used to drop repeated taps: 500 ms for row switching and
	// 350 ms for zooming.
	private long lastClickTime = 0;
	private long nextClickTime = 0;
	private long zoomInClickTime = 0;
	private long zoomOutClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_detail_route_item);
		mapView = (MapView)findViewById(R.id.route_detail_map);
		// MapView must receive onCreate with the saved bundle before initMap calls getMap on it.
		mapView.onCreate(savedInstanceState);
		// Data is read first so the later steps can use the route rows and bitmaps; views are
		// bound before listeners are attached to them.
		initData();
		initViews();
		initListeners();
		// Page views are not built here; they are built inside the map-loaded callback, so aMap
		// exists by the time the first highlight is drawn.
		initMap();
	}

	private void initData()
	{
		currentIndex = getIntent().getIntExtra("item", 0);
		walkSteps = getIntent().getParcelableArrayListExtra("walkSteps_old");
		startLatLng = getIntent().getParcelableExtra("startLatlng");
		endLatLng = getIntent().getParcelableExtra("endLatlng");
		// Each row is a map, and the code reads three keys from it: "text" (a list of
		// CharSequence), "icon" and "latlng" (a list of LatLng).
		routeItems = RouteTextBuilder.buildRouteTexts(walkSteps, context,
				startLatLng, getIntent().getStringExtra("end"), endLatLng, true);
		settings = new PreferenceStore(context);
		// The icon bitmaps are loaded once and reused for every marker added in onMapLoaded.
		startIcon = MapUtil.loadBitmap(context, R.drawable.amap_start);
		endIcon = MapUtil.loadBitmap(context, R.drawable.amap_end);
		walkIcon = MapUtil.loadBitmap(context, R.drawable.amap_man);
	}

	private void initViews()
	{
		titleLayout = (RelativeLayout)findViewById(R.id.ll_detailroute_title);
		setStatusBarMargin(titleLayout, context);
		locationButton = (ImageView)findViewById(R.id.btn_detailroute_location);
		zoomOutButton = (ImageView)findViewById(R.id.btn_detailroute_sub);
		zoomInButton = (ImageView)findViewById(R.id.btn_detailroute_add);
		roadButton = (ImageView)findViewById(R.id.btn_detailroute_roadc);
		scaleText = (TextView)findViewById(R.id.tv_detailroute_scale);
		cancelButton = (ImageView)findViewById(R.id.btn_detailroute_cancle);
		startNaviText = (TextView)findViewById(R.id.tv_detailroute_startnavi);
		lastButton = (ImageView)findViewById(R.id.btn_routeitem_last);
		nextButton = (ImageView)findViewById(R.id.btn_routeitem_next);
		viewPager = (ViewPager)findViewById(R.id.vp_routeitem);
	}

	private void initListeners()
	{
		locationButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		zoomInButton.setOnClickListener(this);
		roadButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		startNaviText.setOnClickListener(this);
		lastButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// A swipe updates currentIndex and then takes the same showRouteItem path as the buttons,
		// so button visibility and the highlight stay in step.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				currentIndex = position;
				showRouteItem(currentIndex);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	// Called only from onMapLoaded. With no rows, the pager gets zero pages, but showRouteItem
	// still runs.
	private void initPageViews()
	{
		if (routeItems.size() > 0)
		{
			for (int x = 0; x < routeItems.size(); x++)
			{
				// A holder for each page, stored as the view's tag.
				class PageViewHolder
				{
					TextView title;
					ImageView icon;
				}
				PageViewHolder pageViewHolder = new PageViewHolder();
				currentPageView = LayoutInflater.from(context).inflate(
						R.layout.item_vp_layout, null);
				pageViewHolder.title = (TextView)currentPageView
						.findViewById(R.id.tv_vp_item);
				pageViewHolder.icon = (ImageView)currentPageView
						.findViewById(R.id.img_vp_item);
				currentPageView.setTag(pageViewHolder);

				SpannableStringBuilder text;
				// The row's text parts are appended in order into one builder, so the spans each
				// part carries are kept on the page label.
				List<CharSequence> text1 = (List<CharSequence>)routeItems.get(x).get("text");
				text = new SpannableStringBuilder();
				for (int i = 0; i < text1.size(); i++)
				{
					text.append(text1.get(i));
				}
				// A row without an icon gets the straight-ahead drawable and a white " 直行" suffix
				// at 1.2x size; this is added only to the page label, not to routeItems.
				if (routeItems.get(x).get("icon") == null)
				{
					pageViewHolder.icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.dir3_b));
					SpannableString spanLine = new SpannableString(" 直行");
					spanLine.setSpan(
							new ForegroundColorSpan(Color.WHITE),
							0,
							spanLine.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spanLine.setSpan(new RelativeSizeSpan(1.2f), 0,
							spanLine.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					text.append(spanLine);
				}
				else
				{
					// The icon value is turned into a string and mapped to a drawable by
					// MapUtil.getTurnIcon.
					pageViewHolder.icon.setImageDrawable(getResources()
							.getDrawable(
									MapUtil
											.getTurnIcon(routeItems.get(x)
													.get("icon").toString(),
													true)));
				}
				pageViewHolder.title.setText(text);
				pageViews.add(currentPageView);
			}
		}
		// The adapter is set only after every page is inflated, because getCount reads pageViews.
		RoutePagerAdapter adapter = new RoutePagerAdapter();
		viewPager.setAdapter(adapter);
		// Applies the starting row taken from the Intent.
		showRouteItem(currentIndex);
	}

	private void showRouteItem(int index)
	{
		viewPager.setCurrentItem(index);
		// Example with 5 rows: index 0 hides previous, index 4 (pageViews.size() - 1) hides next,
		// and indexes 1 to 3 show both. A single row hides both buttons.
		if (routeItems.size() == 1)
			updateSwitchButtons(3);
		else if (index == 0)
			updateSwitchButtons(1);
		else if (index == pageViews.size() - 1)
			updateSwitchButtons(2);
		else
			updateSwitchButtons(0);
		// aMap is null until initMap runs, so no highlight can be drawn before then.
		if (aMap != null)
		{
			drawRouteItem(index);
		}
		refreshLocationMode();
	}

	// 0：前后按钮都显示，1：隐藏前一项，2：隐藏后一项，3：都隐藏
	private void updateSwitchButtons(int i)
	{
		switch (i)
		{
			case 0:
				lastButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				lastButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				lastButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				break;
			case 3:
				lastButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				break;
		}
	}

	// The previous highlight is removed first, so only one row's segment is shown at a time.
	private void drawRouteItem(int index)
	{
		if (detailPolyline != null)
			detailPolyline.remove();
		if (arrow != null)
			arrow.remove();
		// The first and last rows are drawn as a dotted line, and the camera moves to their first
		// point at zoom 19.
		if (index == 0 || index == routeItems.size() - 1)
		{
			latLngs = (List<LatLng>)routeItems.get(index).get("latlng");
			if (latLngs != null)
			{
				detailPolyline = aMap.addPolyline(new PolylineOptions().color(
						0xff45d7ff).width(20)
						.addAll(latLngs).setDottedLine(true));
				aMap
						.animateCamera(CameraUpdateFactory.newLatLngZoom(
								latLngs.get(0), 19.0f));
			}
		}
		else
		{
			// The list's toString joins the string form of every part, so the check covers the
			// row's whole text. It reads routeItems, so the " 直行" suffix that initPageViews adds
			// to page labels does not count here.
			if (routeItems.get(index).get("text").toString().contains("直行"))
			{
				latLngs = (List<LatLng>)routeItems.get(index).get("latlng");
				if (latLngs != null)
				{
					detailPolyline = aMap.addPolyline(new PolylineOptions());
					detailPolyline.setPoints(latLngs);
					detailPolyline.setColor(0xff45d7ff);
					detailPolyline.setWidth(20);
					// The bounds use only the first and last points, so points in between can fall
					// outside the view; 100 is the padding passed to newLatLngBounds.
					LatLngBounds latLngBounds = new LatLngBounds.Builder()
							.include(latLngs.get(0))
							.include(latLngs.get(latLngs.size() - 1)).build();
					aMap
							.animateCamera(CameraUpdateFactory.newLatLngBounds(
									latLngBounds, 100));
				}
			}
			else if (routeItems.get(index).get("text").toString().contains("米"))
			{
				// Rows that contain 米 but not 直行 get a navigate arrow. Rows that contain neither
				// draw nothing, which leaves only the removal done at the top.
				latLngs = (List<LatLng>)routeItems.get(index).get("latlng");
				if (latLngs != null)
				{
					NavigateArrowOptions options = new NavigateArrowOptions();
					options.addAll(latLngs).topColor(0xff45d7ff).width(20);
					arrow = aMap.addNavigateArrow(options);
					LatLngBounds latLngBounds = new LatLngBounds.Builder()
							.include(latLngs.get(0))
							.include(latLngs.get(latLngs.size() - 1)).build();
					aMap
							.animateCamera(CameraUpdateFactory.newLatLngBounds(
									latLngBounds, 100));
				}
			}
		}
	}

	/**
	 * ****************************
	 * 地图部分：路况开关，缩放等级，定位模式
	 ********************************
	 */
	private void initMap()
	{
		// The map object is fetched only once and reused after that.
		if (aMap == null)
		{
			aMap = mapView.getMap();
		}
		routeController = new MapManager(aMap, false, context, this);
		routeController.setMapLoadedCallback(new MapCallbacks.MapLoadedListener()
		{
			@Override
			public void onMapLoaded()
			{
				// 判断路况是否开启
				roadOn = settings.getTmc();
				// Restores the saved traffic setting each time the map finishes loading.
				updateTraffic(roadOn);
				// With no steps there is no route to show, so the screen reports a network failure
				// and closes.
				if (walkSteps != null && walkSteps.size() > 0)
				{
					Logger.logError(tag, "walkSteps_old " + walkSteps.toString());
					// Overlays left from an earlier load are removed, so the start marker, end
					// marker and route line are not added twice.
					if (walkPolyline != null)
						walkPolyline.remove();
					if (startMarker != null)
						startMarker.remove();
					if (endMarker != null)
						endMarker.remove();
					startMarker = aMap.addMarker(new MarkerOptions()
							.position(startLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(startIcon))
							.draggable(true));
					endMarker = aMap.addMarker(new MarkerOptions()
							.position(endLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(endIcon))
							.draggable(true));

					walkPolyline = aMap
							.addPolyline(new PolylineOptions()
									.addAll(MapUtil.getWalkStepPoints(walkSteps))
									.width(30)
									.setCustomTexture(
											BitmapDescriptorFactory
													.fromAsset("amap_custtexture.png")));
					// Runs after the route is drawn and while aMap is set, so showRouteItem inside
					// it can draw the highlight.
					initPageViews();
					if (routeItems != null && routeItems.size() > 1)
					{
						for (int i = 1; i < walkSteps.size(); i++)
						{
							// Each marker sits at the first point of walkSteps.get(i) for i from
							// 1, one per step after the first; there are usually more text rows
							// than steps.
							aMap.addMarker(new MarkerOptions()
									.position(MapUtil
											.toLatLngFromPoint(walkSteps.get(i)
													.getPolyline().get(0)))
									.draggable(false)
									.snippet(walkSteps.get(0).getInstruction())
									.visible(true).anchor(0.5f, 0.5f)
									.icon(BitmapDescriptorFactory
											.fromBitmap(walkIcon)));
						}
					}
				}
				else
				{
					// 网络错误，查询失败
					CommonUtils2
							.showShortToast(
									context,
									CommonUtils2
											.getString2(
													context,
													R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
					finish();
				}
			}
		});

		routeController.setCameraChangeCallback(new MapCallbacks.CameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition map)
			{
				// The zoom level is cut to an int before use; for example, 19.4 becomes 19, which
				// disables zoom-in and keeps zoom-out enabled. Level 3 does the reverse.
				scaleText.setText(MapUtil.getMapScaleLabel((int)map.zoom));
				settings.setScale((int)map.zoom);
				if ((int)map.zoom == 19)
				{
					zoomInButton.setEnabled(false);
					zoomOutButton.setEnabled(true);
				}
				else if ((int)map.zoom == 3)
				{
					zoomOutButton.setEnabled(false);
					zoomInButton.setEnabled(true);
				}
				else
				{
					zoomOutButton.setEnabled(true);
					zoomInButton.setEnabled(true);
				}
			}
		});

		routeController.setTouchCallback(new MapCallbacks.TouchListener()
		{
			@Override
			public void onMapTouch(MotionEvent motionEvent)
			{
				// Touching the map can change the location mode, so the location button icon is
				// refreshed.
				refreshLocationMode();
			}
		});
	}

	private void refreshLocationMode()
	{
		// Resets the mode first, then reads the mode that results.
		routeController.resetTouchLocationType(aMap);
		updateLocationButton(routeController.getLocationMode());
	}

	// Only mode codes -2 and -3 have their own icons; every other value shows the default icon.
	private void updateLocationButton(int type)
	{
		// 根据定位模式变更回到定位界面按钮的图标
		if (type == -2)
			locationButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_map_location_2));
		else if (type == -3)
			locationButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_map_location_3));
		else
			locationButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_map_location_n));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_detailroute_location:
				// The icon is updated only if setLocationType reports success.
				int mode = routeController.switchLocationMode(this);
				if (routeController.setLocationType(aMap, mode, context))
					updateLocationButton(routeController.getLocationMode());
				break;
			case R.id.btn_routeitem_last:
				// 路线滑动切换细节
				if (System.currentTimeMillis() - lastClickTime > 500)
				{
					// Taps closer together than 500 ms count once; for example, taps at 0 ms and
					// 300 ms move by a single row.
					currentIndex--;
					showRouteItem(currentIndex);
					lastClickTime = System.currentTimeMillis();
				}
				break;
			case R.id.btn_routeitem_next:
				// 路线滑动切换细节
				if (System.currentTimeMillis() - nextClickTime > 500)
				{
					currentIndex++;
					showRouteItem(currentIndex);
					nextClickTime = System.currentTimeMillis();
				}
				break;
			case R.id.btn_detailroute_add:
				// 放大按钮
				if (System.currentTimeMillis() - zoomInClickTime > 350)
				{
					// Zoom taps are limited the same way, with a 350 ms gap.
					aMap.animateCamera(CameraUpdateFactory.zoomIn());
					zoomInClickTime = System.currentTimeMillis();
				}
				break;
			case R.id.btn_detailroute_sub:
				// 缩小按钮
				if (System.currentTimeMillis() - zoomOutClickTime > 350)
				{
					aMap.animateCamera(CameraUpdateFactory.zoomOut());
					zoomOutClickTime = System.currentTimeMillis();
				}
				break;
			case R.id.btn_detailroute_roadc:
				if (roadOn)
					roadOn = false;
				else
					roadOn = true;
				// The new state is applied to the map first and then saved, so the next map load
				// restores it.
				updateTraffic(roadOn);
				settings.setTmc(roadOn);
				Logger.logError(tag, "is_road_on:" + roadOn);
				break;
			case R.id.btn_detailroute_cancle:
				// 取消按钮
				finish();
				break;
			case R.id.tv_detailroute_startnavi:
				// 判断网络状态
				if (!NetworkUtils.isNetworkAvailable(context))
				{
					// 网络未连接
					CommonUtils2
							.showShortToast(
									context,
									CommonUtils2
											.getString2(
													context,
													R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
					// Without a network connection, only the toast is shown and navigation does
					// not start.
					break;
				}
				if (CommonUtils2.isGpsEnabled(context))
				{
					// Navigation starts only when requestWriteSettings returns true; otherwise
					// nothing is launched here.
					if (CommonUtils2.requestWriteSettings(context, this))
					{
						Intent intent = new Intent();
						intent.setClass(context, LastMileNaviActivity.class);
						intent.putExtra("startLatlng", startLatLng);
						intent.putExtra("endLatlng", endLatLng);
						// Request code 0 is also used for the GPS settings screen;
						// onActivityResult tells the two apart only by resultCode.
						startActivityForResult(intent, 0);
					}

				}
				else
				{
					showGpsDialog();
				}
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * 路线细节界面ViewPager的页面适配器
	 *
	 */
	private class RoutePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// Always equal to the number of rows once initPageViews has run.
			return pageViews.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return super.getPageTitle(position);
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			((ViewPager)container).addView(pageViews.get(position));
			// The stored view itself is the page key, which isViewFromObject compares by identity.
			return pageViews.get(position);
		}

		/**
		 * Only detaches the view; it stays in pageViews so it can be attached again when the user
		 * returns to that page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager)container).removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}
	}

	/*
	 * 处理导航界面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result without data is ignored, even when its code is 1.
		if (data != null)
		{
			switch (resultCode)
			{
				case 1:

					Logger
							.logError(tag,
									"到达目的地后 界面返回2");
					Intent intent = new Intent();
					// Passes result code 1 on to this screen's caller with an empty Intent, then
					// closes the screen.
					setResult(1, intent);
					finish();

					break;

				default:
					break;
			}
		}

	}

	/***
	 * 切换路况显示
	 */
	private void updateTraffic(boolean flag)
	{
		// Needs a non-null aMap; it is called only from the map-loaded callback and from the road
		// button.
		if (flag)
		{
			aMap.setTrafficEnabled(true);
			roadButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_map_tmc_o));
		}
		else
		{
			aMap.setTrafficEnabled(false);
			roadButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_map_tmc_c));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 显示一个对话框，提示GPS未开启
	 */
	private void showGpsDialog()
	{
		// Any earlier GPS dialog is closed before the field is replaced by a new one.
		CommonUtils2.dismissDialog(gpsDialog);
		ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener()
		{
			@Override
			public void onConfirm()
			{
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings; when the user comes back, the result reaches
				// onActivityResult with request code 0.
				startActivityForResult(intent, 0);
			}

			@Override
			public void onCancel()
			{
			}
		};
		gpsDialog = new ConfirmDialog(context, R.style.CommonDialog,
				CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Text),
				CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Cancel),
				CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_OK),
				listener);
		gpsDialog.show();
	}
}
