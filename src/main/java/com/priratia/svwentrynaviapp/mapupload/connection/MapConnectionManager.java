/*
 * Drives the upload of map region files and of a map config file from the phone to a connected
 * head unit, and reports progress to registered listeners. Callbacks from the upload client, the
 * token manager, the map update manager and the websocket transport arrive on other threads. Each
 * one posts a numbered Message to mHandler, which does the real work on one looper thread. An
 * upload runs as message 104, then startUpload, then a worker thread calling
 * MapUploadClient.uploadFile, while a Timer counts seconds that onProcess turns into a
 * remaining-time estimate. The static uploadTime counter stamps each upload, and the stop message
 * 109 advances it.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;
import com.priratia.svwentrynaviapp.mapupload.collection.RegionNameTable;
import com.priratia.svwentrynaviapp.mapupload.config.MapConfig;
import com.priratia.svwentrynaviapp.mapupload.config.MapConfigDao;
import com.priratia.svwentrynaviapp.mapupload.config.MapUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.usbaccessarylibrary.io.TransportCallback;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;
import com.priratia.vwentrynaviapp.core.userbehavi.UserBehaviorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MapConnectionManager implements MapUpdateManager.UpdateListener, MapUploadClient.ResultCallback, MapUploadParams.ParseResponseListener, MapTokenManager.MapTokenListener, TransportCallback {
    private static final String CLOUD_CACHE_DIR = "EntryNavi" + File.separator + "data" + File.separator + "tmp" + File.separator + "cloud_cache"
            + File.separator + "NAVI";
    /**
     * Set lazily by getInstance; once set, it is never cleared in this class.
     */
    private static MapConnectionManager sInstance = null;
    private static boolean sLogEnabled = true;
    /**
     * Counter passed to MapUploadClient.uploadFile with each upload. Message 104 passes its value
     * plus one without storing it, and message 109 advances it through nextUploadTime.
     */
    private static long uploadTime;
    private final static String FILE_SEPARATOR = File.separator;
    private Context mContext = null;
    private String mLabel = null;
    private boolean mSubscribed = false;
    private NdsUpdateManager mMapUploader = null;
    private List<UploadStatusListener> mListeners = null;
    /**
     * Set and cleared by notifyTransportProgress; also cleared on failure (113), on disconnect
     * (108) and in onReset.
     */
    private boolean mTransfering = false;
    /**
     * Created by startUpload and cancelled by resetUploadState, so at most one timer is kept here.
     */
    private Timer mProgressTimer = null;
    private TransferTimerTask mProgressTask = null;
    /**
     * Seconds counted since the last remaining-time estimate. The timer thread increments it, and
     * onProcess resets it to 0 after each estimate.
     */
    private int mTransferSeconds = 0;
    /**
     * Byte offset at the last estimate. It starts at the resume position, so bytes sent before a
     * resume do not count as transfer speed.
     */
    private long mStartSyncLength = 0;
    /**
     * File size in bytes, set in prepareUpload; it stays 0 when the region file does not exist.
     */
    private long mTotalLength = 0;
    /**
     * Read by callers as the last estimate; "--:--:--" means no estimate yet.
     */
    public String remainingTime = "--:--:--";
    public int progress = 0;
    /**
     * Id of the region being uploaded; -1 when idle after resetUploadState.
     */
    public int currentUrId = -1; //当前正在传输状态的行政区id
    private StringBuilder timeBuilder = new StringBuilder();
    /**
     * formatRemainingTime reuses this builder and formatter pair on every call, so the builder
     * must be emptied first.
     */
    private Formatter timeFormatter = new Formatter(timeBuilder, Locale.CHINA);
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String pendingSyncInfo = null;

    /**
     * Uses the application context so the singleton keeps no Activity alive. Registers this object
     * for parse, token and map-update callbacks and for websocket responses with id 101, while id
     * 103 goes straight to MapTokenManager.
     */
    public MapConnectionManager(Context context) {
        mContext = context.getApplicationContext();
        Logger.logError("MapConnectionManager", "MapConnectionManager context");
        Log.e("WebSocketWlanDividice", "MapConnectionManager setOnParseResponseListener");
        MapUploadParams.getInstance().setOnParseResponseListener(this);
        MapTokenManager.getInstance().setOnMapTokenResponseListener(this);
        MapUpdateManager.getInstance(mContext).setListener(this);
        ConnectViwiMananger.getInstantiation().addWebsocketResonse(101, this);
        ConnectViwiMananger.getInstantiation().addWebsocketResonse(103, MapTokenManager.getInstance());
    }

    public void setUploadTime(long time) {
        uploadTime = time;
    }

    /**
     * Post-increment: if uploadTime is 5, this returns 5 and leaves 6.
     */
    public long nextUploadTime() {
        return uploadTime++;
    }

    public static long getUploadTime() {
        return uploadTime;
    }

    public static void logDebug(String message) {
        if (sLogEnabled) Log.d("MapConnectionManager", message);
    }

    public static boolean isInstanceCreated() {
        return sInstance != null;
    }

    public boolean isTransfering() {
        return mTransfering;
    }

    public void setTransfering(boolean transfering) {
        mTransfering = transfering;
    }

    private void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    /**
     * The context is used only on the first call; later calls ignore it and return the existing
     * instance.
     */
    public static MapConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MapConnectionManager(context);
        }
        return sInstance;
    }


    /**
     * subscribeElement only starts a thread, so the subscription may still be in progress when the
     * config and province-list requests go out.
     */
    public void startSync() {
        subscribeElement();
        logDebug("create_element start");
        syncMapConfigIfNeeded();
        syncMapData();
    }

    /**
     * Does nothing when no province list URL is available. The reply comes back through onResult
     * with id 101 and is forwarded as message 102.
     */
    public void syncMapData() {
        String url = MapUploadParams.getInstance().getProvinceListUrl();
        if (url != null) {
            String createElementParams = MapUploadParams.getInstance().buildProvinceListJson(mContext);
            logDebug("syncMapdata: url:" + url + "; create_element:" + createElementParams);
            MapUploadClient.getInstance().uploadStringAsync(101, url, createElementParams, this);
        }
    }

    /**
     * Subscribes to the websocket and to token refresh on a new thread so the caller, often the
     * handler thread, is not blocked.
     */
    public void subscribeElement() {
        logDebug("subscribe_element");
        new Thread() {
            public void run() {
                super.run();
                MapConnectionManager.this.subscribeWebsocket();
                MapTokenManager.getInstance().subscribeRefreshToken();
            }
        }.start();
    }

    public void subscribeWebsocket() {
        ConnectViwiMananger.getInstantiation().subsribeWebsocket(MapUploadParams.getInstance().buildSubscribeJson(), 1000, 1000);
    }

    /**
     * Needs the region to exist in MapUpdateStore; otherwise it returns before any state is reset
     * or a timer is started. prepareUpload runs on the calling thread before the worker starts, so
     * progress fields are already reset when the first callbacks arrive.
     */
    public void startUpload(final TransferInfo transfer, final long currentUploadTime) {
        logDebug("uploadPronvince start urid:" + transfer.getRegionId() + "; offset:" + transfer.getPosition()
                + "; path:" + transfer.getFilePath());
        final String url = MapUploadParams.getInstance().getProvinceFileUrl();
        if (url != null) {
            if (MapUpdateStore.getInstance(mContext).findById(transfer.getRegionId(),CommonUtils2.isNotChineseLocale(mContext)) == null) {
                logDebug("uploadPronvince start error: mu_urUpdateInfo is null!");
                return;
            }
            prepareUpload(transfer);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    logDebug("reuqest start run ");
                    // Looks the region up again on the worker thread. The earlier check only
                    // guarded against a missing entry.
                    Mu_UrUpdateInfo mu_urUpdateInfo = MapUpdateStore.getInstance(mContext).findById(transfer.getRegionId(),CommonUtils2.isNotChineseLocale(mContext));
                    String filePath = mu_urUpdateInfo.getPath();
                    String md5 = mu_urUpdateInfo.getMD5();
                    // The MD5 is computed lazily and written back to the store, so later uploads
                    // of the same file skip hashing. If the file is missing, md5 stays empty or
                    // null and is sent that way.
                    if (md5 == null || md5.length() == 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            md5 = CommonUtils2.getFileMd5(file);
                            mu_urUpdateInfo.setMD5(md5);
                            MapUpdateStore.getInstance(mContext).updateMd5(mu_urUpdateInfo);
                        }
                    }
                    File file = new File(filePath);
                    HashMap<String, String> params = buildFileParams(transfer, file, md5);
                    logDebug("getProvinceFileParams :" + params.toString());
                    int fileSize = Integer.parseInt(params.get("CurrentFileSize"));
                    // A fresh upload reports nothing here. A resumed one reports its start
                    // percentage at once, e.g. position 250 of 1000 bytes gives 25% and time
                    // "00:00:00".
                    if (fileSize == 0 || transfer.getPosition() == 0) {
                        ;
                    } else {
                        int percent = transfer.getPosition() * 100 / fileSize;
                        int urid = Integer.parseInt(params.get("selectRegionID"));
                        logDebug("getProvinceFileParams :" + fileSize + " " + percent + " " + transfer.getPosition() + " " + urid);
                        progress = percent;
                        remainingTime = "00:00:00";
                        MapConnectionManager.this.postMessageArgs(105, urid, percent, "00:00:00");
                    }
                    // Upload request id 103 routes the final response to the 103 branch of
                    // onResult, and the transfer restarts from the saved position.
                    MapUploadClient.getInstance().uploadFile(true, 103, transfer.getRegionId(), url, params, file, transfer.getPosition(), MapConnectionManager.this, currentUploadTime);
                }
            }.start();
            // The timer starts after the worker thread, ticking first after one second and then
            // every second to feed mTransferSeconds.
            mProgressTimer = new Timer();
            mProgressTask = new TransferTimerTask();
            mProgressTimer.schedule(mProgressTask, 1000, 1000);
        }
    }

    /**
     * Records a behaviour event under the region's Chinese name. It then posts 113, which clears
     * mTransfering and tells listeners the status changed.
     */
    public void checkUploadEnd(TransferInfo transfer) {
        logDebug("chekIsUploadEnd start " + transfer.toString());
        String province = RegionNameTable.getInstance().getChineseName(transfer.getRegionId());
        UserBehaviorManager.getInstance(mContext).saveMothd(3, 100, 0, 0, province);
        postEmptyMessage(113);
    }

    /**
     * Malformed JSON is printed and dropped; valid content is handed to
     * MapUploadParams.handleEvent.
     */
    private void onReceiveNotification(String content) {
        logDebug("onReceiveNotification message:" + content);
        JSONObject event;
        try {
            event = new JSONObject(content);
            MapUploadParams.getInstance().handleEvent(event);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Describes a single-file upload, so total size and current size are both the file length. A
     * null transfer yields session and region ids of -1.
     */
    private HashMap<String, String> buildFileParams(TransferInfo transfer, File file, String md5) {
        HashMap<String, String> params = new HashMap<String, String>();
        int currentFileIndex = 1;
        int urId = -1;
        int sessionId = -1;
        if (transfer != null) {
            urId = transfer.getRegionId();
            sessionId = transfer.getSessionId();
        }
        params.put("priratiaSessionId", "" + sessionId);
        params.put("FileType", "1");
        params.put("selectRegionID", "" + urId);
        params.put("FileTotalSize", "" + file.length());
        params.put("FileTotalCount", "1");
        params.put("CurrentFileNum", currentFileIndex + "");
        params.put("CurrentFileName", file.getName());
        params.put("CurrentFileSeparator", "");
        params.put("CurrentFilePath", file.getPath());
        params.put("CurrentFileSize", file.length() + "");
        logDebug("md5:" + md5);
        params.put("CurrentFileMD5Code", md5);
        return params;
    }

    /**
     * Shows the dialog only while MainActivity is in front and the app is not in the background;
     * otherwise the ids are dropped. Ids with no store entry are skipped. FLAG_ACTIVITY_NEW_TASK
     * is required because the activity is started from the application context.
     */
    public void showUpdateDialog(List<Integer> urIdList) {
        if (MainActivity.isForeground && MyApp.getAppContext() != null
                && !CommonUtils2.isAppInBackground(MyApp.getAppContext())) {
            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < urIdList.size(); i++) {
                Mu_UrUpdateInfo mu_urUpdateInfo = MapUpdateStore.getInstance(mContext).findById(urIdList.get(i),CommonUtils2.isNotChineseLocale(mContext));
                if (mu_urUpdateInfo != null) {
                    names.add(mu_urUpdateInfo.getUrName());
                }
            }
            Intent intent = new Intent(mContext, MapUpdateDialogActivity.class);
            intent.putExtra("mapupdate_start_code", 1);
            intent.putStringArrayListExtra("mapupdate_start_extra_list", names);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }

    /**
     * The list is ignored; it only posts 113 so listeners refresh their status.
     */
    public void onUrListUpdated(List<Integer> urIdList) {
        postEmptyMessage(113);
    }

    /**
     * Joins region names with commas and then appends the localized success text, e.g. ids
     * resolving to A and B give "A,B" followed by that text.
     */
    public void showSyncSuccessToast(ArrayList<Integer> urIdList) {
        String result = "";
        for (int i = 0; i < urIdList.size(); i++) {
            Mu_UrUpdateInfo mu_urUpdateInfo = MapUpdateStore.getInstance(mContext).findById(urIdList.get(i),CommonUtils2.isNotChineseLocale(mContext));
            if (mu_urUpdateInfo != null) {
                if (i == urIdList.size() - 1) {
                    result += mu_urUpdateInfo.getUrName();
                } else {
                    result += mu_urUpdateInfo.getUrName() + ",";
                }
            }
        }
        result += mContext.getResources().getString(R.string.LANG_SYNC_SUCCESS_POPUP_Text);
        CommonUtils2.showShortToast(mContext, result);
    }

    /**
     * The toast is always shown. Downloads start only when auto-delete-after-sync is enabled. Each
     * entry carries just a region id, and id 0 is skipped.
     */
    private void downloadUpdates(ArrayList<Integer> urIdList) {
        showSyncSuccessToast(urIdList);
        if (PreferenceStore2.isAutoDeleteMapDataAfterSync(mContext) && urIdList.size() != 0) {
            List<Mu_UrUpdateInfo> mu_urUpdateInfos = new ArrayList<Mu_UrUpdateInfo>();
            for (int i = 0; i < urIdList.size(); i++) {
                int urId = urIdList.get(i);
                if (urId != 0) {
                    Mu_UrUpdateInfo mu_urUpdateInfo = new Mu_UrUpdateInfo();
                    mu_urUpdateInfo.setUrId(urId);
                    mu_urUpdateInfos.add(mu_urUpdateInfo);
                }
            }
            DownloadService.getInstance().startAllDownloads(mu_urUpdateInfos);
        }
    }

    /**
     * The version check is sent only when a local map config file exists.
     */
    public void syncMapConfigIfNeeded() {
        boolean mapFilesExists = MapUpdateManager.getInstance(mContext).hasLocalMap();
        if (mapFilesExists) {
            sendMapConfigVersionInfo();
        }
    }

    /**
     * The reply arrives in onResult with id 104 and is passed to MapUploadParams.handleUpdate,
     * which may lead to onUpdate(1) and a file upload.
     */
    public void sendMapConfigVersionInfo() {
        MapConfig mapConfig = MapConfigDao.getInstance(mContext).getMapConfig();
        String url = "/lcnsnavigation/mapconfig";
        String params = MapUploadParams.getInstance().buildMapConfigJson(mapConfig.getVersion());
        logDebug("MapConfigInfo_test sendMapConfigVersionInfo; url: " + url + ": params" + params);
        MapUploadClient.getInstance().uploadStringAsync(104, url, params, this);
    }

    /**
     * Runs on a new thread because hashing and uploading the file block. Nothing is sent when the
     * file is missing. The upload uses id 105 and offset 0, and stamps getUploadTime()+1 without
     * advancing the counter.
     */
    public void sendMapConfigFile() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                logDebug("reuqest start run ");
                String url = "/lcnsnavigation/fileMapconfig";
                String filePath = MapUpdateManager.getInstance(mContext).getMapFilePath();
                File file = new File(filePath);
                String md5 = "";
                if (file.exists()) {
                    md5 = CommonUtils2.getFileMd5(file);
                    HashMap<String, String> params = MapUploadParams.getInstance().buildFileParams(file, md5);
                    logDebug("MapConfigInfo_test sendMapConfigFile  url: " + url + "; params" + params);
                    MapUploadClient.getInstance().uploadFile(false, 105, -1, url, params, file, 0, MapConnectionManager.this, getUploadTime() + 1);
                }
            }
        }.start();
    }

    /**
     * All post helpers reuse pooled Messages and send them to mHandler, so the work runs on the
     * handler's looper thread and not on the callback thread.
     */
    private void postMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private void postMessageArg(int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    private void postMessageArgObj(int what, int arg1, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private void postMessageArgs(int what, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private void postUploadMessage(int what, TransferInfo transfer) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = transfer;
        mHandler.sendMessage(msg);
    }

    private void postEmptyMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this manager, so the
     * first getInstance call must come from a thread with a Looper. The message codes are separate
     * from the upload request ids used in onResult, e.g. message 105 is progress while request 105
     * is the config file upload.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json;
            TransferInfo info;
            super.handleMessage(msg);
            switch (msg.what) {
                case 101: {
                    startSync();
                }
                break;
                case 102: {
                    logDebug("MSG_CREATE_ELEMENT_CALLBACK:" + (msg.obj).toString());
                    try {
                        json = (JSONObject) msg.obj;
                        MapUploadParams.getInstance().onProgressReport(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
                case 104: {
                    // Stamps this upload with the counter plus one without storing the new value.
                    long currentUploadTime = getUploadTime();
                    currentUploadTime++;
                    info = (TransferInfo) msg.obj;
                    logDebug("MSG_NOTIFICATION_START_UPLOAD:" + info.getRegionId() + ";" + info.getSessionId() + ";" + info.getPosition() + ";" + info.getFilePath() + ";currentUploadTime:" + currentUploadTime);
                    startUpload(info, currentUploadTime);
                }
                break;
                case 105: {
                    logDebug("MSG_NOTIFICATION_UPLOAD_PROGRESS:urId:" + msg.arg1 + " ;progress:" + msg.arg2 + " ;lastTime:" + (msg.obj));
                    notifyTransportProgress(msg.arg1, msg.arg2, (msg.obj).toString());
                }
                break;
                case 106: {
                    info = (TransferInfo) msg.obj;
                    logDebug("MSG_NOTIFICATION_UPLOAD_RESULT_OK:" + info.getRegionId() + ";" + info.getFilePath());
                    checkUploadEnd(info);
                }
                break;
                case 107: {
                    logDebug("MSG_NOTIFICATION_ONTEXTMESSAGE:" + (msg.obj).toString());
                    onReceiveNotification((msg.obj).toString());
                }
                break;
                case 108: {
                    logDebug("MSG_NOTIFICATION_ONCLOSE");
                    notifyConnectChanged(false);
                }
                break;
                case 109: {
                    // Advances the counter before stopping the background upload.
                    long currentStopTime = nextUploadTime();
                    logDebug("MSG_NOTIFICATION_UPLOAD_STOP:urId:" + msg.arg1 + "; currentStopTime:" + currentStopTime);
                    MapUploadClient.getInstance().stopUploadInBackground();
                }
                break;
                case 111: {
                    downloadUpdates((ArrayList<Integer>) msg.obj);
                }
                break;
                case 112: {
                    showUpdateDialog((ArrayList<Integer>) msg.obj);
                }
                break;
                case 113: {
                    notifyTransferFailed();
                }
                break;
                case 114: {
                    String tokenValue = null;
                    if (msg.obj != null) {
                        tokenValue = (msg.obj).toString();
                    }
                    MapTokenBranch.getInstance().onTokenReceived(tokenValue);
                }
                break;
                case 115: {
                    int urId = msg.arg1;
                    // The value is an autoboxed boolean set by postMessageArgObj in onTokenResult.
                    boolean success = (Boolean) msg.obj;
                    MapTokenBranch.getInstance().onBondResult(urId, success);
                }
                break;
                case 116: {
                    int urId = msg.arg1;
                    String tokenValue = null;
                    if (msg.obj != null) {
                        tokenValue = (msg.obj).toString();
                    }
                    MapTokenBranch.getInstance().onTokenResult(urId, msg.arg2, tokenValue);
                }
                break;
                case 117: {
                    int urId = msg.arg1;
                    // Also an autoboxed boolean, posted from onUnbondResult.
                    boolean success = (Boolean) msg.obj;
                    MapTokenBranch.getInstance().onUnbondResult(urId, success);
                }
                break;
                case 118: {
                    sendMapConfigFile();
                }
                break;
                case 119: {
                    MapUpdateManager.getInstance(mContext).resumeDownload();
                }

                break;
                case 120: {
                    notifyStatusChanged();
                }
                break;
            }
        }
    };

    public interface UploadStatusListener {
        void onProgress(int urId, int precentage, String remainingTime2);

        void onStatusChanged();
    }

    /**
     * The list is created lazily, and a listener added twice is kept only once.
     */
    public void addListener(UploadStatusListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<UploadStatusListener>();
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(UploadStatusListener listener) {
        if (mListeners == null) return;
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }


    /**
     * Raises a status change only at transfer edges. For example, reports of 0, 50 and 100 set
     * transferring at 0, send no status change at 50, and clear it at 100. A first report of 100
     * while idle leaves the flag false but still notifies listeners.
     */
    private void notifyTransportProgress(int urId, int progress, String lastTime) {
        if (!isTransfering()) {
            if (progress != 100) {
                setTransfering(true);
            }
            notifyStatusChanged();
        } else {
            if (progress == 100) {
                setTransfering(false);
                notifyStatusChanged();
            }
        }
        logDebug("callBackTransportProgress1 urId:" + urId + ";progress:" + progress + "; isTransfering:" + isTransfering());
        if (mListeners != null) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onProgress(urId, progress, lastTime);
            }
        }
    }

    /**
     * Only the disconnected case changes the flag; true leaves mTransfering as it was.
     */
    private void notifyConnectChanged(boolean isConnected) {
        logDebug("callBackConnectStatusChanged isWlanConnected:" + isConnected);
        if (!isConnected) setTransfering(isConnected);
        if (mListeners != null) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onStatusChanged();
            }
        }
    }

    private void notifyTransferFailed() {
        setTransfering(false);
        logDebug("callBackTransgerFaildStatusChanged");
        if (mListeners != null) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onStatusChanged();
            }
        }
    }

    public void postConnectRefresh() {
        mHandler.sendEmptyMessage(120);
    }

    private void notifyStatusChanged() {
        logDebug("callBackConnectStatusChanged");
        if (mListeners == null) {
            return;
        }
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onStatusChanged();
        }
    }

    /**
     * Clears the previous timer and counters first. mTotalLength keeps its reset value of 0 when
     * the file is missing. The caller has already checked that the store entry exists.
     */
    private void prepareUpload(TransferInfo transfer) {
        resetUploadState();
        mTransferSeconds = 0;
        progress = 0;
        currentUrId = transfer.getRegionId();
        remainingTime = "--:--:--";
        mStartSyncLength = transfer.getPosition();
        Mu_UrUpdateInfo mu_urUpdateInfo = MapUpdateStore.getInstance(mContext).findById(transfer.getRegionId(),CommonUtils2.isNotChineseLocale(mContext));
        File file = new File(mu_urUpdateInfo.getPath());
        if (file.exists()) {
            mTotalLength = (int) file.length();
        }
    }

    /**
     * Called when an upload starts, when its response or null result arrives, and in onReset, so a
     * stale timer never keeps counting.
     */
    private void resetUploadState() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
        if (mProgressTask != null) {
            mProgressTask.cancel();
            mProgressTask = null;
        }
        mTransferSeconds = 0;
        remainingTime = "--:--:--";
        progress = 0;
        mStartSyncLength = 0;
        mTotalLength = 0;
        currentUrId = -1;
    }

    /**
     * Runs on the Timer's own thread and only increments the seconds counter that onProcess reads.
     */
    class TransferTimerTask extends TimerTask {
        @Override
        public void run() {
            mTransferSeconds++;
        }
    }

    /**
     * The builder is emptied first because Formatter appends to it. A non-positive value returns
     * the current remainingTime unchanged. For example, 3725 seconds gives 1 hour, 2 minutes, 5
     * seconds, so "01:02:05".
     */
    public String formatRemainingTime(long remainingSeconds) {
        String remainingTime3 = "";
        if (timeBuilder.length() > 0) {
            timeBuilder.delete(0, timeBuilder.length());
        }
        if (remainingSeconds <= 0) {
            return remainingTime;
        }
        long second3 = remainingSeconds % 60;
        long minute3 = (remainingSeconds / 60) % 60;
        long hour3 = (remainingSeconds / 3600);
        remainingTime3 = timeFormatter.format("%02d:%02d:%02d", hour3, minute3, second3).toString();
        return remainingTime3;
    }

    public void setPendingSyncInfo(String json) {
        pendingSyncInfo = json;
    }

    public String getPendingSyncInfo() {
        return pendingSyncInfo;
    }

    /**
     * Posts 119, so MapUpdateManager.resumeDownload runs on the handler thread.
     */
    @Override
    public void onFinished() {
        mHandler.sendEmptyMessage(119);
    }

    /**
     * Ignores a null config and sends the version check only when isWlanConnected reports 102.
     */
    @Override
    public void onConfigReceived(MapConfig config) {
        if (config == null) return;
        if (ConnectManager.getInstantiation().isWlanConnected() != 102) return;
        sendMapConfigVersionInfo();
    }

    /**
     * Dispatches by request id: 101 is the province list reply, 103 the finished region upload,
     * 104 the config version reply and 105 the config file reply. A response that is not JSON is
     * printed and nothing else happens, including the reset for 103.
     */
    @Override
    public void onResult(int id, int urId, String response) {
        logDebug("onResponse: id:" + id + "; response:" + response);
        try {
            if (response != null) {
                JSONObject responseData = new JSONObject(response);
                switch (id) {
                    case 101: {
                        postMessage(102, responseData);
                    }
                    break;
                    case 103: {
                        resetUploadState();
                        postConnectRefresh();
                        MapUploadParams.getInstance().handleResult(responseData);
                    }

                    break;
                    case 104: {
                        logDebug("MapConfigInfo_test sendMapConfigVersionInfo result: " + responseData.toString());
                        MapUploadParams.getInstance().handleUpdate(responseData);
                    }

                    break;
                    case 105: {
                        logDebug("MapConfigInfo_test sendMapConfigFile result: " + responseData.toString());
                    }
                    break;

                }
            } else {
                // A null response to a region upload is treated as the end of the transfer: state
                // is reset and listeners are told through 113.
                switch (id) {
                    case 103: {
                        resetUploadState();
                        ArrayList urIds = new ArrayList<Integer>();
                        urIds.add(urId);
                        onUrListUpdated(urIds);
                    }
                    break;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDownloadTask(TransferInfo transferInfo) {
        postUploadMessage(104, transferInfo);
    }

    @Override
    public void onProcess(int selectRegionID, int progress, int currnetSynchronizedLength) {
        logDebug("on_notification_upload_progress urId:" + selectRegionID
                + " ;process:" + progress + " ;synchronizedLength:" + currnetSynchronizedLength + "; currentSynchronizedLength" + mStartSyncLength + "; totalSynchronizedLength:" + mTotalLength + "; transferSecondCount:" + mTransferSeconds);
        // Example: total 1000 bytes, last offset 200, now 400, after 4 seconds. That is 200 new
        // bytes, 600 left, and 600*4/200 = 12 seconds, giving "00:00:12".
        long currentUploadedLength = currnetSynchronizedLength - mStartSyncLength;
        long totalUploadLength = mTotalLength;
        this.progress = progress;
        // With no second counted yet or no new bytes, the previous estimate is re-sent, so the
        // estimate never divides by zero.
        if (mTransferSeconds <= 0 || currentUploadedLength <= 0) {
            postMessageArgs(105, selectRegionID, progress, remainingTime);
        } else {
            // estimate from the bytes sent since the last estimate and the seconds counted meanwhile
            remainingTime = formatRemainingTime(((totalUploadLength - currnetSynchronizedLength) * mTransferSeconds) / currentUploadedLength);
            postMessageArgs(105, selectRegionID, progress, remainingTime);
            // Starts a new measuring window, so each estimate reflects only the most recent
            // interval's speed.
            mTransferSeconds = 0;
            mStartSyncLength = currnetSynchronizedLength;
        }
    }

    /**
     * Forwards the region id as message 109, which stops the background upload.
     */
    @Override
    public void onRegionStateChanged(int urId) {
        Log.d("MapConnectionManager", "MapConnectionManager on_notification_upload_stop urId:" + urId);
        postMessageArg(109, urId);
    }

    /**
     * A connected switch posts 111 (toast and optional downloads); otherwise it posts 112 (update
     * dialog).
     */
    @Override
    public void onSwitch(boolean isConnect, ArrayList<Integer> switchList) {
        if (isConnect) {
            postMessage(111, switchList);
        } else {
            postMessage(112, switchList);
        }
    }

    @Override
    public void onBondList(ArrayList<Integer> urlist) {
        onUrListUpdated(urlist);
    }

    /**
     * Only result 0 is acted on, via message 106; all other results are ignored here.
     */
    @Override
    public void onResult(int result, TransferInfo transferInfo) {
        logDebug("on_notification_upload_result: selectRegionID:" + transferInfo.getRegionId() + "; result:" + result + "; path:" + transferInfo.getFilePath());
        switch (result) {
            case 0: {
                postUploadMessage(106, transferInfo);
            }
        }
    }

    /**
     * Token callbacks are relayed through the handler so MapTokenBranch is always called on the
     * handler thread.
     */
    @Override
    public void onTokenResult(int urId, boolean success) {
        postMessageArgObj(115, urId, success);
    }

    @Override
    public void onRefreshToken(String token) {
        postMessage(114, token);
    }

    @Override
    public void onUnbondResult(int urId, boolean success) {
        postMessageArgObj(117, urId, success);
    }

    /**
     * Code 1 triggers the config file upload through message 118; other codes are ignored.
     */
    @Override
    public void onUpdate(int code) {
        if (code == 1) {
            mHandler.sendEmptyMessage(118);
        }
    }

    /**
     * Text from the transport is treated as a notification and parsed in onReceiveNotification via
     * 107; null is ignored.
     */
    @Override
    public void log(String message) {
        if (message != null) {
            postMessage(107, message);
        }
    }

    /**
     * Posts 101, which runs startSync again on the handler thread.
     */
    @Override
    public void onClosed() {
        logDebug("WebSocket.ConnectionHandler:onOpen()");
        postEmptyMessage(101);
    }

    /**
     * Clears upload, subscription and transfer state at once, then posts 108 so listeners are told
     * on the handler thread.
     */
    @Override
    public void onReset() {
        logDebug("WebSocket.ConnectionHandler:onClose()");
        resetUploadState();
        setSubscribed(false);
        setTransfering(false);
        postEmptyMessage(108);
    }
}
