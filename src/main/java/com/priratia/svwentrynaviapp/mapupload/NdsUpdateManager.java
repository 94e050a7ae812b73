/*
 * Runs the native map-update library through NdsIuInterface for a single shared instance.
 * initEnvironment builds the working directory paths and, if bundled data is missing, copies it
 * from assets on a background thread. initNds then sets up the native side, and the cloud-sync
 * threads fetch version numbers, with per-region fetch, stop and clean calls on top. Background
 * work posts integer-coded messages to a Handler, which either continues the start-up chain (codes
 * 0, 3, 4, 5) or fans out to the registered state and progress listeners. Most cloud calls first
 * check refresh credentials and call fetchToken when they are absent, then retry once after a -304
 * result. The static directory fields must be set by initEnvironment before isReady or initNds
 * reads them.
 */
package com.priratia.svwentrynaviapp.mapupload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;
import com.priratia.svwentrynaviapp.mapupload.collection.RegionNameTable;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapUpdateInfo;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.jni.Mu_AuthInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_CAInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_NetSettingInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;
import com.priratia.vwentrynaviapp.core.jni.NdsIuInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NdsUpdateManager implements MapTokenManager.AccessTokenCallback {

    /**
     * Timestamp of the last call that isThrottlePassed let through; starts at 0, so the first call
     * passes.
     */
    public static long lastCallTime = 0;

    public static void log(String log) {
        Log.d("NdsIuInterfaceManager", log);
    }

    /**
     * These paths are static and stay null until initEnvironment fills them; hasNdsData,
     * hasTokenData and initNds all read them, so initEnvironment has to run first.
     */
    private static String baseDir = null;//APP目录
    private static String dataDir = null;//数据目录
    private static String configDir = null;//配置文件目录
    private static String globeDir = null;

    private static String tokenDir = null;
    private static String liveCertName = "v2-entrynavi-live.crt";
    private static String certFileName = "fvw.cer";

    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static NdsUpdateManager instance = null;

    /**
     * Last progress snapshot, overwritten by onUpdateStatus.
     */
    private int updateStatus;
    private int updatePercent;
    private int updateSpeed;
    private int updateRegionId;
    /**
     * Passed as the first argument to every progress listener, ahead of region, status, percent
     * and speed.
     */
    private int errorCode;

    private Context context = null;
    private List<OnMapProgressListener> progressListeners = null;
    private List<StateListener> stateListeners = null;

    /**
     * Once set to true, initNds returns at once without touching the native layer again;
     * setInitialized can change it from outside.
     */
    private boolean initialized = false;
    /**
     * Set from the result of syncVersionWithCloud; isSyncing does not read it, only the two flags
     * below.
     */
    private boolean syncing = false;
    /**
     * Each of these two flags is true only while its cloud call is running, and together they make
     * up isSyncing, which the sync threads use to skip starting a second run.
     */
    private boolean cloudSyncing = false;
    private boolean realTimeSyncing = false;

    private DownloadService downloadService = null;

    /**
     * Together with stopRegionId, this skips a repeat native stop for a region whose stop call is
     * still running.
     */
    private boolean stoppingRegion = false;
    private int stopRegionId = 0;
    private PreferenceStore versionHelper = null;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * calls getInstance. Codes: 0 and 3 continue start-up after the asset copy, 1 refreshes, 2
     * reports progress, 4 and 5 start sync threads, 6 carries a Boolean and 7 carries a
     * MapUpdateInfo.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Readiness is checked again because the asset copy may not have produced
                    // every directory; if it is still not ready, the token path stops here without
                    // any message.
                    if (isReady()) {
                        checkTokenOnCreate();
                    }
                    break;
                case 1:
                    notifyRefresh();
                    break;
                case 2:
                    notifyProgress();
                    break;
                case 3://检查地图更新
                    if (isReady()) {
                        checkMapUploadOnCreate();
                    } else {
                        // On the map-update path, a failed copy is reported to the user instead of
                        // being dropped without notice.
                        Toast.makeText(context, context.getResources().getString(R.string.initialize_NdsManager_Faild), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4://获取新的地图更新的版本
                    syncMapUploadOnCreate();
                    break;
                case 5:
                    syncOnCreate();
                    break;
                case 6:
                    // msg.obj is the boxed Boolean put there by postSyncingChanged; it is unboxed
                    // here on the handler thread.
                    handleSyncingChanged((Boolean) msg.obj);
                    break;
                case 7:
                    notifyTokenChanged((MapUpdateInfo) msg.obj);
                    break;
            }
        }
    };

    static {
        // Both libraries load when the class is first initialized, before any NdsIuInterface call
        // can run; if either is missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("nds_lib_interface_entrynavi");
        System.loadLibrary("NdsIuInterface");
    }

    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Either condition counts as finished: for example, step 3 with percent 100 returns true, and
     * so does step 4 with percent 40.
     */
    public static boolean isUpdateFinished(Mu_UrUpdateInfo info) {
        return info.getProgress().getUpdatingStep() == 4 || info.getProgress().getPercent() == 100;
    }

    public boolean isSyncing() {
        // True only while syncVersionWithCloud or syncVersionInRealTime is in progress on some
        // thread.
        return isRealTimeSyncing() || isCloudSyncing();
    }

    public boolean isRealTimeSyncing() {
        return realTimeSyncing;
    }

    public boolean isCloudSyncing() {
        return cloudSyncing;
    }

    /**
     * 临时停止同步
     */
    public boolean isSyncDisabled() {
        // Always returns false, so the sync threads always take the cloud-sync branch.
        return false;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public static NdsUpdateManager getInstance() {
        if (instance == null)
            instance = new NdsUpdateManager();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, not the caller's context. The token check runs only for a
     * bonded context with data already in place; otherwise initEnvironment starts the copy and
     * message 0 resumes this path.
     */
    public void onAppCreate(Context context) {
        log("onApplicationCreateWithNds");
        this.context = context.getApplicationContext();
        if ((MapTokenBranch.getInstance().isBondedContext(this.context)) && initEnvironment(false)) {
            checkTokenOnCreate();
        }
    }

    /**
     * Same as onAppCreate but without the bonded check up front; when data must first be copied,
     * message 3 resumes this path once the copy ends.
     */
    public void onMapUploadInitialized(Context context) {
        if (this.context == null)
            this.context = context.getApplicationContext();
        log("onMapUploadInitialized");
        if (initEnvironment(true)) {
            checkMapUploadOnCreate();
        }
    }

    /**
     * 刷新Token
     */
    private void checkTokenOnCreate() {
        // When no refresh credentials exist, the token is requested asynchronously with this
        // object as the callback, and onAccessTokenParsed posts message 5 to reach syncOnCreate.
        // Otherwise the sync starts directly.
        log("checkTokenOnCreate");
        if (initNds() && (MapTokenBranch.getInstance().isBondedContext(context))) {
            //检查refresh是否存在
            if (!MapTokenBranch.getInstance().hasRefreshCredentials(context)) {
                MapTokenManager.getInstance().requestAccessToken(context, this);
            } else {
                syncOnCreate();
            }
        }
    }

    /**
     * 刷新token，取得版本号
     */
    private void checkMapUploadOnCreate() {
        log("checkTokenMapUploadOnCreate");
        if (initNds()) {
            // With no bonded context there is nothing to sync, so listeners are only told to
            // refresh.
            if (!MapTokenBranch.getInstance().isBondedContext(context)) {
                notifyRefresh();
            } else {
                //检查refresh是否存在
                if (!MapTokenBranch.getInstance().hasRefreshCredentials(context)) {
                    // The callback branches on the token type. Type 0 stores the alias, pushes new
                    // auth info to the native layer and posts 4 to start the version sync. Type 1
                    // posts 7 so listeners see the token. Type 2 clears both aliases and the bond
                    // value. Every type except 0 then posts a refresh.
                    MapTokenManager.getInstance().requestAccessToken(context, new MapTokenManager.AccessTokenCallback() {

                        @Override
                        public void onAccessTokenParsed(MapUpdateInfo updateInfo) {
                            switch (updateInfo.getType()) {
                                case 0:
                                    MapTokenBranch.getInstance().saveAccessAlias(context, updateInfo.getName());
                                    configureAuthInfo();
                                    handler.sendEmptyMessage(4);
                                    // The return skips the refresh below, because
                                    // syncMapUploadOnCreate posts its own refresh when its thread
                                    // ends.
                                    return;
                                case 1:
                                    sendMessage(7, updateInfo);
                                    break;
                                case 2:
                                    MapTokenBranch.getInstance().clearRefreshAlias(context);
                                    MapTokenBranch.getInstance().clearAccessAlias(context);
                                    PreferenceStore2.setConnectionBondCarCodingValue(context, null);
                                    break;
                            }
                            handler.sendEmptyMessage(1);
                        }
                    });
                } else {
                    syncMapUploadOnCreate();
                }
            }
        }
    }

    /**
     * 启动后台同步检查
     */
    private void syncOnCreate() {
        log("syncOnCreate");
        // The network and cloud calls run off the handler thread. downloadService must already be
        // set, since it is dereferenced here whenever the sync returns 0 or -106.
        new Thread() {
            public void run() {
                super.run();
                if (CommonUtils2.isNetworkAvailable(context) && !isSyncing()) {
                    if (!isSyncDisabled()) {
                        int state = syncVersionWithCloud();
                        if ((state == 0) || (state == -106)) {
                            downloadService.checkServerVersion();
                        }
                    } else {
                        downloadService.checkServerVersion();
                    }
                }
                // The refresh is posted on every exit of the thread, even with no network, so
                // listeners always get an update on the handler thread.
                handler.sendEmptyMessage(1);
            }
        }.start();

    }

    private void syncMapUploadOnCreate() {
        log("syncMapUploadOnCreate");
        new Thread() {
            public void run() {
                super.run();
                if (CommonUtils2.isNetworkAvailable(context)) {
                    //检查更新
                    if (isSyncing()) {
                        // This exit skips the trailing refresh message, unlike the no-network
                        // case.
                        return;
                    }
                    int serverVersion;
                    if (!isSyncDisabled()) {
                        //与云端同步
                        int state = syncVersionWithCloud();
                        if (state == 0) {
                            //获取当前同步版本
                            serverVersion = getServerVersion(context);
                            log("mapCheckUpdateVersion serverVersion: " + serverVersion);
                            if (serverVersion > 0) {
                                //更新当前同步版本
                                PreferenceStore2.setMapUpdateNewVersion(context, serverVersion);
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Idempotent once it succeeds. Each attempt first releases native state, then sets the base
     * directory and language and initializes with the data and config directories. CA, network and
     * auth setup follow only when Mu_Initialize returns 0; on any other result the flag stays
     * false and the next call repeats the whole sequence.
     */
    public boolean initNds() {
        if (initialized) {
            return initialized;
        }
        //释放资源
        int state = release();
        log("Mu_Release :" + state);

        //设置配置文件目录
        state = NdsIuInterface.Mu_SetConfiguration(baseDir);
        log("configResult :" + state);
        //设置语言环境
        state = NdsIuInterface.Mu_SetConfiguration_language(CommonUtils2.isNotChineseLocale(context) ? 182 : 31);
        log("configLanguageResult :" + state);

        //初始化数据和配置文件
        state = NdsIuInterface.Mu_Initialize(dataDir, configDir);
        log("Mu_Initialize :" + state);
        if (state == 0) {
            initialized = true;
            //设置证书
            setCaInfo();
            //设置网络超时时间和重试次数
            setNetSettings();
            //配置认证信息
            configureAuthInfo();
        } else {
            initialized = false;
        }
        return initialized;
    }

    public void setNetSettings() {
        Mu_NetSettingInfo netSettingInfo = new Mu_NetSettingInfo();
        // Retry counts are 1 for both connect and download; the download timeout works out to 4 *
        // 3600 = 14400.
        netSettingInfo.setNetConnectTimeout(15);
        netSettingInfo.setNetConnectRetryTimes(1);
        netSettingInfo.setDlRetryTimes(1);
        netSettingInfo.setDlTimeout(4 * 3600);
        int state = NdsIuInterface.Mu_SetNetSettingInfo(netSettingInfo);
        log("Mu_SetNetSettingInfo :" + state);
    }

    /**
     * Called after each native initialization and after each successful token fetch, so the native
     * layer always holds the latest stored access alias. When no alias is stored, only the URL is
     * set; the native result is only logged.
     */
    public void configureAuthInfo() {
        Mu_AuthInfo authInfo = new Mu_AuthInfo();
        authInfo.setUrl(PreferenceStore2.getMapUpdateAccessUrl(context));
        String tokenAlias = MapTokenBranch.getInstance().loadAccessAlias(context);
        log("setToken:" + (tokenAlias != null));
        if (tokenAlias != null)
            authInfo.setToken(tokenAlias);
        //配置认证信息
        Log.e("NdsInterfaceManager", "NdsInterfaceManager Mu_SetAuthInfoResult :" + setAuthInfo(authInfo));
    }

    /**
     * This and the other notify methods do nothing when no listener is registered, and call
     * listeners in the order they were added.
     */
    public void notifyRefresh() {
        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onRefresh();
        }
    }

    public void notifyTokenChanged(MapUpdateInfo updateInfo) {
        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onTokenChanged(updateInfo);
        }
    }

    public void notifyInitializedChanged(boolean initialized) {
        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onInitializedChanged(initialized);
        }
    }

    public void notifySyncStateChanged(boolean state) {
        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onSyncStateChanged(state);
        }
    }

    /**
     * Routes the change through message 6 so that stopping downloads and calling listeners happen
     * on the handler thread, even when fetchToken calls this from a sync thread.
     */
    public void postSyncingChanged(boolean syncing) {
        sendMessage(6, syncing);
    }

    private void handleSyncingChanged(boolean syncing) {
        // On false, downloads are stopped before any listener hears of it, and this happens even
        // when no listeners are registered.
        if (!syncing) {
            downloadService.stopAllDownloads();
        }

        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onSyncingChanged(syncing);
        }
    }

    /**
     * The list is created on the first add; contains uses equals, so adding the same listener
     * twice keeps a single entry.
     */
    public void addStateListener(StateListener listener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        if (stateListeners == null || stateListeners.size() == 0) {
            return;
        }
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Same lazy creation and duplicate check as for state listeners.
     */
    public void addProgressListener(OnMapProgressListener listener) {
        if (progressListeners == null) {
            progressListeners = new ArrayList<>();
        }
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void notifyProgress() {
        if (progressListeners == null || progressListeners.size() == 0) {
            return;
        }

        for (int i = 0; i < progressListeners.size(); i++) {
            progressListeners.get(i).onProgress(
                    errorCode, updateRegionId, updateStatus, updatePercent, updateSpeed);
        }
    }

    /**
     * Only the latest values are kept. If several updates arrive before message 2 is handled, each
     * message reports the current snapshot, so listeners can get the newest values more than once
     * and miss the ones in between.
     */
    public void onUpdateStatus(int infoType, int percent, int speed, int current, int errorCode) {
        this.updateStatus = infoType;
        this.updatePercent = percent;
        this.updateSpeed = speed;
        this.updateRegionId = current;
        this.errorCode = errorCode;
        handler.sendEmptyMessage(2);
    }

    /**
     * 实时获取云端最新版本号，未初始化时返回0
     */
    public int getServerVersion(Context context) {
        // Also returns 0 when syncVersionInRealTime fails on the token or gets back no data, so
        // callers treat 0 as "no version".
        if (!initialized) {
            return 0;
        }
        int version = syncVersionInRealTime();
        log("getVersionInRealTime:" + version);
        return version;
    }


    /**
     * 与云端同步
     */
    public int syncVersionWithCloud() {
        // Returns the native state when it is 0 or -106, either on the first call or on the one
        // retry after -304; every other outcome returns -301. For example, first call -304, token
        // type 0, retry -106: the method returns -106 and sets syncing to true. cloudSyncing is
        // cleared on every exit path.
        int failedState = -301;
        log("Mu_SyncVersionWithCloud");
        cloudSyncing = true;
        //检查refresh是否存在
        if (!MapTokenBranch.getInstance().hasRefreshCredentials(context)) {
            // Types 1 and 2 end the sync before any native call; type 0 and any other type go on
            // to Mu_SyncVersionWithCloud.
            MapUpdateInfo mapUpdateInfo = fetchToken();
            switch (mapUpdateInfo.getType()) {
                case 1:
                case 2:
                    cloudSyncing = false;
                    return failedState;
            }
        }

        int state = NdsIuInterface.Mu_SyncVersionWithCloud(1);
        log("Mu_SyncVersionWithCloud result: " + state);
        if ((state == 0) || (state == -106)) {
            setSyncing(true);
            cloudSyncing = false;
            return state;
        } else {
            setSyncing(false);
            // -304: token过期
            if (state == -304) {
                //重新刷新一次
                MapUpdateInfo mapUpdateInfo = fetchToken();
                // Only type 0 triggers the single retry; for types 1 and 2, fetchToken has already
                // done its side effects, and the method falls through to -301.
                switch (mapUpdateInfo.getType()) {
                    case 0:
                        state = NdsIuInterface.Mu_SyncVersionWithCloud(1);
                        log("Mu_SyncVersionWithCloud result2: " + state);
                        if ((state != 0) && (state != -106)) {
                            setSyncing(false);
                        } else {
                            setSyncing(true);
                            //同步成功
                            cloudSyncing = false;
                            return state;
                        }
                        break;
                }
            }
            cloudSyncing = false;
        }
        return failedState;
    }

    /**
     * Blocks on a synchronous token request, then acts on the type. Type 0 stores the alias and
     * reconfigures native auth. Type 1 posts message 7 so listeners get the token on the handler
     * thread. Type 2 clears both aliases and the bond value and posts syncing false, which stops
     * all downloads. The same info is returned so callers can branch on the same type.
     */
    public MapUpdateInfo fetchToken() {
        MapUpdateInfo updateInfo = MapTokenManager.getInstance().requestTokenSync(context);
        switch (updateInfo.getType()) {
            case 0:
                MapTokenBranch.getInstance().saveAccessAlias(context, updateInfo.getName());
                configureAuthInfo();
                break;
            case 1:
                sendMessage(7, updateInfo);
                break;
            case 2:
                MapTokenBranch.getInstance().clearAccessAlias(context);
                MapTokenBranch.getInstance().clearRefreshAlias(context);
                //清除gid缓存
                PreferenceStore2.setConnectionBondCarCodingValue(context, null);
                postSyncingChanged(false);
                break;
        }
        return updateInfo;
    }

    public boolean isTokenExpired(int state) {
        return state == -304;
    }

    /**
     * 获取所有的地图更新列表
     */
    public List<Mu_UrUpdateInfo> getUpdateInfoList() {
        // Returns an empty list when the native list is null or empty, and null as soon as any
        // entry has a package size of zero or less; in that case no version is stored. Each entry
        // gets its localized region name, the entry with urId 0 is set aside, and the rest are
        // sorted and come first. For example, ids 0, 5 and 3 with equal spelling come back as 5,
        // 3, 0.
        List<Mu_UrUpdateInfo> updateInfos = NdsIuInterface.Mu_GetUrUpdateInfoList(1, 1, 100);
        List<Mu_UrUpdateInfo> totalInfos = new ArrayList<>();
        if (updateInfos == null || updateInfos.size() <= 0) {
            return totalInfos;
        }
        List<Mu_UrUpdateInfo> otherInfos = new ArrayList<>();
        Mu_UrUpdateInfo globeInfo = null;
        for (int i = 0; i < updateInfos.size(); i++) {
            Mu_UrUpdateInfo updateInfo = updateInfos.get(i);
            //设置区域名字
            String regionName = RegionNameTable.getInstance().getRegionName(
                    updateInfo.getUrId(), CommonUtils2.isNotChineseLocale(context));
            updateInfo.setUrName(regionName);
            updateInfo.getFirstSpell();
            updateInfo.getSpell();

            if (updateInfo.getUpdatePackageSize() <= 0) {
                return null;
            }
            if (updateInfo.getUrId() == 0) {
                globeInfo = updateInfo;
            } else {
                otherInfos.add(updateInfo);
            }
        }

        if (totalInfos != null) {
            sortUpdateInfos(otherInfos);
            totalInfos.addAll(otherInfos);
            if (globeInfo != null) {
                totalInfos.add(globeInfo);
            }
        }

        if (totalInfos != null && totalInfos.size() > 0) {
            // The stored version comes from the first sorted non-zero region; it comes from the
            // urId 0 entry only when that is the only entry.
            int versionCode = totalInfos.get(0).getToVersion();
            PreferenceStore2.setMapUpdateVersion(context, versionCode);
        }

        return totalInfos;
    }

    /**
     * 根据地域ID获取区域更新的信息
     *
     * @param urId
     */
    public Mu_UrUpdateInfo getUpdateInfo(int urId) {
        // The name from RegionNameTable replaces whatever name the native record had, using the
        // current locale.
        Mu_UrUpdateInfo updateInfo = NdsIuInterface.Mu_GetUrUpdateInfo(1, 1, urId);
        //设置区域名字
        String regionName = RegionNameTable.getInstance().getRegionName(urId, CommonUtils2.isNotChineseLocale(context));
        updateInfo.setUrName(regionName);
        return updateInfo;
    }

    /**
     * Returns -1 when the token check gives type 1, and -304 when it gives type 2. After a native
     * -304, type 0 leads to one retry, type 2 forces -304, and type 1 leaves the original -304.
     * Any other native result is returned as it is.
     */
    public int fetchUpdateRegion(int regionId) {
        if (!MapTokenBranch.getInstance().hasRefreshCredentials(context)) {
            MapUpdateInfo mapUpdateInfo = fetchToken();
            switch (mapUpdateInfo.getType()) {
                case 0:
                    break;
                case 1:
                    return -1;
                case 2:
                    return -304;
            }
        }
        int state = NdsIuInterface.Mu_FetchUpdateRegion(1, regionId);
        if (isTokenExpired(state)) {
            MapUpdateInfo mapUpdateInfo = fetchToken();
            switch (mapUpdateInfo.getType()) {
                case 0:
                    state = NdsIuInterface.Mu_FetchUpdateRegion(1, regionId);
                    break;
                case 2:
                    state = -304;
                    break;
            }
        }
        return state;
    }

    /**
     * A second request for the same region while its native stop is still running returns 0
     * without a call. A request for a different region goes through and replaces stopRegionId.
     */
    public int stopUpdateRegion(int regionId) {
        int state = 0;
        if (!stoppingRegion || stopRegionId != regionId) {
            stopRegionId = regionId;
            stoppingRegion = true;
            state = NdsIuInterface.Mu_StopUpdateRegion(1, regionId);
            stoppingRegion = false;
        }
        return state;
    }

    public int cleanUpdateRegion(int regionId) {
        return NdsIuInterface.Mu_CleanUpdateRegion(1, 1, regionId);
    }

    public int cleanFetchPackage(Mu_UrUpdateInfo info) {
        return NdsIuInterface.Mu_CleanFetchPackage(1, 1,
                info.getUrId(), info.getVersion(), info.getToVersion());
    }

    /**
     * initNds calls this before each initialization attempt.
     */
    public int release() {
        return NdsIuInterface.Mu_Release();
    }


    /**
     * 1.判断Token是否存在,不存在获取token
     * 2.实时访问云端,取得最新版本号
     * 默认产品为1
     */
    private int syncVersionInRealTime() {
        // Returns element 0 of the native array, or 0 when there is no token, when the array is
        // empty, or when it is still null after one token refresh and retry. A null first result
        // triggers fetchToken; only type 0 leads to the retry. realTimeSyncing is cleared on every
        // return.
        realTimeSyncing = true;
        int version = 0;
        //检查refresh是否存在
        if (!MapTokenBranch.getInstance().hasRefreshCredentials(context)) {
            MapUpdateInfo mapUpdateInfo = fetchToken();
            switch (mapUpdateInfo.getType()) {
                case 0:
                    break;
                case 1:
                case 2:
                    realTimeSyncing = false;
                    return version;
            }
        }
        //实时访问云端,取得最新版本号
        int[] versionInfos = NdsIuInterface.Mu_SyncVersionInRealTime(1, 0, 1);
        if (versionInfos == null) {
            MapUpdateInfo mapUpdateInfo = fetchToken();
            switch (mapUpdateInfo.getType()) {
                case 0:
                    //重新获取版本
                    versionInfos = NdsIuInterface.Mu_SyncVersionInRealTime(1, 0, 1);
                    realTimeSyncing = false;
                    if (versionInfos == null || versionInfos.length == 0) {
                        return version;
                    } else {
                        return versionInfos[0];
                    }
            }
            realTimeSyncing = false;
            return version;
        } else {
            if (versionInfos.length == 0) {
                realTimeSyncing = false;
                return version;
            }
        }
        realTimeSyncing = false;
        return versionInfos[0];
    }

    /**
     * Passes straight through; configureAuthInfo only logs the returned code.
     */
    public int setAuthInfo(Mu_AuthInfo info) {
        return NdsIuInterface.Mu_SetAuthInfo(info);
    }

    /**
     * Both CDN slots get the same embedded PEM text; the two service slots come from the methods
     * below. The native result is logged and returned; initNds ignores it.
     */
    public int setCaInfo() {
        Mu_CAInfo info = new Mu_CAInfo();

        String leaf = "-----BEGIN CERTIFICATE-----\nMIIDdTCCAl2gAwIBAgILBAAAAAABFUtaw5QwDQYJKoZIhvcNAQEFBQAwVzELMAkG\nA1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\nb3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw05ODA5MDExMjAw\nMDBaFw0yODAxMjgxMjAwMDBaMFcxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\nYWxTaWduIG52LXNhMRAwDgYDVQQLEwdSb290IENBMRswGQYDVQQDExJHbG9iYWxT\naWduIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDaDuaZ\njc6j40+Kfvvxi4Mla+pIH/EqsLmVEQS98GPR4mdmzxzdzxtIK+6NiY6arymAZavp\nxy0Sy6scTHAHoT0KMM0VjU/43dSMUBUc71DuxC73/OlS8pF94G3VNTCOXkNz8kHp\n1Wrjsok6Vjk4bwY8iGlbKk3Fp1S4bInMm/k8yuX9ifUSPJJ4ltbcdG6TRGHRjcdG\nsnUOhugZitVtbNV4FpWi6cgKOOvyJBNPc1STE4U6G7weNLWLBYy5d4ux2x8gkasJ\nU26Qzns3dLlwR5EiUWMWea6xrkEmCMgZK9FGqkjWZCrXgzT/LCrBbBlDSgeF59N8\n9iFo7+ryUp9/k5DPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E\nBTADAQH/MB0GA1UdDgQWBBRge2YaRQ2XyolQL30EzTSo//z9SzANBgkqhkiG9w0B\nAQUFAAOCAQEA1nPnfE920I2/7LqivjTFKDK1fPxsnCwrvQmeU79rXqoRSLblCKOz\nyj1hTdNGCbM+w6DjY1Ub8rrvrTnhQ7k4o+YviiY776BQVvnGCv04zcQLcFGUl5gE\n38NflNUVyRRBnMRddWQVDf9VMOyGj/8N7yy5Y0b2qvzfvGn9LhJIZJrglfCm7ymP\nAbEVtQwdpf5pLGkkeB6zpxxxYu7KyJesF12KwvhHhm4qxFYxldBniYUr+WymXUad\nDKqC5JlR3XC321Y9YeRq4VzW9v493kHMB65jUr9TU/Qr6cf9tveCX4XSQRjbgbME\nHMUfpIBvFSDJ3gyICh3WZlXi/EjJKSZp4A==\n-----END CERTIFICATE-----";
        info.setNewCDNCAContent(leaf);
        info.setOldCDNCAContent(leaf);
        info.setNewServiceCAContent(getNewServiceCa(context));
        info.setOldServiceCAContent(getOldServiceCa(context));
        int result = NdsIuInterface.Mu_SetCAInfo(info);
        log("Mu_SetCAInfoResult: " + result);
        return result;
    }

    public String getNewServiceCa(Context context) {
        String ca = null;
        // The switch has only a default branch, so every region code gives the same text; the
        // lookup still creates versionHelper on its first use.
        switch (getRegionCode(context)) {
            default:
                //头证书
                ca = "-----BEGIN CERTIFICATE-----\nMIIDdTCCAl2gAwIBAgILBAAAAAABFUtaw5QwDQYJKoZIhvcNAQEFBQAwVzELMAkG\nA1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\nb3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw05ODA5MDExMjAw\nMDBaFw0yODAxMjgxMjAwMDBaMFcxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\nYWxTaWduIG52LXNhMRAwDgYDVQQLEwdSb290IENBMRswGQYDVQQDExJHbG9iYWxT\naWduIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDaDuaZ\njc6j40+Kfvvxi4Mla+pIH/EqsLmVEQS98GPR4mdmzxzdzxtIK+6NiY6arymAZavp\nxy0Sy6scTHAHoT0KMM0VjU/43dSMUBUc71DuxC73/OlS8pF94G3VNTCOXkNz8kHp\n1Wrjsok6Vjk4bwY8iGlbKk3Fp1S4bInMm/k8yuX9ifUSPJJ4ltbcdG6TRGHRjcdG\nsnUOhugZitVtbNV4FpWi6cgKOOvyJBNPc1STE4U6G7weNLWLBYy5d4ux2x8gkasJ\nU26Qzns3dLlwR5EiUWMWea6xrkEmCMgZK9FGqkjWZCrXgzT/LCrBbBlDSgeF59N8\n9iFo7+ryUp9/k5DPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E\nBTADAQH/MB0GA1UdDgQWBBRge2YaRQ2XyolQL30EzTSo//z9SzANBgkqhkiG9w0B\nAQUFAAOCAQEA1nPnfE920I2/7LqivjTFKDK1fPxsnCwrvQmeU79rXqoRSLblCKOz\nyj1hTdNGCbM+w6DjY1Ub8rrvrTnhQ7k4o+YviiY776BQVvnGCv04zcQLcFGUl5gE\n38NflNUVyRRBnMRddWQVDf9VMOyGj/8N7yy5Y0b2qvzfvGn9LhJIZJrglfCm7ymP\nAbEVtQwdpf5pLGkkeB6zpxxxYu7KyJesF12KwvhHhm4qxFYxldBniYUr+WymXUad\nDKqC5JlR3XC321Y9YeRq4VzW9v493kHMB65jUr9TU/Qr6cf9tveCX4XSQRjbgbME\nHMUfpIBvFSDJ3gyICh3WZlXi/EjJKSZp4A==\n-----END CERTIFICATE-----\n";
                break;
        }
        return ca;
    }

    public String getOldServiceCa(Context context) {
        String ca = null;
        switch (getRegionCode(context)) {
            default:
                ca = "-----BEGIN CERTIFICATE-----\nMIIDdTCCAl2gAwIBAgILBAAAAAABFUtaw5QwDQYJKoZIhvcNAQEFBQAwVzELMAkG\nA1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\nb3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw05ODA5MDExMjAw\nMDBaFw0yODAxMjgxMjAwMDBaMFcxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\nYWxTaWduIG52LXNhMRAwDgYDVQQLEwdSb290IENBMRswGQYDVQQDExJHbG9iYWxT\naWduIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDaDuaZ\njc6j40+Kfvvxi4Mla+pIH/EqsLmVEQS98GPR4mdmzxzdzxtIK+6NiY6arymAZavp\nxy0Sy6scTHAHoT0KMM0VjU/43dSMUBUc71DuxC73/OlS8pF94G3VNTCOXkNz8kHp\n1Wrjsok6Vjk4bwY8iGlbKk3Fp1S4bInMm/k8yuX9ifUSPJJ4ltbcdG6TRGHRjcdG\nsnUOhugZitVtbNV4FpWi6cgKOOvyJBNPc1STE4U6G7weNLWLBYy5d4ux2x8gkasJ\nU26Qzns3dLlwR5EiUWMWea6xrkEmCMgZK9FGqkjWZCrXgzT/LCrBbBlDSgeF59N8\n9iFo7+ryUp9/k5DPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E\nBTADAQH/MB0GA1UdDgQWBBRge2YaRQ2XyolQL30EzTSo//z9SzANBgkqhkiG9w0B\nAQUFAAOCAQEA1nPnfE920I2/7LqivjTFKDK1fPxsnCwrvQmeU79rXqoRSLblCKOz\nyj1hTdNGCbM+w6DjY1Ub8rrvrTnhQ7k4o+YviiY776BQVvnGCv04zcQLcFGUl5gE\n38NflNUVyRRBnMRddWQVDf9VMOyGj/8N7yy5Y0b2qvzfvGn9LhJIZJrglfCm7ymP\nAbEVtQwdpf5pLGkkeB6zpxxxYu7KyJesF12KwvhHhm4qxFYxldBniYUr+WymXUad\nDKqC5JlR3XC321Y9YeRq4VzW9v493kHMB65jUr9TU/Qr6cf9tveCX4XSQRjbgbME\nHMUfpIBvFSDJ3gyICh3WZlXi/EjJKSZp4A==\n-----END CERTIFICATE-----\n";
                break;
        }
        return ca;
    }

    /**
     * The store is built from the context of the first call and reused afterwards, even when a
     * later call passes a different context.
     */
    private int getRegionCode(Context context) {
        if (versionHelper == null) {
            versionHelper = new PreferenceStore(context);
        }

        int region = 0;
        region = versionHelper.getSeverType();

        return region;
    }

    public String getFetchPackageFile(int urId) {
        return NdsIuInterface.Mu_GetFetchPackgeFile(1, urId);
    }

    /**
     * For a files dir F, this gives baseDir F/EntryNavi, dataDir F/EntryNavi/data/OriginalData/
     * and globeDir F/EntryNavi/data/OriginalData//GLOBE/, with a double slash since dataDir
     * already ends in one. Returns true only when everything is in place. Otherwise it starts the
     * copy and returns false, and the handler message sent after the copy continues the flow.
     */
    private boolean initEnvironment(boolean isMapUpdate) {
        baseDir = context.getFilesDir().getAbsolutePath() + "/EntryNavi";
        dataDir = baseDir + "/data/OriginalData/";
        configDir = baseDir + "/config/";
        globeDir = dataDir + "/GLOBE/";

        tokenDir = context.getFilesDir().getAbsolutePath() + "/token";
        if (isReady()) {
            return true;
        } else {
            copyAssetsAsync(isMapUpdate);
            return false;
        }
    }

    /**
     * Each part is rebuilt only when its check fails: the old directory is deleted, and for map
     * data the stored download records are dropped too. Then the assets are copied and the app
     * version code is stored, which makes the version check in hasNdsData and hasTokenData pass.
     */
    private void copyAssetsAsync(final boolean isMapUpdate) {
        new Thread() {
            public void run() {
                super.run();
                if (!hasNdsData()) {
                    log("Update MapUpdateAccessBase");
                    CommonUtils2.deletePath(baseDir);
                    //删除原来的下载记录
                    MapUpdateStore.getInstance(context).deleteAll();
                    copyAssets("EntryNavi", baseDir);
                    PreferenceStore2.setMapUpdateAccessBaseVersion(context, CommonUtils2.getVersionCode(context));
                }
                if (!hasTokenData()) {
                    log("Update MapUpdateAccessCaVersion");
                    CommonUtils2.deletePath(tokenDir);
                    copyAssets("token", tokenDir);
                    PreferenceStore2.setMapUpdateAccessCaVersion(context, CommonUtils2.getVersionCode(context));
                }
                // The flag chooses the resume point: message 0 goes back to the token check of
                // onAppCreate, message 3 to the map-upload check.
                if (!isMapUpdate) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    private boolean isReady() {
        return hasNdsData() && hasTokenData();
    }

    private boolean hasNdsData() {
        // All four directories must exist and the stored base version must be at least 0; a
        // partial copy therefore counts as missing, and the next start copies it again.
        return (new File(baseDir).exists() && new File(dataDir).exists() &&
                new File(configDir).exists() && new File(globeDir).exists() &&
                PreferenceStore2.getMapUpdateAccessBaseVersion(context) >= 0);
    }

    private boolean hasTokenData() {
        return (new File(tokenDir).exists() && (PreferenceStore2.getMapUpdateAccessCaVersion(context) >= 0));
    }

    /**
     * Sorts in place, in descending order of spelling because rhs is compared to lhs; for example
     * "b" comes before "a". Equal spellings fall back to descending urId.
     */
    private void sortUpdateInfos(List<Mu_UrUpdateInfo> infos) {
        Collections.sort(infos, new Comparator<Mu_UrUpdateInfo>() {
            @Override
            public int compare(Mu_UrUpdateInfo lhs, Mu_UrUpdateInfo rhs) {
                return compareUpdateInfo(lhs, rhs);
            }

            public int compareUpdateInfo(final Mu_UrUpdateInfo lhs, Mu_UrUpdateInfo rhs) {
                int result = rhs.getSpell().compareTo(lhs.getSpell());
                return (result == 0) ? compareVersion(lhs.getUrId(), rhs.getUrId()) : result;
            }
        });
    }

    private int compareVersion(int left, int right) {
        // Returns -1 when left is greater, so larger ids sort first: compareVersion(5, 3) is -1
        // and puts 5 ahead of 3.
        return (left > right) ? -1 : ((left < right) ? 1 : 0);
    }

    /**
     * 复制assets下的文件
     */
    public void copyAssets(String oldP, String newP) {
        // Copies an asset path recursively into newP. A name with a dot is copied as a file, and
        // any other name is walked as a subfolder. An empty listing only creates the target
        // directory. A failure to list returns without copying anything; an I/O failure on one
        // entry is printed and the loop moves on to the next entry.
        String fileNames[] = null;
        try {
            fileNames = context.getAssets().list(oldP);
        } catch (IOException e) {
            return;
        }
        if (fileNames.length == 0) {
            File dir = new File(newP);
            if (!dir.exists()) {//没有路径
                dir.mkdirs();
            }
        } else {//还是文件夹
            File dir = new File(newP);
            if (!dir.exists()) {//没有路径
                if (!dir.mkdirs()) {
                }
            }
            for (int i = 0; i < fileNames.length; i++) {
                try {
                    // 如果后缀名中有"."就是文件，否则是文件夹
                    if (fileNames[i].contains(".")) {
                        File outFile = new File(dir, fileNames[i]);
                        // Robolectric's AssetManager lists nested files with their sub-folders.
                        outFile.getParentFile().mkdirs();
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        InputStream is;
                        if (oldP.length() != 0) {
                            is = context.getAssets().open(oldP + "/" + fileNames[i]);
                        } else {
                            is = context.getAssets().open(fileNames[i]);
                        }

                        // 创建写入的数据
                        OutputStream fos = new FileOutputStream(outFile);
                        // Copies in 1024-byte chunks until read returns 0 or -1.
                        byte[] buffer = new byte[1024];
                        int byteCount = 0;
                        while ((byteCount = is.read(buffer)) > 0)// 循环从输入流读取 buffer字节
                        {
                            fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                        }
                        is.close();
                        fos.close();
                    } else if (oldP.length() == 0) {// 如果是文件夹则递归调用
                        // With an empty source path, the child name alone is the asset path;
                        // otherwise it is joined to the parent path with "/".
                        copyAssets(fileNames[i], newP + "/" + fileNames[i] + "/");
                    } else {
                        copyAssets(oldP + "/" + fileNames[i], newP + "/" + fileNames[i] + "/");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendMessage(int msgWhat, Object object) {
        // Takes the Message from Android's pool instead of allocating a new one each time.
        Message msg = Message.obtain();
        msg.what = msgWhat;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    /**
     * Callback for the request started in checkTokenOnCreate. Type 0 stores the alias,
     * reconfigures auth and posts 5 to run syncOnCreate on the handler thread. Type 2 clears the
     * stored credentials. Type 1 is not handled here, unlike in fetchToken.
     */
    @Override
    public void onAccessTokenParsed(MapUpdateInfo updateInfo) {
        switch (updateInfo.getType()) {
            case 0:
                MapTokenBranch.getInstance().saveAccessAlias(context, updateInfo.getName());
                configureAuthInfo();
                handler.sendEmptyMessage(5);
                break;
            case 2:
                MapTokenBranch.getInstance().clearRefreshAlias(context);
                MapTokenBranch.getInstance().clearAccessAlias(context);
                //清除gid缓存
                PreferenceStore2.setConnectionBondCarCodingValue(context, null);
                break;
        }
    }

    /**
     * Passes when the current time is more than 500 ms away from lastCallTime in either direction,
     * and only then records the new time. For example, with last 1000, a call at 1300 gives -300
     * and fails, while a call at 1600 gives -600, passes and stores 1600.
     */
    public static boolean isThrottlePassed() {
        long now = System.currentTimeMillis();
        long duration = lastCallTime - now;
        if ((duration > 500) || (duration < -500)) {
            lastCallTime = now;
            return true;
        }
        return false;
    }

    /**
     * 进度监听
     */
    public interface OnMapProgressListener {
        /**
         * The argument order matches notifyProgress: errorCode, then the region id, status,
         * percent and speed taken from onUpdateStatus.
         */
        void onProgress(int errorCode, int urId, int updatingStep, int percent, int speed);
    }

    /**
     * onRefresh, onSyncingChanged and onTokenChanged reach listeners through the Handler; the
     * other two are called on whatever thread runs their notify method.
     */
    public interface StateListener {
        void onRefresh();

        void onSyncingChanged(boolean syncing);

        void onInitializedChanged(boolean succeed);

        void onSyncStateChanged(boolean state);

        void onTokenChanged(MapUpdateInfo updateInfo);
    }
}
