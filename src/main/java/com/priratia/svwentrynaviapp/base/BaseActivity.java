/*
 * Base activity for the app's screens. On creation it makes the status bar transparent and lets
 * content draw beneath it. It owns one share popup that subclasses open through showDialog. The
 * popup, its anchor view and its share data are kept in fields so that onConfigurationChanged can
 * rebuild or re-place a showing popup after rotation, and onStop dismisses it. Every resource
 * lookup goes through getResources, which reapplies a default Configuration. Permission results
 * for two request codes start location, and one of them also sets up the crash handler.
 */
package com.priratia.svwentrynaviapp.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.priratia.svwentrynaviapp.log.CrashHandler;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.share.model.ShareInfo;
import com.priratia.svwentrynaviapp.share.ui.SharePopWindow;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class BaseActivity extends FragmentActivity {
    public final boolean debugEnabled = false;
    /**
     * The single share popup. createOrUpdateDialog creates it lazily, and it is replaced whenever
     * that method returns a new instance.
     */
    private SharePopWindow dialog = null;
    /**
     * Remembered so that a rotation can re-show the popup at the same anchor with the same data.
     */
    private View anchorView = null;
    private ShareInfo data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //顶部状态栏透明化
        setTransparentStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onStop() {
        super.onStop();
        // After this dismiss the popup no longer reports isShowing, so a later configuration
        // change will not rebuild it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 监听屏幕转换状态
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a popup that is currently showing is rebuilt; a dismissed one keeps its instance
        // and is reused on the next showDialog.
        if (dialog != null && dialog.isShowing()) {
            dialog = createOrUpdateDialog(this, dialog, this.anchorView);
        }
    }

    public void showDialog(View anchorView, ShareInfo data) {
        this.data = data;
        // Null data shows a toast and leaves the previous anchor and popup untouched, though the
        // data field has already been set to null.
        if (this.data != null) {
            this.anchorView = anchorView;
            dialog = createOrUpdateDialog(this, dialog, this.anchorView);
        } else {
            CommonUtils2.showShortToast(this, "亲，你还没有数据呢哦");
        }
    }

    /**
     * Returns the popup to keep, which may be a new instance, so callers must store the result.
     * Example: a showing popup whose fullScreen flag no longer matches isPortrait after a rotation
     * is dismissed, switched with showGrid and shown again at the anchor; a showing popup whose
     * flag still matches is left as it is.
     */
    private SharePopWindow createOrUpdateDialog(Activity activity, SharePopWindow dialog, View anchorView) {
        if (dialog == null) {
            dialog = new SharePopWindow(activity, this.data);
        } else {
            dialog.setShareData(this.data);
        }
        // When isWeChatAvailable reports true, the existing instance is dismissed and a fresh one
        // is built from the current data, so the steps below work on that new instance.
        if (dialog != null && dialog.isWeChatAvailable()) {
            dialog.dismiss();
            dialog = new SharePopWindow(activity, this.data);
        }
        Logger.logError("BaseActivityTag", "判断是否展示---》 " + dialog.isShowing());
        if (!dialog.isShowing()) {
            // showGrid is called before display whenever the fullScreen flag disagrees with the
            // current orientation reported by isPortrait.
            if (dialog.fullScreen != dialog.isPortrait(activity)) {
                dialog.showGrid();
            }
            dialog.showAtLocation2(anchorView); // 显示在屏幕的某一位置中
            Logger.logError("BaseActivityTag", "判断是否展示---》直接显示界面 ");
        } else {
            if (dialog.fullScreen != dialog.isPortrait(activity)) {
                dismissDialog(dialog);
                Logger.logError("BaseActivityTag", "判断是否是这个环境new出~ " + true);
                dialog.showGrid();
                dialog.showAtLocation2(anchorView); // 显示在屏幕的某一位置中  
            }
        }

        return dialog;
    }

    private void dismissDialog(SharePopWindow dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Pushes the given RelativeLayout down by the status bar height, which is needed because
     * setTransparentStatusBar lets content draw under the status bar; the view's layout params
     * must be RelativeLayout.LayoutParams or the cast fails.
     */
    public void setStatusBarMargin(RelativeLayout layoutId, Context context) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutId.getLayoutParams();
        params.setMargins(0, CommonUtils2.getStatusBarHeight(context), 0, 0);
        layoutId.setLayoutParams(params);
    }

    /**
     * 透明化顶部状态条,要求5.0以上支持
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransparentStatusBar(Activity mActivity) {
        // Below API 21 nothing is changed, since setStatusBarColor and the system-bar-background
        // flag exist only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            // 清除半透明状态栏标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 布局延伸到状态栏下方
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Resources getResources() {
        // A default Configuration, for example a font scale of 1, is applied on every call, so
        // text sizes do not follow the user's system font setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logError("BaseActivityTag", "onRequestPermissionsResult " + requestCode);
        // Granted results equal zero, the value of PERMISSION_GRANTED, so the switch runs only
        // when allZero accepts the whole array; any other result is only logged.
        if ( CommonUtils2.allZero(grantResults) ) {
            Logger.logError("BaseActivityTag", "onRequestPermissionsResult1 允许开启权限 " + requestCode);
            // Codes 100 and 102 both start location with false as the second argument; 102 also
            // initializes the crash handler, and any other code does nothing.
            switch ( requestCode ) {
                case 100:
                    MapLocation.getInstance(this).startLocation(this, false);
                    break;
                case 102:
                    MapLocation.getInstance(this).startLocation(this, false);
                    CrashHandler.getInstance().init(this, "FVMEntryNavi");
                    break;
                default:
                    break;
            }
        } else {
            Logger.logError("BaseActivityTag", "onRequestPermissionsResult2 拒绝开启权限 " + requestCode);
        }
    }

}
