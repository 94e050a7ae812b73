/*
 * Hosts a map-data update screen with two switchable fragments. One lists region update entries
 * along with favourite and local-province subsets, and the other manages downloads; both are
 * driven by a bound DownloadService and the NdsUpdateManager singleton. Once the service connects
 * and MapTokenBranch reports a bonded context, startDownloadFlow shows an initializing dialog.
 * onRefresh then fills updateInfoList, builds the favourite and local lists on a TaskExecutor
 * worker, and hands them to the fragments through uiHandler on the main thread. The service
 * reports progress and prompts as numeric onEvent codes, which open or close progress and confirm
 * dialogs. onCreate must set up views before binding, and onDestroy detaches the service, manager,
 * location, connection and locale listeners.
 */
package com.priratia.svwentrynaviapp.mapupload;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.collection.MapCollectionStore;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapUpdateInfo;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.widget.LoadingMessageDialog;
import com.priratia.svwentrynaviapp.widget.MapUpLoadRadioGroup;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.svwentrynaviapp.widget.dialog.WarmDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapUpLoadActivity extends FragmentActivity implements View.OnClickListener, DownloadService.StatusListener,
        DownloadService.ActivityProvider, NdsUpdateManager.StateListener, MapCallbacks.LocationListener,
        MapUpLoadRadioGroup.OnPositionChangedListener, ConnectManager.ConnectListenerInterface {
    /**
     * Static, so the visible tab survives recreation of the activity within the same process.
     * restoreFragments reads it to pick which fragment to show and which radio position to check.
     * It is written by initViews and showFragment.
     */
    private static String currentFragmentTag;
    /**
     * Kinds of progress dialog passed to prepareProgressDialog and dismissProgressDialog. Those
     * switches match on the literal values 1 to 4, so these constants and the case labels must
     * change together.
     */
    private final int typeInitialize = 1;
    private final int typePrepareDownload = 2;
    private final int typePrepareStop = 3;
    private final int typePrepareClean = 4;
    private final int msgStartInit = 101;
    /**
     * Message that loadDataAsync posts to uiHandler once the worker has finished building the
     * favourite and local lists.
     */
    private final int msgFinishInit = 102;
    private FragmentManager fragmentManager;
    private MapUpdateFragment mapUpdateFragment;
    private FragmentTransaction fragmentTransaction;
    private MapUpdateManagerFragment mapUpdateManagerFragment;
    /**
     * Null until onServiceConnected runs. The dialog listeners, onEvent handling and refresh
     * helpers dereference it without a check.
     */
    private DownloadService downloadService = null;
    private MapUpLoadRadioGroup radioGroup;
    private LoadingMessageDialog initializeDialog = null;
    private LoadingMessageDialog prepareDownloadDialog = null;
    private LoadingMessageDialog prepareStopDialog = null;
    private LoadingMessageDialog prepareCleanDialog = null;
    /**
     * Each confirm dialog is built on first use and then reused. Its listener reads the matching
     * pending* field, which each show method sets first, so a reused dialog acts on the data of
     * the most recent request.
     */
    private ConfirmDialog cellularDownloadDialog = null;
    private ConfirmDialog spaceNotEnoughDialog = null;
    private ConfirmDialog syncingDialog = null;
    private ConfirmDialog foundUpdateDialog = null;
    private ConfirmDialog cellularUpdateDialog = null;
    private ConfirmDialog deleteDialog = null;
    private ConfirmDialog versionErrorDialog = null;
    private ConfirmDialog versionErrorRetryDialog = null;
    private ConfirmDialog newVersionDialog = null;
    private ConfirmDialog wifiUnableDialog = null;
    private ConfirmDialog serviceErrorDialog = null;
    private WarmDialog basePackageDialog = null;
    /**
     * Master list of update entries. It is replaced by initDatas and by onEvent code 120. The
     * favourite and local lists are subsets picked from it by urId and location, and
     * findUpdateInfo searches it.
     */
    public List<Mu_UrUpdateInfo> updateInfoList = new ArrayList<>();
    private List<Mu_UrUpdateInfo> favoriteInfoList = new ArrayList<>();
    /**
     * Written by the worker in loadDataAsync. They are only swapped into favoriteInfoList and
     * localInfoList on the main thread by applyDataToFragment.
     */
    private List<Mu_UrUpdateInfo> favoriteInitList = null;
    private List<Mu_UrUpdateInfo> localInitList = null;
    private List<Mu_UrUpdateInfo> localInfoList = new ArrayList<>();
    /**
     * urIds of collected entries, mirrored in MapCollectionStore. initDatas reloads them from the
     * store, and addFavorite and removeFavorite keep both copies in step.
     */
    private List<Integer> favoriteIds = new ArrayList<>();
    private Mu_UrUpdateInfo currentInfo = null;
    private WarmDialog mapVersionDialog;
    private LocaleChangeReceiver localeChangeReceiver = null;
    /**
     * Holds the result of CommonUtils2.isNotChineseLocale. LocaleChangeReceiver compares a fresh
     * result against it and refreshes the radio text only when the value changes.
     */
    private boolean isChineseLanguage = false;
    /**
     * Targets of the reused confirm dialogs. Each is set right before its dialog is shown and read
     * when the user answers.
     */
    private Mu_UrUpdateInfo pendingDownloadInfo = null;
    private List<Mu_UrUpdateInfo> pendingDownloadList = null;
    private Mu_UrUpdateInfo pendingDeleteInfo = null;
    private List<Mu_UrUpdateInfo> pendingVersionList = null;
    private List<Mu_UrUpdateInfo> pendingRetryList = null;
    private List<Mu_UrUpdateInfo> pendingNewVersionList = null;
    private List<Mu_UrUpdateInfo> pendingUpdateList = null;
    private Mu_UrUpdateInfo pendingBaseInfo = null;
    private Timer timeoutTimer = null;
    private LocationTimeoutTask timeoutTask = null;
    /**
     * Set when the initializing dialog is cancelled. initDatas then uses an empty list instead of
     * reading one from NdsUpdateManager. startDownloadFlow clears it.
     */
    private boolean initCancelled = false;
    /**
     * Set by handleUpdateList so that the next finished data load restarts pendingUpdateList
     * instead of running the Wi-Fi auto-download check. It is cleared after that use, or by
     * onRefresh when no load was started.
     */
    private boolean needsDownloadRestart = false;
    private PreferenceStore settingsHelper = null;
    /**
     * Coding value read from PreferenceStore by initCarType. mapCarCode chooses the replacement
     * first character from its prefix.
     */
    private String carTypePrefix = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread. msgFinishInit handling can therefore touch fragments even though
     * the message comes from the TaskExecutor worker.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgFinishInit:
                    applyDataToFragment();
                    // This call repeats after every finished load, not only when the service first
                    // connects, and comes after the new lists are applied.
                    mapUpdateManagerFragment.onServiceConnected(downloadService);

                    DownloadService.log("MapUploadActivity initDatas 7");
                    // Restart path armed by handleUpdateList. The pending list goes to the service
                    // worker and the flag is cleared, so later loads fall back to the network
                    // check.
                    if (needsDownloadRestart) {
                        if (pendingUpdateList != null && pendingUpdateList.size() > 0) {
                            downloadService.startDownloadListOnWorker(pendingUpdateList);
                        }
                        needsDownloadRestart = false;
                    } else {
                        // Normal path: auto-download starts only when the device is on Wi-Fi.
                        startNetworkCheck();
                    }
                    DownloadService.log("MapUploadActivity initDatas 8");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Last AMapLocation seen. It is null until initPoiSender finds a last-known fix or a callback
     * arrives. While it is null, local matching is skipped and onRefresh arms the 10 s timeout
     * toast.
     */
    private AMapLocation location = null;
    private ServiceConnection downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The IBinder is cast to DownloadService.DownloadBinder, so this connection only works
            // with that service's local binder. The service is enabled, marked initialized, given
            // this activity as status listener and activity provider, and asked to restore
            // downloads. Only after that do both fragments receive it.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            downloadService = binder.getService();
            downloadService.setEnabled(true);
            downloadService.setInitialized(true);
            downloadService.addStatusListener(MapUpLoadActivity.this);
            downloadService.setActivityProvider(MapUpLoadActivity.this);
            downloadService.restoreDownloads();
            mapUpdateFragment.setDownloadService(downloadService);
            mapUpdateManagerFragment.onServiceConnected(downloadService);
            ConnectManager.getInstantiation().addConnectListener(MapUpLoadActivity.this);
            // Without a bonded context nothing is loaded here; the fragments keep the state set up
            // in initViews.
            if (MapTokenBranch.getInstance().isBondedContext(MapUpLoadActivity.this)) {
                startDownloadFlow();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MapUpLoadActivity", "MapUpLoadActivity onCreate");
        setContentView(R.layout.activity_map_update);
        initPoiSender();
        // initViews must run before bindDownloadService and addStateListener. onServiceConnected
        // and the NdsUpdateManager callbacks dereference mapUpdateFragment,
        // mapUpdateManagerFragment and radioGroup, which initViews creates or restores.
        initViews(savedInstanceState);
        NdsUpdateManager.getInstance().addStateListener(this);
        bindDownloadService();
        registerLocaleReceiver();
    }

    private void initPoiSender() {
        // Starts location through MapLocation and registers for updates. It then seeds location
        // with the last known fix, so the first data load can already match local entries.
        MapLocation.getInstance(this).startLocation(this, true);
        MapLocation.getInstance(this).addListener(this);
        location = MapLocation.getInstance(this).getLastLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MapUpLoadActivity", "MapUpLoadActivity onDestroy");
        // Teardown mirrors onCreate: receiver, service, manager listener and location listener are
        // removed, then any pending timeout is cancelled.
        unregisterLocaleReceiver();
        unbindDownloadService();
        NdsUpdateManager.getInstance().removeStateListener(this);
        MapLocation.getInstance(this).removeListener(this);
        cancelLocationTimeout();
    }

    private void startLocationTimeout() {
        // One-shot check 10000 ms (10 s) later. Timer runs the task on its own background thread,
        // which is why LocationTimeoutTask posts its toast through runOnUiThread.
        timeoutTimer = new Timer();
        timeoutTask = new LocationTimeoutTask();
        timeoutTimer.schedule(timeoutTask, 10000L);
    }

    private void cancelLocationTimeout() {
        // Cancelling and nulling both objects lets onDestroy call this even when no timeout was
        // ever started.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    private void unbindDownloadService() {
        if (downloadServiceConnection != null) {
            // downloadService is null if the connection never completed. Otherwise it is disabled
            // and detached from this activity before unbinding, so it stops calling back into a
            // destroyed activity.
            if (downloadService != null) {
                downloadService.setEnabled(false);
                downloadService.setInitialized(false);
                downloadService.removeStatusListener(this);
                downloadService.clearActivityProvider();
            }
            unbindService(downloadServiceConnection);
        }
        ConnectManager.getInstantiation().removeConnectListener(this);
    }

    private void bindDownloadService() {
        bindService(new Intent(this, DownloadService.class), downloadServiceConnection, BIND_AUTO_CREATE);
    }

    private void registerLocaleReceiver() {
        // The receiver instance is kept in a field so unregisterLocaleReceiver can pass the same
        // object to unregisterReceiver.
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        localeChangeReceiver = new LocaleChangeReceiver();
        registerReceiver(localeChangeReceiver, localeFilter);
    }

    private void unregisterLocaleReceiver() {
        // The null check covers destruction before registerLocaleReceiver ran.
        if (localeChangeReceiver != null) {
            unregisterReceiver(localeChangeReceiver);
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        // Hides whichever of the two fragments the tag does not name, then records the tag for
        // restoreFragments. For an already-added fragment it shows and commits with
        // commitAllowingStateLoss, which does not throw after state is saved. It then calls
        // onResume directly, because hide and show do not drive that lifecycle callback.
        fragmentTransaction = fragmentManager.beginTransaction();
        if ("MapUpdateFragment".equals(tag)) {
            fragmentTransaction.hide(mapUpdateManagerFragment);
        } else {
            fragmentTransaction.hide(mapUpdateFragment);
        }
        currentFragmentTag = tag;
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.framlayout, fragment, tag);
        } else {
            fragmentTransaction.show(fragment).commitAllowingStateLoss();
            fragment.onResume();
        }
    }

    private void restoreFragments() {
        // The fragments come back from the FragmentManager under the same tags initViews used,
        // "MapUpdateFragment" and "MapUpdateMangerFragment", so the tag strings must stay
        // identical in both places. With no saved tag the update list is shown; otherwise radio
        // position 0 or 1 is re-checked to match the fragment shown.
        mapUpdateFragment = (MapUpdateFragment) fragmentManager.findFragmentByTag("MapUpdateFragment");
        mapUpdateManagerFragment = (MapUpdateManagerFragment) fragmentManager.findFragmentByTag("MapUpdateMangerFragment");
        if (currentFragmentTag == null) {
            showFragment(mapUpdateFragment, "MapUpdateFragment");
        } else {
            Log.d("MapUpLoadActivity", "currentFragment.getTag():" + currentFragmentTag);
            if (currentFragmentTag.equals("MapUpdateFragment")) {
                radioGroup.setCurrentPosition(0);
                showFragment(mapUpdateFragment, currentFragmentTag);
            } else {
                radioGroup.setCurrentPosition(1);
                showFragment(mapUpdateManagerFragment, currentFragmentTag);
            }
        }
    }

    private void initViews(Bundle savedInstanceState) {
        initCarType();
        findViewById(R.id.ll_common_title_back).setOnClickListener(this);
        findViewById(R.id.bt_setting).setOnClickListener(this);
        // The same flag drives the radio group's right-hand text and the update fragment's
        // first-letter mode.
        isChineseLanguage = CommonUtils2.isNotChineseLocale(this);
        radioGroup = (MapUpLoadRadioGroup) findViewById(R.id.radio_group_map_upload);
        radioGroup.setOnCheckedChangedListener(this);
        radioGroup.setRightTextLanguageState(isChineseLanguage);
        fragmentManager = getFragmentManager();
        // 添加新的fragment 首次进这个界面时
        boolean isSavedInstanceState = (savedInstanceState == null);
        Log.d("MapUpLoadActivity", "isSavedInstanceState:" + isSavedInstanceState);
        // Both fragments are added in a single transaction with the manager hidden, so the update
        // list is the visible tab; later tab switches only hide and show.
        if (isSavedInstanceState) {
            fragmentTransaction = fragmentManager.beginTransaction();
            mapUpdateFragment = new MapUpdateFragment(this);
            mapUpdateManagerFragment = new MapUpdateManagerFragment(this);
            fragmentTransaction.add(R.id.framlayout, mapUpdateFragment, "MapUpdateFragment");
            fragmentTransaction.add(R.id.framlayout, mapUpdateManagerFragment, "MapUpdateMangerFragment");
            fragmentTransaction.hide(mapUpdateManagerFragment);
            fragmentTransaction.show(mapUpdateFragment);
            fragmentTransaction.commitAllowingStateLoss();
            mapUpdateFragment.setFirstLetterMode(isChineseLanguage);
            currentFragmentTag = "MapUpdateFragment";
        } else { // 恢复
            restoreFragments();
        }
    }

    private void refreshLanguage() {
        radioGroup.setRightTextLanguageState(isChineseLanguage);
    }

    private boolean allDownloaded(List<Mu_UrUpdateInfo> urUpdateInfoList) {
        // Returns true only for a non-empty list in which every entry has a non-zero update
        // package size. For example, sizes [120, 0, 35] return false at index 1, and a null or
        // empty list returns false.
        if (urUpdateInfoList == null || urUpdateInfoList.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < urUpdateInfoList.size(); i++) {
                if (urUpdateInfoList.get(i).getUpdatePackageSize() == 0) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean hasUpdateData() {
        // True for a non-null list with at least one entry; checkDataReady and fragments use it
        // before acting on data.
        return (updateInfoList != null && updateInfoList.size() > 0);
    }

    public boolean checkDataReady() {
        // The unbonded case is reported before the empty-data case, each with its own toast. The
        // method returns true only when both checks pass.
        if (!MapTokenBranch.getInstance().isBondedContext(this)) {
            CommonUtils2.showShortToast(this, getResources().getString(R.string.get_data_faild));
            return false;
        } else if (!hasUpdateData()) {
            CommonUtils2.showShortToast(this, getResources().getString(R.string.get_data_faild_to_try));
            return false;
        }
        return true;
    }

    private boolean initDatas() {
        // Returns true only when loadDataAsync was started; onRefresh uses false to drop a pending
        // restart. Both fragments receive the bonded flag first, so an unbonded context updates
        // their views without loading anything.
        boolean loading = false;
        DownloadService.log("MapUploadActivity initDatas 1");
        boolean permissionUpdated = MapTokenBranch.getInstance().isBondedContext(this);
        mapUpdateFragment.updatePermissionView(permissionUpdated);
        mapUpdateManagerFragment.onVisibilityChanged(permissionUpdated);
        if (permissionUpdated) {
            boolean networkUpdated;
            // After a cancel the list is emptied rather than read, which leaves the network view
            // in its not-updated state.
            if (!initCancelled) {
                updateInfoList = NdsUpdateManager.getInstance().getUpdateInfoList();
                networkUpdated = allDownloaded(updateInfoList);
            } else {
                networkUpdated = false;
                updateInfoList = new ArrayList<>();
            }
            DownloadService.log("MapUploadActivity initDatas 2");
            mapUpdateFragment.updateNetworkView(networkUpdated);
            // An incomplete list, meaning any entry with size 0, is discarded. Otherwise favourite
            // ids are reloaded from the store before the worker reads them through isFavorite.
            if (!networkUpdated) {
                updateInfoList = new ArrayList<>();
            } else {
                localInfoList = new ArrayList<>();
                favoriteInfoList = new ArrayList<>();
                favoriteIds = MapCollectionStore.getInstance(this).getCollectedUrIds();
                loadDataAsync(updateInfoList);
                loading = true;
            }
        }
        return loading;
    }

    private void loadDataAsync(List<Mu_UrUpdateInfo> infoList) {
        // Runs on the TaskExecutor worker and fills only the *InitList fields, then posts
        // msgFinishInit. The visible lists change later on the main thread in applyDataToFragment.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                DownloadService.log("MapUploadActivity initDatas 3");
                localInitList = new ArrayList<>();
                favoriteInitList = new ArrayList<>();
                for (int i = 0; i < infoList.size(); i++) {
                    currentInfo = infoList.get(i);
                    if (isFavorite(currentInfo.getUrId())) {
                        favoriteInitList.add(currentInfo);
                    }
                    // An entry is local when a location is known, its urId is non-zero, and its
                    // decimal urId shares its first two characters with the adCode. For example,
                    // urId 310000 becomes "310000", which matches adCode "310115" on "31". urId 0
                    // is always skipped.
                    if (location != null && currentInfo.getUrId() != 0) {
                        String urId = String.valueOf(currentInfo.getUrId());
                        String adCode = location.getAdCode();
                        if (isSameProvince(adCode, urId)) {
                            localInitList.add(currentInfo);
                        }
                    }
                }
                DownloadService.log("MapUploadActivity initDatas 4");
                DownloadService.log("MapUploadActivity initDatas 5");
                // Sent only after both lists are complete, so applyDataToFragment never sees a
                // half-built list.
                uiHandler.sendEmptyMessage(msgFinishInit);
                DownloadService.log("MapUploadActivity initDatas 6");
            }
        });
    }

    private void applyDataToFragment() {
        // Swaps in the worker's lists, then passes the service, master list, both subsets and the
        // location to the update fragment in one notifyDataChanged call.
        favoriteInfoList = favoriteInitList;
        localInfoList = localInitList;
        mapUpdateFragment.notifyDataChanged(downloadService, updateInfoList, favoriteInfoList, localInfoList, location);
    }

    /**
     * Local entries match by two-character province prefix, as in loadDataAsync, and urId 0 is
     * skipped.
     */
    public void refreshFavoriteLists() {
        localInfoList = new ArrayList<>();
        favoriteInfoList = new ArrayList<>();
        for (int i = 0; i < updateInfoList.size(); i++) {
            currentInfo = updateInfoList.get(i);
            if (isFavorite(currentInfo.getUrId())) {
                favoriteInfoList.add(currentInfo);
            }
            if (location != null && currentInfo.getUrId() != 0
                    && isSameProvince(location.getAdCode(), String.valueOf(currentInfo.getUrId()))) {
                localInfoList.add(currentInfo);
            }
        }
        // The service list is reloaded before the fragments update, in the same order refreshInfos
        // uses.
        downloadService.reloadUpdateList();
        mapUpdateFragment.updateLists(updateInfoList, favoriteInfoList, localInfoList, location);
        mapUpdateManagerFragment.updateList(null);
    }

    public void addFavorite(int urId) {
        // The contains check keeps favoriteIds and the store free of duplicates. The view refresh
        // and toast still happen when the id was already present.
        if (!favoriteIds.contains(urId)) {
            favoriteIds.add(urId);
            MapCollectionStore.getInstance(this).addCollection(urId);
        }
        refreshFavoritesView();
        CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_MAP_ADD_FAVORITE_TOAST1_Text));
    }

    public void removeFavorite(int urId) {
        if (favoriteIds.contains(urId)) {
            // Boxing with Integer.valueOf selects List.remove(Object). A plain int would call
            // remove(int index) and remove by position; an id such as 310000 would be an
            // out-of-range index.
            favoriteIds.remove(Integer.valueOf(urId));
            MapCollectionStore.getInstance(this).removeCollection(urId);
        }
        refreshFavoritesView();
        CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_MAP_ADD_FAVORITE_TOAST2_Text));
    }

    public boolean isFavorite(int urId) {
        // A null id list is treated as having no favourites; otherwise this is a linear contains
        // on the ids.
        if (favoriteIds == null) {
            return false;
        } else {
            return favoriteIds.contains(urId);
        }
    }

    private LoadingMessageDialog showProgressDialog(LoadingMessageDialog progressDialog, String text) {
        // Creates a dialog only the first time for each slot and returns it so the caller can
        // store the instance; later calls reuse it with a new message.
        if (progressDialog == null) {
            progressDialog = new LoadingMessageDialog(this);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
        return progressDialog;
    }

    private void prepareProgressDialog(int type) {
        switch (type) {
            case 1:
                // Only the initializing dialog can be closed by back or an outside touch. A cancel
                // sets initCancelled. Any dismiss while NdsUpdateManager is syncing marks the
                // network view as not updated.
                initializeDialog = showProgressDialog(initializeDialog, getResources().getString(R.string.download_initialize));
                initializeDialog.setCanceledOnTouchOutside(true);
                initializeDialog.setCancelOnBack(true);
                initializeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Log.d("MapUploadActivity", "MapUploadActivity mProgressInitialize onDismiss");
                        if (NdsUpdateManager.getInstance().isSyncing()) {
                            mapUpdateFragment.updateNetworkView(false);
                        }
                    }
                });
                initializeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.d("MapUploadActivity", "MapUploadActivity mProgressInitialize onCancle");
                        initCancelled = true;
                    }
                });
                break;
            case 2:
                prepareDownloadDialog = showProgressDialog(prepareDownloadDialog, getResources().getString(R.string.download_prepare_download));
                break;
            case 3:
                prepareStopDialog = showProgressDialog(prepareStopDialog, getResources().getString(R.string.download_prepare_stop));
                break;
            case 4:
                prepareCleanDialog = showProgressDialog(prepareCleanDialog, getResources().getString(R.string.download_prepare_clean));
                break;
            default:
                break;
        }
    }

    private void dismissProgressDialog(int type) {
        // Maps a type to its stored dialog; unknown types do nothing. The overload below ignores
        // null or hidden dialogs, so dismissing a kind that was never shown has no effect.
        switch (type) {
            case 1:
                dismissProgressDialog(initializeDialog);
                break;
            case 2:
                dismissProgressDialog(prepareDownloadDialog);
                break;
            case 3:
                dismissProgressDialog(prepareStopDialog);
                break;
            case 4:
                dismissProgressDialog(prepareCleanDialog);
                break;
            default:
                break;
        }
    }

    private void dismissProgressDialog(LoadingMessageDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showCellularDownloadDialog(Mu_UrUpdateInfo info) {
        // The entry is stored before the dialog is built or shown, because the listener, created
        // once, reads the field. Confirm starts that download; cancel clears the service queue.
        pendingDownloadInfo = info;
        if (cellularDownloadDialog == null) {
            // 3G/4G网络下载
            cellularDownloadDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_3G_4G_NETWORK_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        // 确定
                        @Override
                        public void onConfirm() {
                            dismissCellularDownloadDialog();
                            downloadService.startDownloadAsyncTask(pendingDownloadInfo);
                        }

                        // 取消
                        @Override
                        public void onCancel() {
                            dismissCellularDownloadDialog();
                            downloadService.clearQueue();
                        }
                    });
            cellularDownloadDialog.setCanceledOnTouchOutside(false);
        }
        cellularDownloadDialog.show();
    }

    private void dismissCellularDownloadDialog() {
        if (cellularDownloadDialog != null && cellularDownloadDialog.isShowing()) {
            cellularDownloadDialog.dismiss();
        }
    }

    private void showCellularUpdateDialog(List<Mu_UrUpdateInfo> list) {
        // Same pattern for a list: confirm passes the latest pendingDownloadList to
        // startDownloadListAsyncNow, and cancel clears the queue.
        pendingDownloadList = list;
        if (cellularUpdateDialog == null) {
            // 3G/4G网络下载
            cellularUpdateDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_3G_4G_NETWORK_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        // 确定
                        @Override
                        public void onConfirm() {
                            dismissCellularUpdateDialog();
                            downloadService.startDownloadListAsyncNow(pendingDownloadList);
                        }

                        // 取消
                        @Override
                        public void onCancel() {
                            dismissCellularUpdateDialog();
                            downloadService.clearQueue();
                        }
                    });
            cellularUpdateDialog.setCanceledOnTouchOutside(false);
        }
        cellularUpdateDialog.show();
    }

    private void dismissCellularUpdateDialog() {
        if (cellularUpdateDialog != null && cellularUpdateDialog.isShowing()) {
            cellularUpdateDialog.dismiss();
        }
    }

    public void showDeleteDialog(Mu_UrUpdateInfo info) {
        // Confirm passes the stored entry to downloadService.pauseDownload; cancel only closes the
        // dialog.
        pendingDeleteInfo = info;
        if (deleteDialog == null) {
            // 删除地图数据。
            deleteDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_MAP_UPDATE_DELETE_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissDeleteDialog();
                            downloadService.pauseDownload(pendingDeleteInfo);
                        }

                        @Override
                        public void onCancel() {
                            dismissDeleteDialog();
                        }
                    });
        }
        deleteDialog.show();
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    private void showSpaceNotEnoughDialog() {
        // The space and syncing dialogs only inform the user. They have a single acknowledge
        // button, no cancel text and empty listeners.
        if (spaceNotEnoughDialog == null) {
            spaceNotEnoughDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_Text),
                    null,
                    getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        spaceNotEnoughDialog.show();
    }

    private void showSyncingDialog() {
        if (syncingDialog == null) {
            syncingDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.UNABLE_UPGRADE_MAP_BY_SYNCING),
                    null,
                    getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        syncingDialog.show();
    }

    private void showServiceErrorDialog(MapUpdateInfo info) {
        // Rebuilt on every call because its text depends on info, and any showing instance is
        // dismissed first so only one is visible. urId 1 or 2 gives a localized message followed
        // by "(", the error-code label, getUpdateSource() and ")". urId 3 or 4 shows the path or
        // the version name depending on the locale check. Other values leave the content null.
        if (serviceErrorDialog != null && serviceErrorDialog.isShowing()) {
            serviceErrorDialog.dismiss();
        }
        String content = null;
        switch (info.getUrId()) {
            case 1:
                content = getResources().getString(R.string.SERVICE_ERRORS_POPUP1) + "("
                        + getResources().getString(R.string.error_code) + info.getUpdateSource() + ")";
                break;
            case 2:
                content = getResources().getString(R.string.SERVICE_ERRORS_POPUP2) + "("
                        + getResources().getString(R.string.error_code) + info.getUpdateSource() + ")";
                break;
            case 3:
            case 4:
                if (CommonUtils2.isNotChineseLocale(this)) {
                    content = info.getPath();
                } else {
                    content = info.getVersionName();
                }
                break;
            default:
                break;
        }
        serviceErrorDialog = new ConfirmDialog(this,
                R.style.CommonDialog,
                content,
                null,
                getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        serviceErrorDialog.show();
    }

    private void showWifiUnableDialog() {
        if (wifiUnableDialog == null) {
            wifiUnableDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_WIFI_UNABLE_CONNECT_INTERNET_BY_WIFI),
                    null,
                    getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        wifiUnableDialog.show();
    }

    private void showFoundUpdateDialog() {
        // Confirm switches the radio group to position 0, which onPositionChanged maps to the
        // update list; cancel does nothing.
        if (foundUpdateDialog == null) {
            foundUpdateDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_FOUND_AVAILABLE_UPDATE_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            radioGroup.selectPosition(0);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        foundUpdateDialog.show();
    }

    private void showVersionErrorDialog(List<Mu_UrUpdateInfo> list) {
        // On confirm, a default entry from pickDefaultUpdate is appended to pendingVersionList,
        // which is the caller's list object. cleanAndStartList then receives the service-filtered
        // list and the matching master entries resolved through getInfosByIds.
        pendingVersionList = list;
        if (versionErrorDialog == null) {
            versionErrorDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_VERSION_ERROR_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissVersionErrorDialog();
                            Mu_UrUpdateInfo pickDefaultUpdate = downloadService.pickDefaultUpdate(pendingVersionList);
                            if (pickDefaultUpdate != null) {
                                pendingVersionList.add(pickDefaultUpdate);
                            }
                            downloadService.cleanAndStartList(downloadService.filterOutdated(pendingVersionList), getInfosByIds(pendingVersionList));
                        }

                        @Override
                        public void onCancel() {
                            dismissVersionErrorDialog();
                        }
                    });
            versionErrorDialog.setCanceledOnTouchOutside(false);
        }
        versionErrorDialog.show();
    }

    private void dismissVersionErrorDialog() {
        if (versionErrorDialog != null && versionErrorDialog.isShowing()) {
            versionErrorDialog.dismiss();
        }
    }

    private void showVersionErrorRetryDialog(List<Mu_UrUpdateInfo> list) {
        // After the default entry is appended, one of three paths runs. If the service reports any
        // update, startDownloadBatch(2, ...) starts it. Otherwise running downloads are stopped
        // through stopDownloadForInitStart. If nothing is running, handleUpdateList reruns
        // initialization and restarts the list afterwards.
        pendingRetryList = list;
        if (versionErrorRetryDialog == null) {
            versionErrorRetryDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_VERSION_ERROR_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissVersionErrorRetryDialog();
                            Mu_UrUpdateInfo defaultInfo = downloadService.pickDefaultUpdate(pendingRetryList);
                            if (defaultInfo != null) {
                                pendingRetryList.add(defaultInfo);
                            }
                            if (downloadService.hasAnyUpdate(pendingRetryList)) {
                                downloadService.startDownloadBatch(2,
                                        downloadService.filterOutdated(pendingRetryList),
                                        getInfosByIds(pendingRetryList));
                            } else {
                                if (downloadService.hasDownloading()) {
                                    downloadService.stopDownloadForInitStart(pendingRetryList);
                                } else {
                                    handleUpdateList(pendingRetryList);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            dismissVersionErrorRetryDialog();
                        }
                    });
            versionErrorRetryDialog.setCanceledOnTouchOutside(false);
        }
        versionErrorRetryDialog.show();
    }

    private void dismissVersionErrorRetryDialog() {
        if (versionErrorRetryDialog != null && versionErrorRetryDialog.isShowing()) {
            versionErrorRetryDialog.dismiss();
        }
    }

    private void showNewVersionDialog(List<Mu_UrUpdateInfo> list) {
        // Confirm follows the same three-way choice as the retry dialog. Unlike the retry dialog,
        // cancel still hands the list to the service worker.
        pendingNewVersionList = list;
        if (newVersionDialog == null) {
            newVersionDialog = new ConfirmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_FOUND_NEW_VERSION_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissNewVersionDialog();
                            Mu_UrUpdateInfo defaultInfo = downloadService.pickDefaultUpdate(pendingNewVersionList);
                            if (defaultInfo != null) {
                                pendingNewVersionList.add(defaultInfo);
                            }
                            if (downloadService.hasAnyUpdate(pendingNewVersionList)) {
                                downloadService.startDownloadBatch(2,
                                        downloadService.filterOutdated(pendingNewVersionList),
                                        getInfosByIds(pendingNewVersionList));
                            } else {
                                if (downloadService.hasDownloading()) {
                                    downloadService.stopDownloadForInitStart(pendingNewVersionList);
                                } else {
                                    handleUpdateList(pendingNewVersionList);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            dismissNewVersionDialog();
                            downloadService.startDownloadListOnWorker(pendingNewVersionList);
                        }
                    });
            newVersionDialog.setCanceledOnTouchOutside(false);
        }
        newVersionDialog.show();
    }

    private void dismissNewVersionDialog() {
        if (newVersionDialog != null && newVersionDialog.isShowing()) {
            newVersionDialog.dismiss();
        }
    }

    private void showBasePackageDialog(Mu_UrUpdateInfo info) {
        // The no-remind box starts checked, and back or an outside touch cannot close the dialog,
        // so the button is the only way out. The checked status goes to PreferenceStore2, then the
        // service is disabled before startDownloadAsync runs for the stored entry.
        pendingBaseInfo = info;
        if (basePackageDialog == null) {
            basePackageDialog = new WarmDialog(this,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_BASE_PACKAGE_POPUP_Text),
                    getResources().getString(R.string.LANG_BASE_PACKAGE_POPUP_Not_remind),
                    getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know));
            basePackageDialog.setConfirmListener(new WarmDialog.ConfirmListener() {
                @Override
                public void onResult(boolean checkStatus) {
                    PreferenceStore2.setMapUpdateDownloadBaseRemind(MapUpLoadActivity.this, checkStatus);
                    dismissBasePackageDialog();
                    downloadService.setEnabled(false);
                    downloadService.startDownloadAsync(pendingBaseInfo);
                }
            });
            basePackageDialog.setBackDismissible(false);
            basePackageDialog.setCanceledOnTouchOutside(false);
            basePackageDialog.setNoRemindChecked(true);
        }
        basePackageDialog.show();
    }

    private void dismissBasePackageDialog() {
        if (basePackageDialog != null && basePackageDialog.isShowing()) {
            basePackageDialog.dismiss();
        }
    }

    public List<Mu_UrUpdateInfo> getInfosByIds(List<Mu_UrUpdateInfo> ids) {
        // Resolves each input entry by urId to the instance held in updateInfoList. It keeps input
        // order, drops ids not present, and duplicates output for duplicated input. For example,
        // urIds [11, 99] with only 11 loaded give one entry.
        List<Mu_UrUpdateInfo> rusult = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Mu_UrUpdateInfo urUpdateInfo = findUpdateInfo(ids.get(i).getUrId());
            if (urUpdateInfo != null) {
                rusult.add(urUpdateInfo);
            }
        }
        return rusult;
    }

    private int indexOfUpdateId(int what) {
        // Linear scan that returns the first index with a matching urId, or -1 when none matches
        // or the list is empty.
        for (int i = 0; i < updateInfoList.size(); i++) {
            if (updateInfoList.get(i).getUrId() == what) {
                return i;
            }
        }
        return -1;
    }

    public Mu_UrUpdateInfo findUpdateInfo(int urid) {
        int index = indexOfUpdateId(urid);
        if (index != -1) {
            return updateInfoList.get(index);
        } else {
            return null;
        }
    }

    private void onLocationChanged2(AMapLocation aMapLocation) {
        // The location is always stored, but the local list is only recomputed once the service
        // has connected.
        location = aMapLocation;
        if (downloadService != null) {
            notifyLocationInfo();
        }
    }

    private void notifyLocationInfo() {
        // Returns early when the first local entry already shares the new adCode's two-character
        // prefix. Otherwise localInfoList is rebuilt with at most one entry, because the loop
        // stops at the first match, unlike loadDataAsync, which keeps every match.
        String adCode = location.getAdCode();
        if (localInfoList != null && localInfoList.size() > 0
                && isSameProvince(adCode, String.valueOf(localInfoList.get(0).getUrId()))) {
            return;
        }
        localInfoList = new ArrayList<>();
        for (int i = 0; i < updateInfoList.size(); i++) {
            int urId = updateInfoList.get(i).getUrId();
            if (urId != 0 && isSameProvince(adCode, String.valueOf(urId))) {
                localInfoList.add(updateInfoList.get(i));
                break;
            }
        }
        Log.d("MapUpLoadActivity", "notifyLocationInfo aMapLocation " + location.getAdCode());
        mapUpdateFragment.updateLocation(localInfoList, location);
    }

    private boolean isSameProvince(String adCode1, String adCode2) {
        // Both codes must be non-null and at least two characters long, otherwise the result is
        // false. Only the first two characters are compared: "320582" with "32" gives true, and
        // "3" with "31" gives false.
        if (adCode1 != null && adCode2 != null && adCode1.length() >= 2 && adCode2.length() >= 2) {
            String substring = adCode1.substring(0, 2);
            String substring2 = adCode2.substring(0, 2);
            return substring.equals(substring2);
        }
        return false;
    }

    public List<Mu_UrUpdateInfo> getFavoriteList() {
        // Rebuilds favoriteInfoList in updateInfoList order, overwriting the field, and returns
        // that same list object.
        favoriteInfoList = new ArrayList<>();
        for (int i = 0; i < updateInfoList.size(); i++) {
            if (isFavorite(updateInfoList.get(i).getUrId())) {
                favoriteInfoList.add(updateInfoList.get(i));
            }
        }
        return favoriteInfoList;
    }

    private void refreshFavoritesView() {
        mapUpdateFragment.updateCollection(getFavoriteList());
    }

    private void refreshInfos() {
        // refreshInfos reloads the service's list before redrawing the manager fragment.
        // refreshAll only resets the views and does not call the service.
        downloadService.reloadUpdateList();
        mapUpdateManagerFragment.updateList(null);
    }

    private void refreshAll() {
        mapUpdateFragment.resetAdapters();
        mapUpdateManagerFragment.updateList(null);
    }

    private void updateProgress(Mu_UrUpdateInfo info) {
        // Updates only the first entry with the same urId. With a positive speed the incoming
        // progress object replaces the stored one. Otherwise only step and percent are copied into
        // the existing object, and its other fields are kept.
        for (int i = 0; i < updateInfoList.size(); i++) {
            if (updateInfoList.get(i).getUrId() == info.getUrId()) {
                if (info.getProgress().getSpeed() > 0) {
                    updateInfoList.get(i).setProgress(info.getProgress());
                } else {
                    updateInfoList.get(i).getProgress().setUpdatingStep(info.getProgress().getUpdatingStep());
                    updateInfoList.get(i).getProgress().setPercent(info.getProgress().getPercent());
                }
                break;
            }
        }
    }

    private void startNetworkCheck() {
        if (CommonUtils2.NetworkUtils.isWifi(this)) {
            downloadService.startAutoDownload();
        }
    }

    public void startDownloadFlow() {
        // Clearing initCancelled stops a previous cancel from blanking the next load. The
        // initializing dialog is shown before NdsUpdateManager.onMapUploadInitialized, and
        // onRefresh dismisses it.
        initCancelled = false;
        prepareProgressDialog(typeInitialize);
        NdsUpdateManager.getInstance().onMapUploadInitialized(this);
    }

    private void handleUpdateList(List<Mu_UrUpdateInfo> updateInfoList) {
        // The list is stored even when the context is not bonded. The manager is reset to
        // uninitialized, the restart is armed and the flow is started only when the context is
        // bonded.
        pendingUpdateList = updateInfoList;
        if (MapTokenBranch.getInstance().isBondedContext(this)) {
            NdsUpdateManager.getInstance().setInitialized(false);
            needsDownloadRestart = true;
            startDownloadFlow();
        }
    }

    public String mapCarCode(String code) {
        // Codes of four or more characters have their first character replaced: "1" for a coding
        // value starting "VW", "2" for one starting "SK", otherwise "X". For example, "A1B2" with
        // a "VW..." value gives "11B2". Shorter codes are returned unchanged, and a null code
        // throws NullPointerException.
        if (code.length() >= 4) {
            String chPrefix = "X";
            if (carTypePrefix != null) {
                if (carTypePrefix.startsWith("VW")) {
                    chPrefix = "1";
                } else if (carTypePrefix.startsWith("SK")) {
                    chPrefix = "2";
                }
            }
            code = chPrefix + code.substring(1);
        }
        return code;
    }

    private void initCarType() {
        // PreferenceStore is created once and reused. The coding value is read again on every
        // call, so isConnect type 102 picks up a changed value.
        if (settingsHelper == null) {
            settingsHelper = new PreferenceStore(this);
        }
        carTypePrefix = settingsHelper.getCodingValue();
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // For request code 100, location restarts when CommonUtils2.allZero accepts the
                // grant results; PackageManager.PERMISSION_GRANTED is 0. Other request codes are
                // ignored.
                if (CommonUtils2.allZero(grantResults)) {
                    MapLocation.getInstance(this).startLocation(this, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is dropped while NdsUpdateManager.isThrottlePassed returns false.
        if (!NdsUpdateManager.isThrottlePassed()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_common_title_back:
                finish();
                break;
            case R.id.bt_setting:
                startActivity(new Intent(this, MapSettingActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // Position 0 shows the update list and 1 shows the manager; other positions are ignored.
        if (position == 0) {
            showFragment(mapUpdateFragment, "MapUpdateFragment");
        } else if (position == 1) {
            showFragment(mapUpdateManagerFragment, "MapUpdateMangerFragment");
        }
    }

    @Override
    public void onRefresh() {
        // The initializing dialog is dismissed first. If no async load started, the restart flag
        // is cleared so a later load does not restart a stale list. The timeout toast is armed
        // only when no location is known yet.
        dismissProgressDialog(typeInitialize);
        boolean loading = initDatas();
        if (!loading) {
            needsDownloadRestart = false;
        }
        if (location == null) {
            startLocationTimeout();
        }
    }

    @Override
    public void onSyncingChanged(boolean syncing) {
        // Both fragments receive the current service on every change; the flow is restarted only
        // when syncing is true.
        mapUpdateFragment.setDownloadService(downloadService);
        mapUpdateManagerFragment.onServiceConnected(downloadService);
        if (syncing) {
            startDownloadFlow();
        }
    }

    @Override
    public void onInitializedChanged(boolean initialized) {
    }

    @Override
    public void onSyncStateChanged(boolean needSync) {

    }

    @Override
    public void onTokenChanged(MapUpdateInfo info) {
        // urId 0 shows nothing; any other value opens the service error dialog.
        if (info.getUrId() != 0) {
            showServiceErrorDialog(info);
        }
    }

    @Override
    public void onEvent(int what, Object object) {
        // Each code shows or dismisses a progress dialog, opens a confirm dialog, or updates the
        // fragments and reloads. object is cast to a single Mu_UrUpdateInfo or to a list depending
        // on the code, and a mismatched type throws ClassCastException. Unlisted codes are
        // ignored.
        switch (what) {
            // Codes 102, 103, 104, 128, 130 and 135 push one entry to the update fragment and then
            // reload through refreshInfos; most also close the progress dialog that was open.
            case 102:
                dismissProgressDialog(typePrepareDownload);
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 103:
                dismissProgressDialog(typePrepareStop);
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 104:
                dismissProgressDialog(typePrepareDownload);
                CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 105:
                dismissProgressDialog(typePrepareDownload);
                // Code 105 merges the progress into the master entry before the adapters are
                // reset.
                updateProgress((Mu_UrUpdateInfo) object);
                mapUpdateFragment.resetAdapters();
                refreshInfos();
                break;
            case 106:
                mapUpdateFragment.resetAdapters();
                refreshInfos();
                break;
            case 107:
                mapUpdateFragment.resetAdapters();
                refreshInfos();
                break;
            case 108:
                prepareProgressDialog(typePrepareStop);
                break;
            case 110:
                prepareProgressDialog(typePrepareClean);
                break;
            case 111:
                dismissProgressDialog(typePrepareClean);
                // For code 111, a null object means there is no single entry to update, so all
                // adapters are reset instead.
                if (object != null) {
                    mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                } else {
                    mapUpdateFragment.resetAdapters();
                }
                refreshInfos();
                break;
            case 115:
                showCellularDownloadDialog((Mu_UrUpdateInfo) object);
                break;
            case 116:
                showSpaceNotEnoughDialog();
                break;
            case 118:
                showCellularUpdateDialog((List<Mu_UrUpdateInfo>) object);
                break;
            case 120:
                dismissProgressDialog(typePrepareClean);
                // Code 120 replaces the master list only when the object is non-null, then
                // rebuilds the favourite and local lists from it.
                if (object != null) {
                    updateInfoList = (List<Mu_UrUpdateInfo>) object;
                }
                refreshFavoriteLists();
                break;
            case 122:
                // Code 122 restarts the flow only for a bonded context.
                if (MapTokenBranch.getInstance().isBondedContext(this)) {
                    startDownloadFlow();
                }
                break;
            case 123:
                CommonUtils2.showShortToast(this, getResources().getString(R.string.LANG_ADD_DOWNLOAD_TOAST_Text));
                break;
            case 125:
                showFoundUpdateDialog();
                break;
            case 126:
                showVersionErrorDialog((List<Mu_UrUpdateInfo>) object);
                break;
            case 127:
                showBasePackageDialog((Mu_UrUpdateInfo) object);
                break;
            case 128:
                dismissProgressDialog(typePrepareDownload);
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 129:
                dismissProgressDialog(typePrepareStop);
                break;
            case 130:
                dismissProgressDialog(typePrepareDownload);
                showWifiUnableDialog();
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 131:
                showVersionErrorRetryDialog((List<Mu_UrUpdateInfo>) object);
                break;
            case 132:
                showNewVersionDialog((List<Mu_UrUpdateInfo>) object);
                break;
            case 133:
                handleUpdateList((List<Mu_UrUpdateInfo>) object);
                break;
            case 135:
                mapUpdateFragment.updateInfo((Mu_UrUpdateInfo) object);
                refreshInfos();
                break;
            case 136:
                showSyncingDialog();
                break;
            case 137:
                dismissProgressDialog(typePrepareClean);
                mapUpdateFragment.resetAdapters();
                refreshInfos();
                break;
            case 140:
                prepareProgressDialog(typePrepareDownload);
                break;
            case 142:
                dismissProgressDialog(typePrepareDownload);
                break;
            case 144:
                refreshAll();
                break;
            case 145:
                dismissProgressDialog(typePrepareStop);
                dismissProgressDialog(typePrepareClean);
                break;
            default:
                break;
        }
    }

    @Override
    public MapUpLoadActivity getMapActivity() {
        return this;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        onLocationChanged2(aMapLocation);
    }

    @Override
    public void isConnect(boolean isConnect, int type) {
        // Only type 102 is handled, and the isConnect flag is not read.
        if (type == 102) {
            initCarType();
            refreshAll();
        }
    }

    public void requestDownload(Mu_UrUpdateInfo urUpdateInfo) {
        // The listeners are created per call because they capture urUpdateInfo. The dialog is
        // built once, and its listeners are reassigned before each show. A null urUpdateInfo means
        // download all, through the fragment's dialog.
        WarmDialog.ConfirmListener listener = new WarmDialog.ConfirmListener() {
            // 确定
            @Override
            public void onResult(boolean checkedStatus) {
                settingsHelper.setMapUpdateWarmStatus(checkedStatus);
                if (urUpdateInfo == null) {
                    mapUpdateFragment.showDownloadAllDialog();
                } else {
                    downloadService.startDownloadAsync(urUpdateInfo);
                }
            }
        };
        WarmDialog.NoRemindListener remindListener = new WarmDialog.NoRemindListener() {
            // 不再提示
            @Override
            public void onResult(boolean checkedStatus) {
                settingsHelper.setMapUpdateWarmStatus(checkedStatus);
            }
        };
        // Both listeners store their checked status as the warm status read here. Once it is true,
        // requests skip the dialog and act directly.
        boolean mapUpdateWarmStatus = settingsHelper.getMapUpdateWarmStatus();
        if (!mapUpdateWarmStatus) {
            if (mapVersionDialog == null) {
                mapVersionDialog = new WarmDialog(this,
                        R.style.CommonDialog,
                        getResources().getString(R.string.LANG_MAP_VERSION_POPUP_Text),
                        true,
                        getResources().getString(R.string.LANG_MAP_VERSION_POPUP_Yes),
                        true,
                        getResources().getString(R.string.LANG_MAP_VERSION_POPUP_No));
                mapVersionDialog.setBackDismissible(false);
                mapVersionDialog.setCanceledOnTouchOutside(false);
            }
            mapVersionDialog.setConfirmListener(listener);
            mapVersionDialog.setNoRemindListener(remindListener);
            mapVersionDialog.show();
        } else {
            if (urUpdateInfo == null) {
                mapUpdateFragment.showDownloadAllDialog();
            } else {
                downloadService.startDownloadAsync(urUpdateInfo);
            }
        }
    }

    public class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores a null intent or action and any other action. It refreshes only when the new
            // locale check differs from the stored flag.
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                boolean notChinese = CommonUtils2.isNotChineseLocale(MapUpLoadActivity.this);
                if (isChineseLanguage != notChinese) {
                    Log.d("MapUpLoadActivity", "onReceive languageChanged");
                    isChineseLanguage = notChinese;
                    refreshLanguage();
                }
            }
        }
    }

    class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Checks location on the Timer thread and posts the toast through runOnUiThread, since
            // a toast needs a Looper thread. If a fix has arrived, nothing happens.
            if (location == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils2.showShortToast(MapUpLoadActivity.this, getResources().getString(R.string.seek_failed));
                    }
                });
            }
        }
    }
}
