/*
 * Settings screen for map updates that mirrors four stored switch preferences and shows vehicle
 * bonding. onCreate lays out the views, binds DownloadService and registers with NdsUpdateManager
 * and ConnectManager; onDestroy reverses all three. Each switch toggle writes straight to
 * PreferenceStore2, while bond and unbond clicks are handed to MapTokenBranch. Connection, syncing
 * and sync-state callbacks all rerun refreshBondStatus so both bond sections track the current
 * VINs, and an initialization change closes the screen.
 */
package com.priratia.svwentrynaviapp.mapupload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapUpdateInfo;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

/**
 * 设置界面
 */

public class MapSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NdsUpdateManager.StateListener, ConnectManager.ConnectListenerInterface {

    private SwitchButton collectionDownloadSwitch;  //自动下载收藏地址
    private SwitchButton updateNotifySwitch;        //推送更新通知
    private SwitchButton autoDeleteSyncSwitch;      //同步后自动删除
    private SwitchButton downloadedSwitch;          //自动更新已经下载的数据

    private TextView titleText = null;    //标题

    private LinearLayout bondLayout = null;    //绑定组件
    private TextView bondVinText = null;       //绑定车辆车架号
    private TextView bondButton = null;        //绑定车辆按钮

    private LinearLayout bondedLayout = null;  //绑定后组件

    private TextView bondedVinText = null;     //绑定后车架号

    private TextView unbondButton = null;      //解绑车辆按钮


    /**
     * Filled in by onServiceConnected once the binding completes; stays null before that.
     */
    private DownloadService downloadService = null;

    /**
     * Kept in a field so the same connection object given to bindService can be handed to
     * unbindService in onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) binder;
            downloadService = downloadBinder.getService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_update_setting_fragment);
        // 初始化控件
        initViews();

        bindDownloadService();

        // These registrations are matched by removals in onDestroy; without those removals the
        // managers would keep calling back into this activity after it is destroyed.
        NdsUpdateManager.getInstance().addStateListener(this);
        ConnectManager.getInstantiation().addConnectListener(this);
    }


    /**
     * 初始化
     */
    public void initViews() {
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title), this);
        // 控件初始化
        collectionDownloadSwitch = (SwitchButton) findViewById(R.id.switch_automatic_download_collection);
        downloadedSwitch = (SwitchButton) findViewById(R.id.switch_automatic_download_downloaded);
        updateNotifySwitch = (SwitchButton) findViewById(R.id.switch_allow_update_notification);
        autoDeleteSyncSwitch = (SwitchButton) findViewById(R.id.switch_automatic_delete_sync);
        //选中状态
        boolean isCollectionDownload = PreferenceStore2.isAutoDownloadCollectionMapDataInWifi(this);
        boolean isDownloadedDownload = PreferenceStore2.isAutoDownloadDownloadedMapDataInWifi(this);
        boolean isAutoDeleteSync = PreferenceStore2.isAutoDeleteMapDataAfterSync(this);
        boolean isUpdateNotify = PreferenceStore2.isAllowUpdateNotification(this);

        // Saved states are applied before the listeners are attached below, so setting them does
        // not fire onCheckedChanged and write the same values back.
        collectionDownloadSwitch.setChecked(isCollectionDownload);
        downloadedSwitch.setChecked(isDownloadedDownload);

        autoDeleteSyncSwitch.setChecked(isAutoDeleteSync);
        updateNotifySwitch.setChecked(isUpdateNotify);
        //兼听
        downloadedSwitch.setOnCheckedChangeListener(this);
        collectionDownloadSwitch.setOnCheckedChangeListener(this);
        autoDeleteSyncSwitch.setOnCheckedChangeListener(this);
        updateNotifySwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.ll_common_title_back).setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.tv_common_title_text);
        titleText.setText(getResources().getString(R.string.lang_setting_headline));

        //绑定车辆component
        bondLayout = (LinearLayout) findViewById(R.id.linear_bond);
        bondVinText = (TextView) findViewById(R.id.tv_setting_vin_bond);
        bondedLayout = (LinearLayout) findViewById(R.id.linear_bonded);
        bondedVinText = (TextView) findViewById(R.id.tv_setting_vin_bonded);

        bondButton = (TextView) findViewById(R.id.tv_btn_bond);
        bondButton.setOnClickListener(this);

        unbondButton = (TextView) findViewById(R.id.tv_btn_unbond);
        unbondButton.setOnClickListener(this);

        // Runs last because it needs every bond view found above.
        refreshBondStatus();
    }

    /**
     * Rereads the pending VIN and the bonded VIN on every call, so callers pass nothing; the two
     * values drive both the bond and the bonded sections.
     */
    private void refreshBondStatus() {
        final String connectedVin = MapConnectionManager.getInstance(this).getPendingSyncInfo();
        final String bondedVin = PreferenceStore2.getConnectionBondCarCodingValue(this);
        updateBondView(connectedVin, bondedVin);
        updateBondedView(bondedVin);
    }

    private void updateBondView(String connectedVin, String bondedVin) {
        MapConnectionManager.logDebug("isConnect:" + ConnectManager.getInstantiation().isWlanConnected() + "; connectCar:" + connectedVin + "; bondedCar" + bondedVin);

        // The bond section shows only when isWlanConnected() returns 102 and a VIN is pending;
        // connectedVin is non-null in this branch, so the equals call below cannot throw.
        if (ConnectManager.getInstantiation().isWlanConnected() == 102 && connectedVin != null) {
            bondLayout.setVisibility(View.VISIBLE);
            bondVinText.setText(getResources().getString(R.string.vin_is) + connectedVin);
            // Bonding is offered when nothing is bonded or a different car is connected: connected
            // "A" with bonded null or "B" enables the button, while bonded "A" disables it.
            if (bondedVin == null || !connectedVin.equals(bondedVin)) {
                bondButton.setEnabled(true);
            } else {
                bondButton.setEnabled(false);
            }
        } else {
            bondLayout.setVisibility(View.GONE);
        }
    }

    private void updateBondedView(String bondedVin) {
        // With no bonded VIN the whole bonded section is hidden, regardless of connection state.
        if (bondedVin != null) {
            bondedLayout.setVisibility(View.VISIBLE);
            bondedVinText.setText(getResources().getString(R.string.vin_is) + bondedVin);
            // Unbinding is blocked while MapTokenBranch reports an upload in progress, and is
            // re-enabled on a later refresh once it stops.
            if (MapTokenBranch.getInstance().isUploading()) {
                unbondButton.setEnabled(false);
            } else {
                unbondButton.setEnabled(true);
            }
        } else {
            bondedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 解绑下载服务
     */
    private void unbindDownloadService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this activity
        // stays bound.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE); // 绑定服务
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDownloadService();

        NdsUpdateManager.getInstance().removeStateListener(this);
        ConnectManager.getInstantiation().removeConnectListener(this);
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
        switch (compoundButton.getId()) {
            case R.id.switch_automatic_download_collection: //自动下载收藏数据
                PreferenceStore2.setAutoDownloadCollectionMapDataInWifi(this, isCheck);
                break;
            case R.id.switch_automatic_download_downloaded: //自动下载已下载数据
                PreferenceStore2.setAutoDownloadDownloadedMapDataInWifi(this, isCheck);
                break;
            case R.id.switch_allow_update_notification://允许地图更新通知
                PreferenceStore2.setAllowUpdateNotification(this, isCheck);
                break;
            case R.id.switch_automatic_delete_sync://同步后自动删除地图文件
                PreferenceStore2.setAutoDeleteMapDataAfterSync(this, isCheck);
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks that fail the shared NdsUpdateManager throttle check are dropped entirely, the
        // back control included.
        if (!NdsUpdateManager.isThrottlePassed()) {
            return;
        }

        switch (view.getId()) {
            case R.id.ll_common_title_back:
                finish();
                break;
            case R.id.tv_btn_bond:
                MapTokenBranch.getInstance().onBondRequested(this);
                break;
            case R.id.tv_btn_unbond:
                MapTokenBranch.getInstance().onUnbondRequested(this);
                break;
        }
    }

    @Override
    public void isConnect(boolean isCon, int wCon) {
        refreshBondStatus();
    }

    @Override
    public void onSyncingChanged(boolean syncing) {
        refreshBondStatus();
    }

    /**
     * Closes the screen whether the initialized flag is true or false.
     */
    @Override
    public void onInitializedChanged(boolean initialized) {
        //退出设置页
        MapSettingActivity.this.finish();
    }

    @Override
    public void onSyncStateChanged(boolean isFinish) {
        refreshBondStatus();
    }


    @Override
    public void onRefresh() {

    }

    @Override
    public void onTokenChanged(MapUpdateInfo token) {

    }

}
