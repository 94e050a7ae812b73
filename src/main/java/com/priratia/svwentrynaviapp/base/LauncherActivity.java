/*
 * Splash screen that checks the app's signing certificate, starts background services, and resets
 * saved settings and connection flags. After two seconds it opens either the terms guide or the
 * main screen. If the certificate digest does not match, it shows a toast and finishes without
 * navigating. The guide appears when the stored authority flag is false, and saveLocaleIfChanged
 * clears that flag whenever the version name changes; it must therefore run before the delayed
 * navigation reads the flag. When the window gains focus, the screen measures the sizes of the
 * window, the visible frame and the content area.
 */
package com.priratia.svwentrynaviapp.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.calendar.CalendarService;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ServiceDT;
import com.priratia.svwentrynaviapp.database.DbHelper;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页面：校验签名，初始化设置后跳转
 */
public class LauncherActivity extends BaseActivity {
    private Context context;
    private String logTag = "LauncherActivityTag";
    private ImageView launcherImage;
    /**
     * Starts true and is set to false only by verifySignature on a digest mismatch.
     */
    private boolean signatureOk = true;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_layout);
        context = LauncherActivity.this;
        launcherImage = (ImageView) findViewById(R.id.launcher);
        launcherImage.setBackground(this.getResources().getDrawable(R.drawable.welcome_pic_yqdz));

        //数据签名校验
        verifySignature();

        MapConnectionManager.getInstance(this);

                /*创建数据库*/
        initDatabase();
        //开启更新下载服务
        startDownloadService();
        //日历
        startCalendarServices();

        //根据之前的保存，初始化设置
        initSettings();

        //保存当前版本号，如果发生改变就重置用户授权
        saveLocaleIfChanged();
        //签名校验通过，再打开主页面，否则该应用不会正常使用
        if ( signatureOk ) {
            // 应用开启启动页
            Timer timer = new Timer();
            // A one-off Timer delays navigation by 2000 ms. Its task runs on the Timer's own
            // thread, hence runOnUiThread before starting activities.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //首次安装，进入授权页面
                            if ( !PreferenceStore2.isAuthority(LauncherActivity.this) ) {
                                Intent intent = new Intent();
                                intent.setClass(context, FunctionActivity.class);
                                startActivity(intent);
                            } else {
                                startActivity(new Intent((LauncherActivity.this), MainActivity.class));
                            }
                            // Finishing removes the splash from the back stack whichever screen
                            // was opened.
                            LauncherActivity.this.finish();
                        }
                    });
                }
            }, 2000);
        } else {
            Logger.logDebug(logTag, "签名不一致！！！不跳转主页");
        }
    }

    /**
     * 初始化设置
     */
    public void initSettings() {
        // These preference flags are set to true on every launch, whatever was stored before.
        PreferenceStore2.setCarCode(this, true);
        PreferenceStore2.setHureject(this, true);
        PreferenceStore2.setHureject3(this, true);
        PreferenceStore2.setSubscribeError(this, true);
        PreferenceStore2.setWifiState(this, true);
        // The static ConnectUtil flags are reset on each launch: reconnect and password-press are
        // turned off, UDP sending is turned on, and both the Wi-Fi and hotspot states are set to
        // 0.
        ConnectUtil.isPermitReconnect = false;//不允许重新连接
        ConnectUtil.isPassWordPress = false;
        ConnectUtil.isCanSendUdp = true;//允许发送UDP包
        ConnectUtil.WifiConnectState = 0;
        ConnectUtil.HotPotConnectState = 0;
        //开启Viwi框架
        ConnectViwiMananger.getInstantiation();

    }

    /**
     * 保存当前版本号，如果发生改变就重置用户授权
     */
    public void saveLocaleIfChanged() {
        String currentVersion = CommonUtils2.getVersionName(this);
        String appVersion = PreferenceStore2.getVersion(this);
        // Example: a stored version name A and a current version name B differ, so authority is
        // cleared and B is stored; the guide then shows again after the splash.
        if ( !currentVersion.equals(appVersion) ) {
            //重置用户协议授权标志位
            PreferenceStore2.setAuthority(this, false);
            //保存新的版本号
            PreferenceStore2.setVersion(this, currentVersion);
        }
    }

    /*
     *数据签名校验
     */
    private void verifySignature() {
        try {
            String expectedSign = "b7:81:81:18:4f:19:95:ea:86:78:5b:19:fb:2a:7d:98";
            // GET_SIGNATURES returns the signing certificates; only the first one is hashed and
            // compared.
            PackageInfo pi = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            String md5 = digestToHex(signatures[0].toByteArray(), "MD5");
            // On a mismatch the activity finishes here, but onCreate keeps running afterwards; the
            // false value of signatureOk is what stops the delayed navigation.
            if ( !expectedSign.equals(md5) ) {
                Logger.logError(logTag, "签名不一致 ！！！");
                signatureOk = false;
                CommonUtils2.showShortToast(context, "应用校验失败！");
                LauncherActivity.this.finish();//关闭应用
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a digest as lowercase, colon-separated, two-digit hex. Example: bytes 0x0A and 0xFF
     * give "0a:ff", and a 16-byte MD5 gives 47 characters. An unknown algorithm name throws
     * NoSuchAlgorithmException, which the catch in verifySignature absorbs.
     */
    private String digestToHex(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(data);
        byte[] digestBytes = digest.digest();
        String hexResult = "";
        for ( int i = 0; i < digestBytes.length; i++ ) {
            if ( i != 0 ) {
                hexResult += ":";
            }
            // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString yields
            // ff rather than a sign-extended ffffffff.
            String hexDigit = Integer.toHexString(digestBytes[i] & 0xFF);
            if ( hexDigit.length() == 1 ) {
                hexResult += "0";
            }
            hexResult += hexDigit;
        }
        return hexResult;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 获取屏幕各区域尺寸
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The sizes are measured when the window gains focus, after the views have been laid out.
        if ( hasFocus ) {
            System.out.println("second");
            StringBuilder stringBuilder = new StringBuilder();
            // Area one is the display size from getSize. Area two is the decor view's visible
            // display frame, which leaves out the system bars shown on screen. Area three is the
            // drawing rectangle of the content view.
            AreaSize areaSize1 = getWindowSize(this);
            AreaSize areaSize2 = getVisibleFrameSize(this);
            AreaSize areaSize3 = getContentSize(this);
            stringBuilder.append("Area one : \n\t" + "Width: "
                                         + areaSize1.width + ";\tHeight: "
                                         + areaSize1.height);
            stringBuilder.append("\nArea two: \n\t" + "Width: "
                                         + areaSize2.width + ";\tHeight: "
                                         + areaSize2.height);
            stringBuilder.append("\nArea three: \n\t" + "Width: "
                                         + areaSize3.width + ";\tHeight: "
                                         + areaSize3.height);
        }
    }

    private class AreaSize {    // 屏幕大小信息类
        public int width;
        public int height;
    }

    // 创建数据库
    private void initDatabase() {
        DbHelper.getInstance(context);
        Logger.logDebug("LauncherActivity", "CreateDateBase over");
    }

    @SuppressLint("NewApi")
    private AreaSize getWindowSize(Activity activity) {
        AreaSize areaSize = new AreaSize();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        areaSize.width = point.x;
        areaSize.height = point.y;
        return areaSize;
    }

    @SuppressLint("NewApi")
    private AreaSize getVisibleFrameSize(Activity activity) {
        AreaSize areaSize = new AreaSize();
        Rect rect = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        System.out.println("top:" + rect.top + " ; " + "left: " + rect.left);
        areaSize.width = rect.width();
        areaSize.height = rect.height();
        return areaSize;
    }

    @SuppressLint("NewApi")
    private AreaSize getContentSize(Activity activity) {
        AreaSize areaSize = new AreaSize();
        Rect rect = new Rect();
        activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT)
                .getDrawingRect(rect);
        areaSize.width = rect.width();
        areaSize.height = rect.height();
        return areaSize;
    }

    /*
     * 开启更新下载服务
     */
    private void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
    }

    /**
     * Both services are started rather than bound, so they keep running after this short-lived
     * activity finishes.
     */
    private void startCalendarServices() {
        Intent intent = new Intent(this, CalendarService.class);
        startService(intent);
        startService(new Intent(this, ServiceDT.class));
    }

}
