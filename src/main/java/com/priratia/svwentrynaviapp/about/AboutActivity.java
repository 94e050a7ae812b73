/*
 * Shows the app's about screen: product name with installed version, the map content approval
 * number read from a MapView created only to query its map, and the stored auto-download choice.
 * onCreate must set context before initViews, and initViews loads the package version before
 * updateInfoText reads it. The activity registers itself as a listener on the AppUpdateManager
 * instance, so a user-started update check shows a loading dialog, and the result closes it and
 * refreshes the new-version badge; onDestroy unregisters it. The rows open the manual, the legal
 * pages, feedback and the download-setting dialog, and a long press on the title opens a code
 * entry dialog that leads to ETMActivity.
 */
package com.priratia.svwentrynaviapp.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.etm.ETMActivity;
import com.priratia.svwentrynaviapp.about.update.AppUpdateManager;
import com.priratia.svwentrynaviapp.about.update.AppVersionDao;
import com.priratia.svwentrynaviapp.about.update.AppVersionInfo;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.widget.LoadingMessageDialog;
import com.priratia.svwentrynaviapp.widget.LongTouchBtn;
import com.priratia.svwentrynaviapp.widget.dialog.InputDialog;
import com.priratia.svwentrynaviapp.widget.dialog.ListDialog;

public class AboutActivity extends BaseActivity implements View.OnClickListener, AppUpdateManager.AppUpdateListener {
    private Context context;
    private MapView mapView;
    private AMap aMap;
    private String approvalNumber;

    private TextView productInfoText;
    private TextView approvalNumberText;
    private TextView downloadSetText;
    private TextView titleText;
    private LongTouchBtn headlineButton;
    private ImageView logoImage;
    private ImageView newVersionIcon;
    private InputDialog etmDialog;

    private String versionName;
    /**
     * Stays 0 if the package lookup fails, so then any stored version above zero shows the
     * new-version badge.
     */
    private int versionCode;
    private ListDialog downloadSetDialog;

    /**
     * Created in initDownloadSetting after initViews; the download listener only touches it once
     * its dialog has been shown, which happens later.
     */
    private PreferenceStore settings;

    private String TAG = "AboutActivityTag";

    /**
     * Created on the first user-started check and reused; later calls only replace its message.
     */
    private LoadingMessageDialog updateDialog = null;

    /**
     * Position 0 stores true and shows the WLAN label, position 1 stores false and shows the Never
     * label; any other position changes nothing but still refreshes and closes the dialog.
     */
    private ListDialog.ChoiceListener downloadSetListener = new ListDialog.ChoiceListener() {
        @Override
        public void onItemSelected(int position) {
            switch (position) {
                case 0:
                    downloadSetText.setText(CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_WLAN));
                    settings.setDownloadSet(true);
                    break;
                case 1:
                    downloadSetText.setText(CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_Never));
                    settings.setDownloadSet(false);
                    break;
            }

            // Refreshes the radio buttons after the preference write, so they match the new
            // choice.
            downloadSetDialog.updateRadioState();
            CommonUtils2.dismissDialog(downloadSetDialog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Must be set before initViews, because its string lookups and the long-press null check
        // use this field.
        context = this;

        // The MapView is never added to the layout; it serves only to read the approval number and
        // is destroyed in onDestroy.
        mapView = new MapView(this);
        aMap = mapView.getMap();
        approvalNumber = aMap.getMapContentApprovalNumber();

        // initViews fills versionName through loadVersionInfo, so updateInfoText, which
        // concatenates it, has to run afterwards.
        initViews();
        updateInfoText();
        initDownloadSetting();

        // 注册监听
        AppUpdateManager.getInstance(this).addOnAppUpdateListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the headline button's timer whenever the screen pauses; onDestroy stops it again.
        headlineButton.stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        approvalNumber = "";
        aMap = null;
        mapView.onDestroy();
        // The manager is fetched through getInstance on each use, so this removal is what stops
        // update callbacks from reaching this finished screen.
        AppUpdateManager.getInstance(this).removeOnAppUpdateListener(this);
        headlineButton.stopTimer();

        // Clearing context makes the long-press runnable skip the ETM dialog once the screen is
        // destroyed.
        context = null;
    }

    private void initViews() {
        productInfoText = (TextView) findViewById(R.id.tv_product_information);
        approvalNumberText = (TextView) findViewById(R.id.tv_map_approvalNumber);
        titleText = (TextView) findViewById(R.id.tv_common_title_text);
        // The plain title text is hidden and the long-press button takes its place, showing the
        // headline.
        titleText.setVisibility(View.GONE);

        headlineButton = (LongTouchBtn) findViewById(R.id.btn_common_title_text);
        headlineButton.setText(CommonUtils2.getString2(context, R.string.LANG_ABOUT_Headline));
        headlineButton.setVisibility(View.VISIBLE);

        downloadSetText = (TextView) findViewById(R.id.tv_downloadset);
        logoImage = (ImageView) findViewById(R.id.img_about_logo);
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_yqdz));
        newVersionIcon = (ImageView) findViewById(R.id.img_about_new);


        //设置标题栏margin
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title),context);

        findViewById(R.id.ll_common_title_back).setOnClickListener(this);
        findViewById(R.id.ll_user_helper).setOnClickListener(this);
        findViewById(R.id.ll_check_updates).setOnClickListener(this);
        findViewById(R.id.tv_legal_notice).setOnClickListener(this);
        findViewById(R.id.tv_service_terms).setOnClickListener(this);
        findViewById(R.id.ll_user_feedback).setOnClickListener(this);
        findViewById(R.id.ll_downloadauto).setOnClickListener(this);

        findViewById(R.id.cb_common_title_all).setVisibility(View.GONE);

        // The hold time passed is 10 * 1000; the callback is posted to the UI thread before
        // showing a dialog, and it does nothing once context is null.
        headlineButton.setOnLongPressListener(new LongTouchBtn.OnLongPressListener() {
            @Override
            public void onLongPress() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != context) {
                            showEtmDialog();
                        }
                    }
                });
            }
        }, 10 * 1000);

        // Must run before updateNewVersionIcon, which compares the stored version against
        // versionCode.
        loadVersionInfo();
        updateNewVersionIcon();
    }

    private void updateNewVersionIcon () {
        AppVersionInfo info = AppVersionDao.getInstance(this).queryAppVersion();

        // Example: installed code 12 and stored version 13 show the badge; a stored version of 12,
        // or no stored record, hides it.
        if (info != null && versionCode < info.getVersion()) {
            newVersionIcon.setVisibility(View.VISIBLE);
        } else {
            newVersionIcon.setVisibility(View.GONE);
        }
    }

    private void showUpdateDialog(String content) {
        // The dialog is built once and can be cancelled with back; a second check while it is open
        // only updates the message.
        if (updateDialog == null) {
            updateDialog = new LoadingMessageDialog(this);
            updateDialog.setCancelOnBack(true);
        }

        updateDialog.setMessage(content);

        if (!updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    private void updateInfoText() {
        // The app name comes from the pull-to-refresh library's resources; a name "Navi" with
        // versionName "2.1.0" gives "Navi_v2.1.0".
        String appName = CommonUtils2.getString2(context, com.pulltorefresh.R.string.app_name);
        productInfoText.setText(appName + "_v" + versionName);
        approvalNumberText.setText(approvalNumber);
    }

    private void initDownloadSetting() {
        settings = new PreferenceStore(context);

        // A stored true means download over WLAN; false means never.
        if (settings.isDownloadSetEnabled()) {
            downloadSetText.setText(CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_WLAN));
        } else {
            downloadSetText.setText(CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_Never));
        }
    }

    private void loadVersionInfo() {

        try {
            PackageManager manager = this.getPackageManager();
            // If this lookup throws, versionName stays null and versionCode stays 0.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

            versionName = info.versionName;
            versionCode = info.versionCode;
            Logger.logDebug(TAG, String.valueOf(versionCode) + " " + versionName);
        } catch (PackageManager.NameNotFoundException packageNotFoundException) {
            packageNotFoundException.printStackTrace();
        }
    }

    private void showDownloadSetDialog() {
        // Built once with downloadSetListener and reused; the radio state is refreshed before each
        // show so it reflects the current preference.
        if (downloadSetDialog == null) {
            downloadSetDialog = new ListDialog(context, R.style.CommonDialog, true, downloadSetListener);
        }

        downloadSetDialog.updateRadioState();

        if (!downloadSetDialog.isShowing()) {
            downloadSetDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_check_updates:
                // Passing true marks a user-started check, which makes onUpdateChecking show the
                // loading dialog.
                AppUpdateManager.getInstance(this).onUpdateChecking(true);
                break;
            case R.id.ll_user_helper:
                Intent intent = new Intent();
                intent.setClass(context, User_ManualActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_common_title_back:
                finish();
                break;
            case R.id.ll_downloadauto:
                showDownloadSetDialog();
                break;
            case R.id.tv_legal_notice: {
                final Intent intent2 = new Intent();
                // LegalServiceActivity reads "legser": false shows the legal notice and true shows
                // the terms of service.
                intent2.putExtra("legser", false);
                intent2.setClass(context, LegalServiceActivity.class);
                startActivity(intent2);
            }
            break;
            case R.id.tv_service_terms: {
                Intent intent2 = new Intent();
                intent2.putExtra("legser", true);
                intent2.setClass(context, LegalServiceActivity.class);
                startActivity(intent2);
            }
            break;
            case R.id.ll_user_feedback: {
                Intent intent2 = new Intent();
                intent2.setClass(context, UserFeedbackActivity.class);
                startActivity(intent2);
            }
            break;
        }
    }

    private void showEtmDialog() {
        // 厂商精工测试的界面
        CommonUtils2.dismissDialog(etmDialog);
        etmDialog = new InputDialog(context, R.style.CommonDialog,
                CommonUtils2.getString2(context, R.string.LANG_ETM_DIALOG_CANCLE),
                CommonUtils2.getString2(context, R.string.LANG_ETM_DIALOG_OK),
                new InputDialog.InputListener() {
                    @Override
                    public void onConfirm(String text) {
                        // Empty input shows the "cannot be empty" toast, and a wrong value shows
                        // the error toast; in both cases the dialog stays open. Only an exact,
                        // case-sensitive match closes it and opens ETMActivity.
                        if (!CommonUtils2.isNullOrEmpty(text)) {
                            if ("entryNavi".equals(text)) {
                                // 前装导航隐蔽测试界面
                                CommonUtils2.dismissDialog(etmDialog);
                                Intent intent2 = new Intent();
                                intent2.setClass(context, ETMActivity.class);
                                startActivity(intent2);
                            } else {
                                // 密码错误
                                CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ETM_INPUTERROR2));
                            }
                        } else {
                            // 密码不能为空
                            CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ETM_INPUTERROR1));
                        }
                    }

                    @Override
                    public void onCancel() {
                        CommonUtils2.dismissDialog(etmDialog);
                    }
                });

        etmDialog.show();
    }

    @Override
    public void onUpdateChecking(boolean isActiveCheck) {
        // Background checks pass false and stay silent; only user-started checks show the loading
        // dialog.
        if (isActiveCheck) {
            showUpdateDialog(getResources().getString(R.string.Checking_version_information));
        }
    }

    @Override
    public void onUpdateInfo(AppVersionInfo info, boolean connectSuccess) {
        // The loading dialog closes whatever the outcome.
        dismissUpdateDialog();

        // When the connection fails, no toast appears. A successful connection with null info
        // shows the network-failure toast. A server version at or below the installed code (e.g.
        // 12 vs 12) shows the "no update" toast. A newer version (13 vs 12) shows no toast here
        // and only turns on the badge below.
        if (connectSuccess) {
            if (info == null) {
                CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));
            } else {
                if (AppUpdateManager.getInstance(this).getVersionCode(this) >= info.getVersion()) {
                    CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_NO_UPDATE_TOAST_Text));
                }
            }
        }

        updateNewVersionIcon();
    }
}
