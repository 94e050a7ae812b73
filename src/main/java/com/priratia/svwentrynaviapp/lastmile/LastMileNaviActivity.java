/*
 * Runs on-screen walking navigation between two points passed in the intent, with NaviController
 * drawing into an AMapNaviView. onCreate binds views, shows the widget set for the current
 * orientation, and starts navigation only if both points are present. Otherwise the screen
 * finishes and naviController stays null, which is why the lifecycle methods check it. Controller
 * callbacks write remaining time and distance, step distance, road names and direction icons into
 * both the portrait and the landscape widgets. Close buttons and the back key go through a confirm
 * dialog, and onNaviStart ends the screen with RESULT_FIRST_USER five seconds later.
 */
package com.priratia.svwentrynaviapp.lastmile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.NaviController;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.Timer;
import java.util.TimerTask;

public class LastMileNaviActivity extends BaseActivity implements View.OnClickListener {
    private AMapNaviView naviView;
    private NaviController naviController;
    private NaviLatLng startPoint;
    private NaviLatLng endPoint;
    private Context context;
    private String logTag = "LastMileNaviActivityTag";

    private RelativeLayout portraitTitleLayout;
    private RelativeLayout titleLayout;
    private TextView titleDistance;
    private ImageView titleDirection;
    private TextView titleStreet;
    private TextView titleCustomStreet;

    private RelativeLayout bottomResultLayout;
    private ImageView closeButton;
    private TextView bottomTime;
    private TextView bottomDistance;
    private ImageView noiseButton;
    private ImageView locButton;
    private ConfirmDialog exitDialog;

    /**
     * Whether the map follows the user's location. It is set from onNaviStateChanged, and the
     * location button sets it back to true when it is false.
     */
    private boolean locationFollowing = true;
    private LinearLayout leftLayout;
    private LinearLayout leftTitleLayout;
    private TextView leftTitleDistance;
    private ImageView leftTitleDirection;
    private TextView leftTitleStreet;
    private TextView leftTitleCustomStreet;

    private TextView landTimeText;
    private TextView landDistanceText;
    private ImageView landLocButton;
    private ImageView landCloseButton;
    private ImageView landNoiseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_last_mile_navi);
        // The navi view must receive the activity's lifecycle calls: onCreate here with the saved
        // state, then onResume and onDestroy further down.
        naviView = findViewById(R.id.lastmilenavi_map);
        naviView.onCreate(savedInstanceState);

        bindViews();

        // Sets visibility before any navigation data arrives. onConfigurationChanged repeats this
        // for each later rotation.
        updateLayoutForOrientation(getResources().getConfiguration().orientation);

        if (checkIntentPoints()) {
            startNavigation();
        }
    }

    private void bindViews() {
        portraitTitleLayout = (RelativeLayout) findViewById(R.id.ll_lmnnavi_titlep);
        titleLayout = (RelativeLayout) findViewById(R.id.ll_lmnnavi_title);
        setStatusBarMargin(titleLayout, context);
        titleDistance = (TextView) findViewById(R.id.tv_lmnnavi_titledistance);
        titleDirection = (ImageView) findViewById(R.id.img_lmnnavi_titledirection);
        titleStreet = (TextView) findViewById(R.id.tv_lmnnavi_titlestreet);
        titleCustomStreet = (TextView) findViewById(R.id.tv_lmnnavi_titlecustreet);
        bottomResultLayout = (RelativeLayout) findViewById(R.id.ll_lmnnavi_bottomresult);
        closeButton = (ImageView) findViewById(R.id.btn_lmnnavi_close);
        closeButton.setOnClickListener(this);
        bottomTime = (TextView) findViewById(R.id.tv_lmnnavi_time);
        bottomDistance = (TextView) findViewById(R.id.tv_lmnnavi_distance);
        noiseButton = (ImageView) findViewById(R.id.btn_lmnnavi_noise);
        noiseButton.setOnClickListener(this);
        locButton = (ImageView) findViewById(R.id.btn_lmnnavi_locstatus);
        locButton.setOnClickListener(this);

        leftLayout = (LinearLayout) findViewById(R.id.ll_lmnnavi_left);
        leftTitleLayout = (LinearLayout) findViewById(R.id.ll_lmnnavi_titlel);
        leftTitleDistance = (TextView) findViewById(R.id.tv_lmnnavi_titleldistance);
        leftTitleDirection = (ImageView) findViewById(R.id.img_lmnnavi_titleldirection);
        leftTitleStreet = (TextView) findViewById(R.id.tv_lmnnavi_titlelstreet);
        leftTitleCustomStreet = (TextView) findViewById(R.id.tv_lmnnavi_titlelcustreet);
        landTimeText = (TextView) findViewById(R.id.tv_lmnnavil_time);
        landDistanceText = (TextView) findViewById(R.id.tv_lmnnavil_distance);
        landLocButton = (ImageView) findViewById(R.id.btn_lmnnavi_locstatusl);
        landLocButton.setOnClickListener(this);
        landCloseButton = (ImageView) findViewById(R.id.btn_lmnnavi_closel);
        landCloseButton.setOnClickListener(this);
        landNoiseButton = (ImageView) findViewById(R.id.btn_lmnnavi_noisel);
        landNoiseButton.setOnClickListener(this);
    }

    private boolean checkIntentPoints() {
        // Both extras are required. If one is missing it is logged, the activity finishes, and
        // false tells onCreate to skip startNavigation.
        LatLng startLatLng = (LatLng) getIntent().getParcelableExtra("startLatlng");
        LatLng endLatLng = (LatLng) getIntent().getParcelableExtra("endLatlng");
        if (startLatLng == null) {
            Logger.logError(logTag, "getData 获取的起点位置为空");
            finish();
            return false;
        } else if (endLatLng == null) {
            Logger.logError(logTag, "getData 获取的终点位置为空");
            finish();
            return false;
        }
        // MapUtil converts the map-library LatLng into the NaviLatLng type that the controller
        // takes.
        startPoint = MapUtil.toNaviLatLng(startLatLng);
        endPoint = MapUtil.toNaviLatLng(endLatLng);
        return true;
    }

    private void startNavigation() {
        naviController = new NaviController(context, naviView, startPoint, endPoint);
        naviController.setCallback(new MapCallbacks.NaviListener() {
            @Override
            public void onNaviStateChanged(boolean isFollowing) {
                // When following stops, mode -1 selects the fallback icon in updateLocationIcon.
                // Regaining following does not change the icon here.
                locationFollowing = isFollowing;
                if (!isFollowing) {
                    updateLocationIcon(-1);
                }
            }

            @Override
            public void onNaviInfoUpdate(NaviInfo naviInfo) {
                // Each value goes to both the portrait and the landscape view, so the hidden set
                // is already current when the orientation changes.
                bottomTime.setText(MapUtil.formatDuration(naviInfo.getPathRetainTime(), context));
                landTimeText.setText(MapUtil.formatDuration(naviInfo.getPathRetainTime(), context));
                bottomDistance.setText(MapUtil.formatDistance(naviInfo.getPathRetainDistance(), context));
                landDistanceText.setText(MapUtil.formatDistance(naviInfo.getPathRetainDistance(), context));

                titleDistance.setText(MapUtil.formatDistance(naviInfo.getCurStepRetainDistance(), context));
                leftTitleDistance.setText(MapUtil.formatDistance(naviInfo.getCurStepRetainDistance(), context));
                titleStreet.setText(naviInfo.getCurrentRoadName());
                leftTitleStreet.setText(naviInfo.getCurrentRoadName());
                titleCustomStreet.setText(naviInfo.getNextRoadName());
                leftTitleCustomStreet.setText(naviInfo.getNextRoadName());

                // For the same icon type, the portrait title uses the B icon set and the landscape
                // left title uses the A set.
                titleDirection.setImageDrawable(getResources().getDrawable(MapUtil.getDirectionIconB(naviInfo.getIconType())));
                leftTitleDirection.setImageDrawable(getResources().getDrawable(MapUtil.getDirectionIconA(naviInfo.getIconType())));
            }

            @Override
            public void onNaviStart() {
                // 5秒后返回上一界面
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logError(logTag, "到达目的地后 界面返回1");
                                Intent rIntent = new Intent();
                                // RESULT_FIRST_USER equals 1, which is the code
                                // DetailRouteListActivity handles by finishing with the same code.
                                setResult(Activity.RESULT_FIRST_USER, rIntent);
                                finish();
                            }
                        });
                    }
                };
                // The delay is in milliseconds, so 5000 gives five seconds before the screen
                // closes.
                timer.schedule(timerTask, 5000);
            }

            @Override
            public void onNaviStop() {
                // Stopping shows the network toast text and closes the screen without setting a
                // result.
                CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // These branches only log. The layout switch below uses the same orientation value.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.logError(logTag, "onConfigurationChanged横向");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.logError(logTag, "onConfigurationChanged纵向");
        } else {
            Logger.logError(logTag, "onConfigurationChanged纵向");
        }
        Logger.logError(logTag, "onConfigurationChanged" + newConfig.orientation + " " + naviView.isOrientationLandscape());
        updateLayoutForOrientation(newConfig.orientation);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_lmnnavi_close:
            case R.id.btn_lmnnavi_closel: {
                showExitDialog();
            }
            break;

            case R.id.btn_lmnnavi_locstatus:
            case R.id.btn_lmnnavi_locstatusl: {
                // If following, the current mode is applied again unchanged. If not, mode -1 is
                // passed to the controller and following is marked true. The icon is then chosen
                // from whatever mode the controller reports afterwards.
                if (locationFollowing) {
                    naviController.setLocationMode(naviController.getLocationMode());
                } else {
                    naviController.setLocationMode(-1);
                    locationFollowing = true;
                }
                updateLocationIcon(naviController.getLocationMode());
            }
            break;

            case R.id.btn_lmnnavi_noise:
            case R.id.btn_lmnnavi_noisel: {
                Logger.logError(logTag, "" + naviController.isVoicePlaying());
                // Voice is toggled based on the controller's current state, and both noise icons
                // are swapped together so the portrait and landscape buttons agree.
                if (naviController.isVoicePlaying()) {
                    naviController.stopVoice();
                    noiseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_lmnnavi_noise_off));
                    landNoiseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_lmnnavi_land_noise_off));
                } else {
                    naviController.startVoice();
                    noiseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_lmnnavi_noise_on));
                    landNoiseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_lmnnavi_land_noise_on));
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // naviController is null when the intent lacked a point, so each lifecycle call to it is
        // guarded.
        if (naviController != null) {
            naviController.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        naviView.onResume();
        if (naviController != null) {
            naviController.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view's destroy is forwarded first, and then the controller's release is called.
        naviView.onDestroy();
        if (naviController != null) {
            naviController.release();
        }
    }

    /**
     * Maps a location mode to one icon for both location buttons. Modes 0 and 1 have their own
     * drawables, and any other value, such as -1, gets btn_map_location_n.
     */
    private void updateLocationIcon(int locationMode) {
        if (locationMode == 0) {
            locButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_map_location_2));
            landLocButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_map_location_2));
        } else if (locationMode == 1) {
            locButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_navi_location_3));
            landLocButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_navi_location_3));
        } else {
            locButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_map_location_n));
            landLocButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_map_location_n));
        }
    }

    private void showExitDialog() {
        // A new dialog is built on each call and stored in exitDialog. onKeyDown checks that field
        // to decide whether to dismiss the dialog or show it.
        ConfirmDialog.ConfirmListener exitListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        };
        exitDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_EXIT_PEDESTRIAN_NAVIGATION_POPUP_Text), CommonUtils2.getString2(context, R.string.LANG_EXIT_PEDESTRIAN_NAVIGATION_POPUP_Cancel), CommonUtils2.getString2(context, R.string.LANG_EXIT_PEDESTRIAN_NAVIGATION_POPUP_Okay), exitListener);
        exitDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, so holding the key does not flip the dialog
        // repeatedly. The first press shows the dialog and a second press dismisses it. The key is
        // always consumed, so back never leaves the screen directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (exitDialog != null && exitDialog.isShowing()) {
                CommonUtils2.dismissDialog(exitDialog);
            } else {
                showExitDialog();
            }
            return true;
        }
        // Keys other than a first back press get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only portrait and landscape are handled. Any other orientation value leaves visibility and
     * the status bar as they were.
     */
    private void updateLayoutForOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                portraitTitleLayout.setVisibility(View.VISIBLE);
                locButton.setVisibility(View.VISIBLE);
                bottomResultLayout.setVisibility(View.VISIBLE);
                leftLayout.setVisibility(View.GONE);
                landNoiseButton.setVisibility(View.GONE);
                landLocButton.setVisibility(View.GONE);
                landCloseButton.setVisibility(View.GONE);
                setStatusBarStyle(false);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                portraitTitleLayout.setVisibility(View.GONE);
                locButton.setVisibility(View.GONE);
                bottomResultLayout.setVisibility(View.GONE);
                leftLayout.setVisibility(View.VISIBLE);
                landNoiseButton.setVisibility(View.VISIBLE);
                landLocButton.setVisibility(View.VISIBLE);
                landCloseButton.setVisibility(View.VISIBLE);
                setStatusBarStyle(true);
                break;
        }
    }

    /**
     * Both branches add the same flag so the window draws the status bar background. Only the
     * colour differs: colorTranGrey4 in landscape and colorTransparent in portrait.
     */
    private void setStatusBarStyle(boolean isLandscape) {
        if (isLandscape) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranGrey4));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));
        }
    }
}
