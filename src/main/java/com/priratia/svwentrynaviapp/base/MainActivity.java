/*
 * Runs the home screen: it sends taps to the feature screens and shows the car-link state with an
 * icon, a car picture and a popup. Connection changes arrive by two paths, the ConnectManager
 * listener callback and a broadcast receiver for network and hotspot changes. Both paths end in
 * postMessage, whose handler redraws the icons on the main thread. The receiver keeps two static
 * Wi-Fi and hotspot flags in ConnectUtil and uses them to choose between starting UDP, allowing
 * reconnection, closing UDP or dropping the link. onCreate registers the receiver, the listener
 * and the download-service binding, and onDestroy undoes them through quitConnection and
 * unbindDownloadService.
 */
package com.priratia.svwentrynaviapp.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.AboutActivity;
import com.priratia.svwentrynaviapp.about.User_ManualActivity;
import com.priratia.svwentrynaviapp.about.update.AppUpdateManager;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.calendar.CalendarActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.fromhu.AutoInformation;
import com.priratia.svwentrynaviapp.fromhu.CarImageResolver;
import com.priratia.svwentrynaviapp.fromhu.CarInformation;
import com.priratia.svwentrynaviapp.fromhu.LMNManager;
import com.priratia.svwentrynaviapp.fromhu.TypeCodeManager;
import com.priratia.svwentrynaviapp.lastmile.LastMileActivity;
import com.priratia.svwentrynaviapp.log.CrashHandler;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.login.LoginActivity;
import com.priratia.svwentrynaviapp.mapupload.MapUpLoadActivity;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;
import com.priratia.vwentrynaviapp.core.udpconncet.TransPort;
import com.priratia.vwentrynaviapp.core.userbehavi.UserBehaviorManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, MapCallbacks.LocationListener,
        ConnectManager.ConnectListenerInterface, TransPort.TransResultListener {
    /**
     * Tag for this screen's Logger output; the receiver and battery logs use className instead.
     */
    private String logTag = "All_MainActivityTag";

    /**
     * Static, so every instance shares it: set true near the end of onCreate and false in
     * onDestroy, and isConnect ignores connection callbacks while it is false.
     */
    public static boolean isForeground = false;
    /**
     * Created on the first showConnectPopup and reused afterwards; its two status texts are
     * rewritten on every show.
     */
    private PopupWindow connectPopup;
    private Context context;
    /**
     * Holds the last stored car data and coding value; it must be assigned before any queued
     * status message is handled, because setConnectedStatus reads it.
     */
    private PreferenceStore navStateManager;
    private ImageView connectIcon;
    /**
     * Stays null until onServiceConnected delivers the binder.
     */
    private DownloadService downloadService = null;
    private AutoInformation lastMileInfo;
    private CarInformation carInfo;
    private ConfirmDialog exitDialog;
    /**
     * Time of the last back press that showed the exit toast; 0 means no pending press, so the
     * first press always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * 首页使用控件
     */
    private ImageView logoImage;// logo
    private ImageView carCenterImage;// 中心车辆图片
    private TextView btStatusText;// 蓝牙状态文本
    private TextView wlanStatusText;// Wlan状态文本
    private TextView aboutSqdzText;// 关于文本
    private ImageView aboutYqdzImage;// 关于图片
    private Button loginButton;// 登录
    private RelativeLayout tripButton;// 日程预约
    private RelativeLayout poiButton;// 发送到车
    private RelativeLayout lastMileButton;// 最后一公里导航
    private RelativeLayout updateButton;// 在线更新
    private RelativeLayout titleLayout;// 标题

    // 上面功能模块的文字
    private TextView poiText;
    private TextView lastMileText;
    private TextView mapUpdateText;
    private TextView scheduleText;

    /**
     * 更新连接状态显示
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler was built without a looper, so it is bound to the main thread that
            // creates the activity, and states posted from other threads are drawn there. Only
            // what 0 is handled, and its obj must be an Integer or the cast fails.
            switch (msg.what) {
                case 0:
                    setConnectedStatus((int) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs once the binding completes: it keeps the service, points the update managers at
            // this screen and enables downloads. The NDS setup runs here only when
            // requestPermissionsIfNeeded returns true for request 103; otherwise
            // onRequestPermissionsResult runs it after a grant.
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
            downloadService = downloadBinder.getService();
            AppUpdateManager.getInstance(MainActivity.this).onUpdateChecking(false);
            AppUpdateManager.getInstance(MainActivity.this).setMainActivity(MainActivity.this);
            downloadService.setEnabled(true);
            NdsUpdateManager.getInstance().setContext(MainActivity.this);
            MapConnectionManager.getInstance(MainActivity.this).setUploadTime(0L);
            if (CommonUtils2.requestPermissionsIfNeeded(MainActivity.this, PermissionConstants.PHONE_STATE_PERMISSIONS, 103)) {
                NdsUpdateManager.getInstance().onAppCreate(MainActivity.this);
            }
        }
    };
    boolean pendingFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_yqdz);
        ConnectViwiMananger.isNeedSubscribe = true;
        context = this;
        // Order matters: context must be set before findViews, which uses it for the status-bar
        // margin, and findViews must come before setClickListeners, or the listeners would be set
        // on null views.
        registerNetworkReceiver();
        findViews();
        setClickListeners();
        NaviDatabaseHelper.getInstance(context);
        Logger.logDebug(logTag, "CreateDateBase over");
        navStateManager = new PreferenceStore(context);
        checkPermissionsAndInit();
        // The listener is registered before isForeground becomes true, so any callback arriving in
        // between is ignored by isConnect.
        registerConnectListener();
        bindDownloadService();
        TypeCodeManager.getInstance(context);
        isForeground = true;
        // The initial state is read up to three times. 102, 104 and 101 each queue a redraw, and
        // any other value leaves the layout's default icon. The queued message is handled only
        // after onCreate returns, because the handler runs on this same thread, so navStateManager
        // is ready by then.
        if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
            postMessage(0, 102);
        } else if (ConnectManager.getInstantiation().isWlanConnected() == 104) {
            postMessage(0, 104);
        } else if (ConnectManager.getInstantiation().isWlanConnected() == 101) {
            Logger.logDebug("ConnectViwiMananger state:", "connecting ... ");
            postMessage(0, 101);
        }
        checkBatteryWhitelist();
    }

    /**
     * Logs whether the app is exempt from battery optimization and, if it is not, opens the system
     * request; the answer returns to onActivityResult with request code 2.
     */
    public void checkBatteryWhitelist() {
        boolean yes1 = isIgnoringBatteryOptimizations2(this);
        Log.d(className, "权限1：" + yes1);
        if (!yes1) {
            requestIgnoreBatteryOptimizations(this);
        }
    }

    /**
     * 判断应用是否在电池优化白名单中
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations2(Activity activity) {
        // Returns false below API 23, where the exemption check does not exist;
        // requestIgnoreBatteryOptimizations then does nothing on those versions.
        boolean isIgnoring = false;
        String packageName = activity.getPackageName();
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return isIgnoring;
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Rechecks the exemption itself, so it can be called without checkBatteryWhitelist;
            // any failure to start the system screen is only printed and leaves the app unexempt.
            try {
                Intent intent = new Intent();
                String packageName = activity.getPackageName();
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                boolean yes1 = pm.isIgnoringBatteryOptimizations(packageName);
                if (!yes1) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    activity.startActivityForResult(intent, 2);// 系统弹框请求用户同意
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 系统弹框返回，不管同意与否都走这里
        boolean yes1 = isIgnoringBatteryOptimizations2(this);
        Log.d(className, "权限2：" + yes1);
        if (resultCode == Activity.RESULT_OK) {

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // 用户拒绝了
            if (requestCode == 2) {
                boolean yes2 = isIgnoringBatteryOptimizations2(this);
                Log.d(className, "权限3：" + yes2);
            }
        }
    }

    /**
     * Pairs with bindDownloadService in onCreate and is called from onDestroy.
     */
    private void unbindDownloadService() {
        if (downloadConnection != null) {
            unbindService(downloadConnection);
        }
    }

    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed; the setup then continues in
        // downloadConnection.onServiceConnected.
        bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 检查并初始化权限
     */
    private void checkPermissionsAndInit() {
        // Location and the crash handler start here only when requestPermissionsIfNeeded returns
        // true for request 102, and onRequestPermissionsResult takes over otherwise; the log check
        // below runs either way.
        if (CommonUtils2.requestPermissionsIfNeeded(this, PermissionConstants.STARTUP_PERMISSIONS, 102)) {
            initPoiConnect();
            initNavi();
        }
        checkLocationPermission();
    }

    /**
     * 初始化崩溃日志
     */
    private void initNavi() {
        CrashHandler.getInstance().init(this, "FVMEntryNavi");
    }

    /**
     * 开启日志时初始化日志存储
     */
    public void checkLocationPermission() {
        // Sets up log storage only when the log-print preference is on; no location permission is
        // checked here.
        boolean isLogPrint = PreferenceStore2.isLogPrint(this);// 开启日志
        if (isLogPrint) {
            CommonUtils2.initLogStorage(context, this);
        }
    }

    private void initPoiConnect() {
        // Registers this screen as a listener; onLocationChanged removes it after the first fix,
        // so the user-behavior uploads run once per registration.
        MapLocation.getInstance(this).startLocation(this, false);
        MapLocation.getInstance(this).addListener(this);
    }

    /**
     * BaseActivity starts location and the crash log for 102; the home screen also listens for
     * the first fix then. 103 runs the NDS setup that the service binding could not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when allZero holds for the grant results, which matches PERMISSION_GRANTED (0)
        // for each entry; other request codes fall through.
        if (CommonUtils2.allZero(grantResults)) {
            if (requestCode == 102) {
                MapLocation.getInstance(this).addListener(this);
            } else if (requestCode == 103) {
                NdsUpdateManager.getInstance().onAppCreate(this);
            }
        }
    }

    /**
     * 控件初始化
     */
    private void findViews() {
        connectIcon = (ImageView) findViewById(R.id.img_homedesktop_conn);// 连接图标
        carCenterImage = (ImageView) findViewById(R.id.img_homedesktop_center);// 中心车辆图片
        titleLayout = (RelativeLayout) findViewById(R.id.ll_homedesktop_title);// 标题部分
        setStatusBarMargin(titleLayout, context);
        aboutSqdzText = (TextView) findViewById(R.id.btn_homedesktop_about_sqdz);// 关于
        aboutYqdzImage = (ImageView) findViewById(R.id.btn_homedesktop_about_yqdz);// 关于
        logoImage = (ImageView) findViewById(R.id.img_homedesktop_logo);// logo
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.main_logo_yqdz));
        tripButton = (RelativeLayout) findViewById(R.id.btn_homedesktop_trip);// 日程预约
        updateButton = (RelativeLayout) findViewById(R.id.btn_homedesktop_update);// 在线更新
        poiButton = (RelativeLayout) findViewById(R.id.btn_homedesktop_poisendtocar);// 发送到车
        lastMileButton = (RelativeLayout) findViewById(R.id.btn_homedesktop_LMN);// 导航
        loginButton = (Button) findViewById(R.id.btn_homedesktop_login);// 登录

        poiText = (TextView) findViewById(R.id.poi);// 发送到车
        lastMileText = (TextView) findViewById(R.id.lastmile);// 最后一公里导航
        mapUpdateText = (TextView) findViewById(R.id.mapupdate);// 在线更新
        scheduleText = (TextView) findViewById(R.id.sche);// 日程预约
    }

    /**
     * 添加点击事件
     */
    private void setClickListeners() {

        // Every target sends its tap to onClick, which switches on the view id.
        connectIcon.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        poiButton.setOnClickListener(this);
        lastMileButton.setOnClickListener(this);
        tripButton.setOnClickListener(this);
        // 关于
        aboutSqdzText.setOnClickListener(this);
        aboutYqdzImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. With the unconnected dialog open, it only closes that dialog.
        // Otherwise two presses within 2000 ms exit: a press at 10000 ms stores 10000 and shows
        // the toast; a press at 11500 ms sees 1500 ≤ 2000, resets the time to 0, closes the
        // database helper and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (noConnectDialog != null && noConnectDialog.isShowing()) {
                CommonUtils2.dismissDialog(noConnectDialog);
            } else {
                // While exitDialog is showing, the database is closed and the screen finishes
                // before the timing check below.
                if (exitDialog != null && exitDialog.isShowing()) {
                    NaviDatabaseHelper.getInstance(context).closeAll();
                    finish();
                }
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_HOME_DESKTOP_EXIT_MSG));
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    lastBackPressTime = 0;
                    NaviDatabaseHelper.getInstance(context).closeAll();
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取最近一次与车机通信的数据
     */
    private void loadNavStateInfo() {
        // Both values are reloaded from the preference store on each tap, and onClick treats a
        // null value as no data.
        carInfo = navStateManager.getCarLocInfo();
        lastMileInfo = navStateManager.getAutoInfo();
    }

    @Override
    public void onClick(View v) {
        // A fresh Intent is built for each tap, and each case sets its own target class.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_homedesktop_LMN:// 最后一公里
                // Last-mile navigation opens in three cases. In state 104, both car and auto info
                // are needed and showType 2 goes into the intent. Otherwise, LMNManager type 1
                // needs only the auto info. Any other type needs both and sets showType 2 on
                // LMNManager instead. Missing data shows the same toast in every case.
                loadNavStateInfo();
                if (ConnectManager.getInstantiation().isWlanConnected() == 104) {
                    if (carInfo != null && lastMileInfo != null) {
                        intent.setClass(context, LastMileActivity.class);
                        intent.putExtra("showType", 2);
                        startActivity(intent);
                    } else {
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_HOME_TOAST3_Text));
                    }
                } else {
                    if (LMNManager.getInstance().getType() == 1) {
                        if (lastMileInfo != null) {
                            intent.setClass(context, LastMileActivity.class);
                            startActivity(intent);
                        } else {
                            CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_HOME_TOAST3_Text));
                        }
                    } else if (carInfo != null && lastMileInfo != null) {
                        intent.setClass(context, LastMileActivity.class);
                        LMNManager.getInstance().setShowType(2);
                        startActivity(intent);
                    } else {
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_HOME_TOAST3_Text));
                    }
                }
                break;

            case R.id.btn_homedesktop_poisendtocar:// 发送到车
                intent.setClass(context, MapDisplayActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_homedesktop_trip:// 行程
                intent.setClass(context, CalendarActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_homedesktop_login:// 登录
                intent.setClass(context, LoginActivity.class);
                // Request code 0; onActivityResult only logs for it.
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_homedesktop_update:// 更新
                // With the permission, the map-update screen opens only if startMapUpdate returns
                // true. Without it, a toast is shown; a later grant for 103 runs the NDS setup in
                // onRequestPermissionsResult but does not open this screen.
                if (CommonUtils2.requestPermissionsIfNeeded(this, PermissionConstants.PHONE_STATE_PERMISSIONS, 103)) {
                    if (MapTokenBranch.getInstance().startMapUpdate(this)) {
                        startActivity(new Intent(this, MapUpLoadActivity.class));
                    }
                } else {
                    CommonUtils2.showShortToast(this, getResources().getString(R.string.no_read_phone_state_permmission));
                }
                break;
            case R.id.img_homedesktop_conn:// 连接图标
                onConnectIconClick(v);
                break;
            // The about text and the about image both open the same screen.
            case R.id.btn_homedesktop_about_sqdz:// 关于
                intent.setClass(context, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_homedesktop_about_yqdz:// 关于
                intent.setClass(context, AboutActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug("ConnectViwiMananger", "MainAcitivity ondestroy");

        // Teardown mirrors onCreate: clearing isForeground makes late callbacks no-ops, location
        // stops, the listener is removed, and quitConnection drops the link and unregisters the
        // network receiver.
        isForeground = false;
        MyApp.setCurrentContext(null);
        MapLocation.getInstance(this).stopLocation();
        ConnectManager.getInstantiation().removeConnectListener(this);
        quitConnection();
        unbindDownloadService();
        // A showing popup is dismissed; a hidden one is only released.
        if (connectPopup != null) {
            boolean isShown = connectPopup.isShowing();
            if (isShown) {
                connectPopup.dismiss();
            } else {
                connectPopup = null;
            }
        }
    }

    /**
     * Resets dialogPassWord to 0 and stops the UDP timer and receiver before asking the manager to
     * disconnect, then clears isNeedSubscribe, which onCreate set. It also unregisters the
     * receiver from onCreate, so it may run only once per creation: unregisterReceiver throws for
     * a receiver that is not registered.
     */
    public void quitConnection() {
        Logger.logDebug("ConnectViwiMananger", "main_quit" + ConnectViwiMananger.ConnectSate);
        ConnectUtil.dialogPassWord = 0;
        ConnectUtil.getInstance().stopTimer();
        ConnectUtil.getInstance().stopUdpReceive();
        ConnectViwiMananger.getInstantiation().mainDisconnect(this);

        ConnectViwiMananger.isNeedSubscribe = false;
        unregisterNetworkReceiver();
    }

    /**
     * 显示已连接时的界面
     *
     * @param wlanState 连接状态
     */
    private void setConnectedStatus(int wlanState) {
        // The car picture follows the stored coding value whenever the state is 102 or a coding
        // value exists, so a known car stays shown while disconnected; otherwise the no-car image
        // is used. The icon has three looks: 102 connected, 101 connecting, and any other value,
        // 104 included, unconnected.
        Logger.logError(logTag, "setConnectedStatus " + wlanState + " " + navStateManager.getCodingValue() + "--" + this);
        if (wlanState == 102 || !CommonUtils2.isNullOrEmpty(navStateManager.getCodingValue())) {
            carCenterImage.setBackground(
                    getResources().getDrawable(CarImageResolver.resolveCarImage(navStateManager.getCodingValue())));
        } else {
            carCenterImage.setBackground(getResources().getDrawable(R.drawable.home_centercar_no));
        }
        if (wlanState == 102) {
            connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_connect));
        } else if (wlanState == 101) {
            connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_connect_ing));
        } else {
            connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_unconnect));
        }
    }

    /**
     * 注册连接监听
     */
    private void registerConnectListener() {
        // Pairs with removeConnectListener in onDestroy.
        ConnectManager.getInstantiation().addConnectListener(this);
    }

    @Override
    public void isConnect(boolean isConnect, int isWlanConnect) {
        // Dialog work is wrapped in runOnUiThread and icon changes go through the handler, so this
        // callback may arrive on any thread. State 102 also closes the unconnected dialog and the
        // popup, 104 closes only the popup, and 101 only redraws.
        Logger.logError(logTag, "startReceiveConnect isConnect " + isConnect + " || isWlanConnect " + isWlanConnect);
        if (isForeground) {
            // Each callback in the foreground asks the map connection manager to refresh, whatever
            // the state.
            MapConnectionManager.getInstance(MainActivity.this).postConnectRefresh();
            if (isWlanConnect == 102) {
                postMessage(0, 102);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils2.dismissDialog(noConnectDialog);
                        if (connectPopup != null && connectPopup.isShowing()) {
                            connectPopup.dismiss();
                        }
                    }
                });

            } else if (isWlanConnect == 104) {
                postMessage(0, 104);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectPopup != null && connectPopup.isShowing()) {
                            connectPopup.dismiss();
                        }
                    }
                });

            } else if (isWlanConnect == 101) {
                postMessage(0, 101);
            }
        }
    }

    // ====================================WLAN获取===================================

    private String currentSsid;

    /**
     * 如果已连接则显示车机的蓝牙名，否则显示为未连接车机
     */
    private void showConnectPopup(View view, String wifiName) {
        // Works as a toggle: a popup that is showing is dismissed and the method returns. On first
        // use, the popup and its two text views are created at fixed dimension sizes; later calls
        // reuse them.
        if (connectPopup != null) {
            if (connectPopup.isShowing()) {
                connectPopup.dismiss();
                return;
            }
        } else {
            View popview = LayoutInflater.from(context).inflate(R.layout.connect_popwindow, null);
            wlanStatusText = (TextView) popview.findViewById(R.id.tv_wlanstatus);// Wlan状态
            btStatusText = (TextView) popview.findViewById(R.id.tv_btstatus);// 蓝牙状态
            connectPopup = new PopupWindow(popview, (int) getResources().getDimension(R.dimen.px470), (int) getResources().getDimension(R.dimen.px195));
            // 测量popWindow的高/宽
            popview.measure(0, 0);
        }
        int[] location = new int[2];
        connectPopup.setBackgroundDrawable(new BitmapDrawable());
        // An empty wifiName falls back to the personal-hotspot label, and the car line shows the
        // head unit's Bluetooth name only in state 102.
        if (CommonUtils2.isNullOrEmpty(wifiName)) {
            wlanStatusText.setText(
                    CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_WiFiName) + CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_PersonalHotspot));

        } else {
            wlanStatusText.setText(CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_WiFiName) + wifiName);
        }
        if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
            currentSsid = String.format(getResources().getString(R.string.LANG_Connection_States_Connection_CarConnection),
                    ConnectUtil.getInstance().getHUBluetoothName());// 车机已连接
            btStatusText.setText(currentSsid);// 蓝牙
        } else {
            btStatusText.setText(CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_CarUnconnection));// 车机已经断开
        }
        view.getLocationOnScreen(location);

        // The popup opens just below the anchor and to its left, at x = anchor left − anchor width
        // − 2 − half the about-image width − px30. With the anchor at 900, width 60, image width
        // 80 and px30 of 30 px, x is 900 − 60 − 2 − 40 − 30 = 768.
        connectPopup.showAtLocation(view, Gravity.NO_GRAVITY,
                location[0] - view.getWidth() - 2 - aboutYqdzImage.getWidth() / 2 - (int) getResources().getDimension(R.dimen.px30), location[1] + view.getHeight());
    }

    /**
     * 获取当前连接的WLAN名称，未连接时返回null
     */
    private String getConnectedSsid() {
        // Returns null when there is no WifiManager or the SSID is the "<unknown ssid>" or "0x"
        // placeholder. An empty SSID becomes the personal-hotspot label, and any other name is
        // returned as getSSID gives it.
        String currentSsid = null;
        WifiManager mWifiManager = (WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        if (mWifiManager != null) {
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

            Logger.logDebug(logTag, "getConnectWifiSsid1:" + mWifiInfo.toString());
            Logger.logDebug(logTag, "getConnectWifiSsid2:" + mWifiInfo.getSSID());
            if ("<unknown ssid>".equals(mWifiInfo.getSSID()) || "0x".equals(mWifiInfo.getSSID())) {
                currentSsid = null;
            } else {
                currentSsid = CommonUtils2.isNullOrEmpty(mWifiInfo.getSSID())
                        ? CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_PersonalHotspot) : mWifiInfo.getSSID();
            }
        }
        return currentSsid;
    }

    /**
     * 顶部显示车机连接状态
     */
    private void onConnectIconClick(View view) {
        // An active hotspot takes priority and is shown under the personal-hotspot name.
        // Otherwise, when no Wi-Fi name is found, any open popup closes and the unconnected dialog
        // opens instead.
        if (isHotspotEnabled(context)) {
            showConnectPopup(view, CommonUtils2.getString2(context, R.string.LANG_Connection_States_Connection_PersonalHotspot));
        } else {
            String wifiName = getConnectedSsid();
            if (CommonUtils2.isNullOrEmpty(wifiName)) {
                if (connectPopup != null && connectPopup.isShowing()) {
                    connectPopup.dismiss();
                }
                showUnconnectedDialog();
            } else {
                showConnectPopup(view, wifiName);
            }
        }
    }

    /**
     * 通过WifiManager判断手机热点是否开启
     */
    private boolean isHotspotEnabled(Context context) {
        // The AP state and the enabled constant are read and compared. Any reflection failure is
        // logged and reported as false, the same as hotspot off, and a null manager also gives
        // false.
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                // 通过反射调用隐藏的getWifiApState
                Method method = wm.getClass().getDeclaredMethod("getWifiApState");
                int state = (Integer) method.invoke(wm);
                Field field = wm.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
                int value = (Integer) field.get(wm);

                if (state == value) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.logError(logTag, "NoSuchMethodException :" + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.logError(logTag, "IllegalAccessException :" + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.logError(logTag, "InvocationTargetException :" + e.getMessage());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Logger.logError(logTag, "NoSuchFieldException :" + e.getMessage());
        }

        return false;
    }

    /**
     * Only one is kept. showUnconnectedDialog closes the old one before building a new one, and it
     * is also closed by back, by state 102 and by any UDP result.
     */
    private ConfirmDialog noConnectDialog;

    /**
     * 未连接车机的消息框
     */
    private void showUnconnectedDialog() {
        CommonUtils2.dismissDialog(noConnectDialog);
        // Confirm opens the user manual; cancel does nothing here.
        ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent();
                intent.setClass(context, User_ManualActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
            }

        };
        noConnectDialog = new ConfirmDialog(context, R.style.CommonDialog,
                CommonUtils2.getString2(context, R.string.LANG_UNCONNECTED_MSG_Text),
                CommonUtils2.getString2(context, R.string.LANG_UNCONNECTED_MSG_Cancel),
                CommonUtils2.getString2(context, R.string.LANG_UNCONNECTED_MSG_Help), confirmListener);
        noConnectDialog.show();
    }

    public void postMessage(int code, Object arg) {
        // Message.obtain reuses a pooled Message. Code 0 carrying an Integer state is the only
        // message the handler acts on.
        Message msg = Message.obtain();
        msg.what = code;
        msg.obj = arg;
        handler.sendMessage(msg);
    }

    public void registerNetworkReceiver() {
        // Listens for connectivity changes and for hotspot state changes. Pairs with
        // unregisterNetworkReceiver, which quitConnection calls.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(connectivityReceiver, filter);
    }

    public void unregisterNetworkReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Tag for the receiver and battery logs; the receiver reads it only when a broadcast arrives,
     * after the activity is constructed.
     */
    private String className = "MainActivity";
    /**
     * Keeps two static flags in ConnectUtil: WifiConnectState (1 Wi-Fi connected, 2 Wi-Fi
     * disconnected, 0 other) and HotPotConnectState (1 on, 2 off, 0 other). Each broadcast updates
     * one flag and then decides from both, so the result of one event depends on the other flag's
     * last value.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug(className, "ConnectViwiMananger intent.getAction():wifi" + intent.getAction());
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // 获取当前网络的类型
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A null NetworkInfo leaves WifiConnectState as it was, and the decision below
                // still runs on that old value.
                if (info != null) {
                    Logger.logDebug(className, "info.getTypeName()" + info.getTypeName());
                    Logger.logDebug(className, "getSubtypeName()" + info.getSubtypeName());
                    Logger.logDebug(className, "getState()" + info.getState());
                    Logger.logDebug(className, "getDetailedState()" + info.getDetailedState().name());
                    Logger.logDebug(className, "getDetailedState()" + info.getExtraInfo());
                    Logger.logDebug(className, "getType()" + info.getType());
                    // Only a Wi-Fi network sets the flag to 1 or 2; any other network or state,
                    // such as a mobile network, resets it to 0, and the decision below then skips.
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.getTypeName().equals("WIFI")) {
                        Logger.logDebug(className, "getType() : connect wifi");// 链接wifi
                        ConnectUtil.WifiConnectState = 1;
                    } else if (NetworkInfo.State.DISCONNECTED == info.getState() && info.getTypeName().equals("WIFI")) {
                        Logger.logDebug(className, "getType() : close wifi");// 断开wifi
                        ConnectUtil.WifiConnectState = 2;
                    } else {
                        ConnectUtil.WifiConnectState = 0;
                    }
                }

                Logger.logDebug(className, "11wifi:" + ConnectUtil.WifiConnectState + "hotpot:" + ConnectUtil.HotPotConnectState);
                // Wi-Fi up with the hotspot on drops the link. Wi-Fi up alone, or Wi-Fi down with
                // the hotspot on, goes to onWifiConnected. Both down closes UDP, and state 0 does
                // nothing.
                if (ConnectUtil.WifiConnectState == 1) {
                    if (ConnectUtil.HotPotConnectState == 1) {
                        disconnectForHotspot();
                    } else {
                        onWifiConnected();
                    }
                } else if (ConnectUtil.WifiConnectState == 2) {
                    if (ConnectUtil.HotPotConnectState == 1) {
                        onWifiConnected();
                    } else {
                        Logger.logDebug(className, "close udp ....1");
                        closeUdp();

                    }
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra reads as 0, which falls to the last branch and sets the hotspot
                // flag to 0.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Logger.logDebug(className, "hotpot state：" + state);
                // 13：热点已开启，11：热点已关闭
                if (13 == state) {
                    Log.e(className, "open hotpot");
                    ConnectUtil.HotPotConnectState = 1;
                } else if (state == 11) {
                    ConnectUtil.HotPotConnectState = 2;
                    Logger.logDebug(className, "close hotpot");

                } else {
                    ConnectUtil.HotPotConnectState = 0;
                }

                Logger.logDebug(className, "22wifi:" + ConnectUtil.WifiConnectState + "hotpot:" + ConnectUtil.HotPotConnectState);
                // This mirrors the Wi-Fi decision. For example, Wi-Fi state 2 followed by hotspot
                // state 13 leaves the flags at 2 and 1, which calls onWifiConnected; hotspot 11
                // with Wi-Fi 2 closes UDP instead.
                if (ConnectUtil.HotPotConnectState == 1) {
                    if (ConnectUtil.WifiConnectState == 1) {
                        disconnectForHotspot();
                    } else {
                        onWifiConnected();
                    }
                } else if (ConnectUtil.HotPotConnectState == 2) {
                    if (ConnectUtil.WifiConnectState == 1) {
                        onWifiConnected();
                    } else {
                        Logger.logDebug(className, "close udp ....2");
                        closeUdp();
                    }
                }

            }

        }
    };

    /**
     * In manager state 104, the UDP channel is set up right away. In 101, the connect manager is
     * set to 101 again and reconnection is allowed. In any other state, only reconnection is
     * allowed.
     */
    public void onWifiConnected() {
        if (ConnectViwiMananger.ConnectSate == 104) {
            Logger.logDebug(className, "udp can send 2" + ConnectViwiMananger.ConnectSate);
            ConnectUtil.getInstance().initUDPALL(this);// 初始化UDP
        } else {
            if (ConnectViwiMananger.ConnectSate == 101) {
                ConnectManager.getInstantiation().setWlanConnected(101);
            }
            Logger.logDebug(className, "receive one udp 2");// 允许本地连接
            ConnectUtil.isPermitReconnect = true;
        }
    }

    public void closeUdp() {
        // A registration in progress on the password screen is cancelled first. The timer and UDP
        // receiver stop only while isCanSendUdp is false, so they keep running while it is true.
        if (PassWordActivity.isPassWordActivity) {
            ConnectViwiMananger.getInstantiation().registrationProcessStartedCancel();// 先取消注册
        }
        if (!ConnectUtil.isCanSendUdp) {// 如果不能发送udp才关闭定时器
            ConnectUtil.getInstance().stopTimer();
            ConnectUtil.getInstance().stopUdpReceive();
        }
    }

    // 热点连接时，禁止本地连接
    public void disconnectForHotspot() {

        // When the state is 102, reconnection is disabled and dialogPassWord is set to 14 before
        // disconnecting, unlike the 0 set by quitConnection. In any other state, UDP is closed and
        // a hotspot toast is shown.
        if (ConnectViwiMananger.ConnectSate == 102) {
            ConnectUtil.isPermitReconnect = false;
            ConnectUtil.dialogPassWord = 14;
            ConnectViwiMananger.getInstantiation().mainDisconnect(this);
        } else {
            Logger.logDebug(className, "close udp ....3");
            closeUdp();
            CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text_WlanHotPot));
        }
    }

    /**
     * 接收UDP的返回数据 msgId 消息标识； data 返回的数据
     */
    @Override
    public void getResult(int msgId, Object data) {
        // Any non-null reply, whatever its msgId, calls setCommonWlan(true) and closes the
        // unconnected dialog; null data is ignored.
        if (data != null) {
            ConnectManager.getInstantiation().setCommonWlan(true);
            CommonUtils2.dismissDialog(noConnectDialog);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (this != null) {
            // The first fix triggers the three user-behavior uploads and then unregisters this
            // listener. Later fixes do nothing here until addListener runs again, as it does on a
            // grant for request 102.
            Logger.logDebug(logTag, "user behave " + this.toString());// 用户行为
            UserBehaviorManager.getInstance(this).upLoadMap();
            UserBehaviorManager.getInstance(this).upLoadPoi();
            UserBehaviorManager.getInstance(this).upLoadWalk();
            MapLocation.getInstance(context).removeListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug(className, "change language");
        // Handles a language change in place: the orientation is pinned to portrait, the four
        // labels are reloaded from resources, and an open popup is closed so its texts are rebuilt
        // in the new language on the next show.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        poiText.setText(CommonUtils2.getString2(this, R.string.LANG_HOME_DESKTOP_POISendtoCar));
        scheduleText.setText(CommonUtils2.getString2(this, R.string.LANG_HOME_DESKTOP_ScheduledDestination));
        lastMileText.setText(CommonUtils2.getString2(this, R.string.LANG_HOME_DESKTOP_LastMileNavigation));
        mapUpdateText.setText(CommonUtils2.getString2(this, R.string.LANG_HOME_DESKTOP_MapUpdate));
        if (connectPopup != null && connectPopup.isShowing()) {
            connectPopup.dismiss();
        }
    }

}
