/*
 * Runs map-region update downloads as an Android service. It keeps a queue of waiting region
 * infos, at most one fetch thread launched through reserveLaunch, and a main-thread Handler that
 * turns worker results into status events for registered listeners. Start requests pass
 * base-region, version, network, Wi-Fi and free-space checks, then either reserve the launch slot
 * and post message 101 or 139, or join the queue. A finished DownloadThread stores currentInfo and
 * posts 109 with a result code; the handler persists the info, raises events and starts the head
 * of the queue. A broadcast receiver stops everything when connectivity is lost, and starts auto
 * download when Wi-Fi connects.
 */
package com.priratia.svwentrynaviapp.about.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.mapupload.MapUpLoadActivity;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.TaskExecutor;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;
import com.priratia.svwentrynaviapp.mapupload.collection.RegionNameTable;
import com.priratia.svwentrynaviapp.mapupload.config.MapUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.jni.Mu_UpdateProgress;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;
import com.priratia.vwentrynaviapp.core.jni.NdsIuInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements NdsUpdateManager.OnMapProgressListener so that onProgress receives progress callbacks
 * for the running fetch; onCreate registers this service with NdsUpdateManager for them.
 */
public class DownloadService extends Service implements NdsUpdateManager.OnMapProgressListener {

    /**
     * Assigned as the last step of onCreate, so getInstance returns null until creation has
     * finished; runAutoDownload reaches cleanListItems through this field.
     */
    private static DownloadService instance = null;

    /**
     * Returned by onBind so that bound clients get this service object directly through
     * getService.
     */
    private DownloadBinder binder = new DownloadBinder();

    /**
     * Set true by DownloadThread before the fetch and false after it returns; onProgress also
     * clears it on its first callback, so the 105 event fires once per fetch rather than on every
     * progress tick.
     */
    private boolean downloading = false;

    /**
     * Set only from outside through setInitialized. It decides whether non-Wi-Fi starts post a
     * prompt (115 or 118) or just clear the queue, whether a new server version raises status 125
     * or a system notification, and whether the receiver sends 122 or 124.
     */
    private boolean initialized = false;

    /**
     * Info of the last finished fetch or clean. A worker thread writes it before posting 109 or
     * 111, and the handler reads it when that message runs, so the handler works on the info tied
     * to the most recent finish.
     */
    private Mu_UrUpdateInfo currentInfo = null;

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Region id to its fetch thread. putThread adds an entry on the main thread after the thread
     * starts, and the thread calls removeThread itself when its fetch returns.
     */
    private HashMap<Integer, DownloadThread> threads = new HashMap<Integer, DownloadThread>();

    /**
     * Raised when a thread launch is posted and lowered when the launched thread is registered.
     */
    private boolean launchPending = false;

    /**
     * Regions waiting for the launch slot, in order. enqueue keeps one entry per region id, and
     * checkNetworkAndNotify starts element 0 after each finished fetch.
     */
    private List<Mu_UrUpdateInfo> queue = new ArrayList<Mu_UrUpdateInfo>();

    /**
     * In-memory copy of the stored update list, ordered by prepareList. It is replaced as a whole
     * by handler message 144 and by reloadUpdateList, and it is searched by region id in the
     * lookup helpers.
     */
    private List<Mu_UrUpdateInfo> updateInfos = new ArrayList<Mu_UrUpdateInfo>();

    /**
     * Receivers of onEvent(status, obj). They are called on whatever thread calls notifyStatus;
     * the handler branches run on the main thread.
     */
    private List<StatusListener> statusListeners = new ArrayList<StatusListener>();

    /**
     * Batch to be cleaned after a refresh stop. startDownloadBatch and startDownloadBatchNow set
     * it before stopping the running thread, handler 109/119 passes it to cleanAndStartBatch, and
     * cleanBatchItems then replaces it with NdsUpdateManager's update list, which message 120
     * reports.
     */
    private List<Mu_UrUpdateInfo> pendingInfos = new ArrayList<Mu_UrUpdateInfo>();

    /**
     * Favourites saved by stopDownloadForInit and stopDownloadForInitStart; handler 109/134
     * reports this list with status 133 once the stopped thread has ended.
     */
    private List<Mu_UrUpdateInfo> stopInitList = new ArrayList<Mu_UrUpdateInfo>();

    /**
     * Favourite list recorded by the batch starters. Handler message 120 reads this field, not
     * msg.obj, to restart downloads (arg1 1) or report 133 (arg1 2); when it is null nothing
     * follows.
     */
    private List<Mu_UrUpdateInfo> callbackList = new ArrayList<Mu_UrUpdateInfo>();

    /**
     * Supplies the MapUpLoadActivity for favourites and region lookups; it is null until
     * setActivityProvider is called and again after clearActivityProvider.
     */
    private ActivityProvider activityProvider = null;

    private NotificationManager notificationManager = null;

    /**
     * Built once by buildNotification and reused; later calls only refresh its timestamp.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * startDownloadNow clears it after sending the base-region prompt 127, so that prompt is sent
     * at most once until setEnabled(true) is called.
     */
    private boolean enabled = true;

    private Bitmap notificationIcon = null;

    /**
     * Batch type saved by the batch starters. handler 109/119 reads it back through getState, so
     * the type survives the asynchronous thread stop.
     */
    private int state = 0;

    /**
     * Created on the first add; null means no progress listener was ever added.
     */
    private List<ProgressListener> progressListeners = null;

    // Dispatches worker results and status codes on the main thread
    private Handler handler = new Handler() {

        // The Handler is built with its no-argument constructor during service construction, so it
        // is bound to the main looper; branches therefore run one at a time, in the order the
        // messages were posted.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Posted with an info by startDownloadQueued or startAllDownloadsNow after
                // reserveLaunch succeeded; launching the thread clears launchPending.
                case 101:

                    launchDownloadThread((Mu_UrUpdateInfo) msg.obj);

                    break;

                // 106, 107 and 108 are relayed to listeners as bare statuses with no payload.
                case 106:

                    notifyStatus(106);

                    break;

                case 107:

                    notifyStatus(107);

                    break;

                case 108:

                    notifyStatus(108);

                    break;

                // A DownloadThread has finished. If its region is still queued, for example region
                // 0 launched while also queued by startAllDownloadsNow, it is removed and 107 is
                // raised; otherwise only its stop time is stamped. Status 129 is then sent before
                // arg1 picks the specific outcome.
                case 109:

                    if (isInQueue(currentInfo.getUrId())) {

                        removeFromQueue(currentInfo.getUrId());

                        notifyStatus(107);
                    } else {
                        markStopped(currentInfo.getUrId());
                    }

                    notifyStatus(129);

                    // arg1 is the code DownloadThread.run derived from the fetch result and the
                    // thread's mode.
                    switch (msg.arg1) {

                        // Fetch result 0: currentInfo already carries the package path and MD5 set
                        // by the thread, and saveUpdateInfo copies them into updateInfos and the
                        // store.
                        case 102:

                            saveUpdateInfo(currentInfo);

                            notifyStatusWithData(102, currentInfo);

                            break;

                        case 103:

                            saveUpdateInfo(currentInfo);

                            notifyStatusWithData(103, currentInfo);

                            break;

                        // Any other fetch result: the whole queue is cleared so nothing resumes,
                        // and then 116 or 104 is reported depending on the space check.
                        case 104: {

                            clearQueue();

                            markStopped(currentInfo.getUrId());

                            saveUpdateInfo(currentInfo);

                            // Bytes still needed are the package size minus the downloaded share.
                            // A 1,000,000-byte package at 40 percent gives 1,000,000 −
                            // 0.01·40·1,000,000 = 600,000; the cast truncates any fraction.
                            long needSaveSize = (long) (currentInfo.getUpdatePackageSize() - 0.01
                                    * currentInfo.getProgress().getPercent()
                                    * (double) currentInfo.getUpdatePackageSize());
                            if (!CommonUtils2.hasEnoughSpace(DownloadService.this, needSaveSize)) {
                                notifyStatusWithData(116, currentInfo);
                            } else {
                                notifyStatusWithData(104, currentInfo);
                            }

                            break;
                        }

                        // Reached when the thread was stopped in MODE_CANCEL_BY_USER; cleanUpdate
                        // removes the region's data and later posts 111.
                        case 112:
                            cleanUpdate(currentInfo);
                            break;

                        // Reached when the thread was stopped in MODE_CANCEL_FOR_REFRESH; the
                        // batch saved in state and pendingInfos is now cleaned, which the stop had
                        // been waiting for.
                        case 119:
                            saveUpdateInfo(currentInfo);
                            notifyStatusWithData(135, currentInfo);
                            cleanAndStartBatch(getState(), pendingInfos);
                            break;

                        // Fetch result -304; the queue is cleared and 128 is reported.
                        case 128:

                            clearQueue();

                            markStopped(currentInfo.getUrId());

                            saveUpdateInfo(currentInfo);

                            notifyStatusWithData(128, currentInfo);

                            break;

                        // Fetch result -403; listeners get 130 on Wi-Fi and 104 otherwise.
                        case 130:

                            clearQueue();

                            markStopped(currentInfo.getUrId());

                            saveUpdateInfo(currentInfo);

                            if (CommonUtils2.NetworkUtils.isWifi(DownloadService.this)) {
                                notifyStatusWithData(130, currentInfo);
                            } else {
                                notifyStatusWithData(104, currentInfo);
                            }

                            break;

                        // Reached when the thread was stopped in MODE_CANCEL_FOR_INIT; 103 is
                        // raised for the info, then 133 with the favourites stored by
                        // stopDownloadForInit.
                        case 134:
                            saveUpdateInfo(currentInfo);
                            notifyStatusWithData(103, currentInfo);
                            notifyStatusWithData(133, stopInitList);
                            break;

                        default:

                            break;
                    }
                    // Runs after every outcome. If a branch above cleared the queue nothing
                    // starts; otherwise the queue head resumes through startDownloadAsyncTask, now
                    // that the finished thread has left the map.
                    checkNetworkAndNotify();
                    break;

                // Posted by cleanUpdate once currentInfo has been refreshed; the connection sync
                // follows the event.
                case 111:

                    notifyStatusWithData(111, currentInfo);

                    refreshConnection();

                    break;

                case 115:

                    notifyStatusWithData(115, msg.obj);

                    break;

                case 116:

                    notifyStatusWithData(116, msg.obj);

                    break;

                case 118:

                    notifyStatusWithData(118, msg.obj);

                    break;

                // Posted by cleanBatchItems with arg1 set to the batch type. msg.obj only gates
                // the follow-up, and the list acted on is callbackList, so a type-0 batch from
                // startAllDownloads stops here.
                case 120:

                    notifyStatusWithData(120, pendingInfos);

                    refreshConnection();

                    if (msg.obj != null) {

                        List<Mu_UrUpdateInfo> list = callbackList;

                        if (list != null) {

                            switch (msg.arg1) {
                                case 1:

                                    startDownloadListAsync(list);

                                    break;

                                case 2:

                                    notifyStatusWithData(133, list);

                                    break;

                                default:

                                    break;
                            }
                        }
                    }

                    break;

                case 123:

                    notifyStatus(123);

                    break;

                // Sent by the network receiver when Wi-Fi connects; it starts the preference-gated
                // auto download.
                case 124:
                    startAutoDownload();

                    break;

                // arg1 carries the server version found by checkServerVersion.
                case 125:

                    onVersionChanged(msg.arg1);

                    break;

                case 126:

                    notifyStatusWithData(126, msg.obj);

                    break;

                case 127:

                    notifyStatusWithData(127, msg.obj);

                    break;

                case 129:

                    notifyStatus(129);

                    break;

                case 131:

                    notifyStatusWithData(131, msg.obj);

                    break;

                case 132:

                    notifyStatusWithData(132, msg.obj);

                    break;

                case 133:

                    notifyStatusWithData(133, msg.obj);

                    break;

                case 136:

                    notifyStatus(136);

                    break;

                // Posted by cleanListItems with the list to restart; startDownloadListOnWorker
                // starts it without another version check.
                case 137:

                    notifyStatus(137);

                    refreshConnection();

                    startDownloadListOnWorker((List<Mu_UrUpdateInfo>) msg.obj);

                    break;

                // Posted from worker paths that found no network; the toast is shown here on the
                // main thread.
                case 138:

                    CommonUtils2.showShortToast(DownloadService.this,
                            getResources().getString(R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));

                    break;

                // Posted by startAllDownloadsFor; arg1 is the type, which launchDownloadThreadFor
                // uses to decide on chaining an auto download.
                case 139:

                    launchDownloadThreadFor(msg.arg1, (Mu_UrUpdateInfo) msg.obj);

                    break;

                case 140:

                    notifyStatus(140);

                    break;

                case 142:

                    notifyStatus(142);

                    break;

                // refreshInfo and refreshInfoById build the new list on the caller's thread, but
                // the swap into updateInfos happens only here; until this message runs, readers
                // still see the previous list.
                case 144:

                    updateInfos = (List<Mu_UrUpdateInfo>) msg.obj;

                    notifyStatus(144);

                    break;

                case 145:

                    notifyStatus(145);

                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Latch so that message 124 is sent once per Wi-Fi connection. The first CONNECTED broadcast
     * while initialized sends it and sets the flag, repeats send nothing, and a broadcast that is
     * not connected resets it.
     */
    private boolean wifiAutoStarted = false;

    /**
     * Last connectivity seen, so that stopAllDownloads runs only on a change from connected to
     * disconnected, not on every disconnected broadcast.
     */
    private boolean networkAvailable = false;

    /**
     * Registered in onCreate. Each broadcast is ignored unless MapTokenBranch accepts the context;
     * only CONNECTIVITY_ACTION and ACTION_RECEIVER_CHECK_VERSION are acted on.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!MapTokenBranch.getInstance().isBondedContext(context)) {
                return;
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                if (CommonUtils2.isNetworkConnected(context)) {

                    networkAvailable = true;

                    boolean isInitialized = initialized;
                    if (isInitialized && activityProvider != null) {
                        MapUpLoadActivity activity = activityProvider.getMapActivity();

                        // When the activity holds no update data after the network returns,
                        // listeners get 122.
                        if (!activity.hasUpdateData()) {
                            log("call back initialize");
                            notifyStatus(122);
                        }
                    }

                } else {
                    // Downloads are stopped only when the network had been seen as available
                    // before this loss.
                    if (networkAvailable) {
                        log("mapStopDownloadAll");
                        stopAllDownloads();
                    }
                    networkAvailable = false;
                }

                // Network details come from the connectivity broadcast itself. Auto download also
                // needs the earlier check to have found the network connected.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo != null) {
                    boolean isWifyConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;

                    if (isWifyConnected && networkAvailable) {

                        log("BroadcastReceiver state wifi  net isconnected " + isWifyConnected);

                        if (!wifiAutoStarted && isInitialized()) {
                            log("BroadcastReceiver mapIsOnBindingUpload" + isInitialized());
                            handler.sendEmptyMessage(124);
                        }

                        wifiAutoStarted = true;

                    } else {
                        wifiAutoStarted = false;
                    }
                }
            } else if (ACTION_RECEIVER_CHECK_VERSION.equals(intent.getAction())) {
                // Check-version broadcasts are dropped when update notifications are disallowed;
                // checkUpdateOnConnect repeats this check and adds its own.
                if (!PreferenceStore2.isAllowUpdateNotification(context)) {
                    return;
                }
                checkUpdateOnConnect();

            }
        }

    };

    /**
     * Broadcast action that this receiver handles by running checkUpdateOnConnect.
     */
    public static final String ACTION_RECEIVER_CHECK_VERSION = "action.com.priratia.svwentrynaviapp.about" +
            ".update.check_new_version";

    private void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * False after setEnabled(false) and also while a thread is registered for region 0; only
     * startDownloadNow consults it.
     */
    public boolean isEnabled() {
        return enabled && !isDownloading(0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static DownloadService getInstance() {
        return instance;
    }

    /**
     * The filter lists four actions and the receiver stays registered until onDestroy.
     */
    private void registerNetworkReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_RECEIVER_CHECK_VERSION);
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    public void setActivityProvider(ActivityProvider provider) {
        activityProvider = provider;
    }

    public void clearActivityProvider() {
        activityProvider = null;
    }

    /**
     * Order matters: the receiver and progress listener are registered, the managers get this
     * service, restoreDownloads loads updateInfos, and only then is instance published, so a
     * non-null getInstance always has a loaded list.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");

        registerNetworkReceiver();

        NdsUpdateManager.getInstance().addProgressListener(this);
        NdsUpdateManager.getInstance().setDownloadService(this);

        AppUpdateManager.getInstance(this).setDownloadService(this);

        restoreDownloads();

        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // START_STICKY lets the system recreate the service after it is killed; onCreate then runs
        // restoreDownloads again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");

        unregisterNetworkReceiver();
    }

    /**
     * status is one of the numeric codes used throughout this class; obj is an info, a list or
     * null depending on the code.
     */
    public static interface StatusListener {
        public abstract void onEvent(int status, Object obj);
    }

    /**
     * Source of the MapUpLoadActivity whose favourites and update lists the auto-download and
     * base-region paths read.
     */
    public static interface ActivityProvider {

        public abstract MapUpLoadActivity getMapActivity();

    }

    public static void log(String msg) {
        Log.d("DownloadService", msg);
    }

    /**
     * Map data is synced through MapConnectionManager only while ConnectViwiMananger.ConnectSate
     * equals 102; otherwise this does nothing.
     */
    private void refreshConnection() {
        if (ConnectViwiMananger.ConnectSate == 102) {
            MapConnectionManager.getInstance(this).syncMapData();
        }
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Counts any thread not yet done, and a launch posted but not yet run. Finished threads remove
     * themselves, so this is normally the same as the map being non-empty.
     */
    public synchronized boolean hasDownloading() {

        if (launchPending) {
            return true;
        }
        if (threads != null) {
            for (Map.Entry<Integer, DownloadThread> entry : threads.entrySet()) {
                if (!entry.getValue().isDone()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the first thread not yet done in HashMap order. With the single launch slot this is
     * normally the one running info; it returns null when no thread is registered.
     */
    public synchronized Mu_UrUpdateInfo getDownloadingInfo() {

        if (threads != null) {
            for (Map.Entry<Integer, DownloadThread> entry : threads.entrySet()) {
                DownloadThread thread = entry.getValue();
                if (!thread.isDone()) {
                    return thread.getInfo();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Looks only at a thread registered under this id, so a launch that is posted but not yet run
     * counts as false here while hasDownloading counts it as true.
     */
    public synchronized boolean isDownloading(int regionId) {

        if (threads == null) {
            return false;
        } else {
            DownloadThread thread = threads.get(regionId);
            return thread != null && !thread.isDone();
        }
    }

    public synchronized boolean isInQueue(int regionId) {

        if (queue != null) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getUrId() == regionId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * refreshInfo runs first, so the region is also added to the store and a 144 refresh is
     * posted. A repeated id replaces its entry in place: queue [5, 9] plus 5 stays [5', 9], and
     * adding 7 then gives [5', 9, 7].
     */
    private synchronized void enqueue(Mu_UrUpdateInfo updateInfo) {

        refreshInfo(updateInfo);

        if (queue == null) {
            queue = new ArrayList<Mu_UrUpdateInfo>();
        }

        for (int i = 0; i < queue.size(); i++) {
            if (updateInfo.getUrId() == queue.get(i).getUrId()) {
                queue.set(i, updateInfo);
                return;
            }
        }

        queue.add(updateInfo);
    }

    /**
     * Removes only the first entry with this id and stamps its stop time; an id not in the queue
     * changes nothing.
     */
    private synchronized void removeFromQueue(int regionId) {

        if (queue != null) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getUrId() == regionId) {
                    saveStopTime(regionId, now);
                    queue.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Stamps the current time on the stored entry; a region missing from updateInfos is skipped
     * without error.
     */
    private void markStopped(int regionId) {
        int index = indexOfUpdate(regionId);
        if (index >= 0) {
            updateInfos.get(index).setLastStopTime(System.currentTimeMillis());
            MapUpdateStore.getInstance(this).updateLastStopTime(updateInfos.get(index));
        }
    }

    /**
     * Like markStopped but with a caller-supplied time, so a batch of entries can share one
     * timestamp.
     */
    private void saveStopTime(int regionId, long time) {
        int index = indexOfUpdate(regionId);
        if (index >= 0) {
            updateInfos.get(index).setLastStopTime(time);
            MapUpdateStore.getInstance(this).updateLastStopTime(updateInfos.get(index));
        }
    }

    /**
     * Adds the info to MapUpdateStore if absent, orders the result with prepareList and posts it
     * as 144; updateInfos changes only when that message runs on the handler thread.
     */
    private void refreshInfo(Mu_UrUpdateInfo updateInfo) {
        boolean isNotChinese = CommonUtils2.isNotChineseLocale(this);

        List<Mu_UrUpdateInfo> output = MapUpdateStore.getInstance(this).addInfoIfAbsent(updateInfo, isNotChinese);

        output = prepareList(output);

        sendObjMessage(144, output);
    }

    /**
     * Same as refreshInfo, but the store first removes the region; cleanUpdate, cleanBatchItems
     * and cleanListItems use it after deleting data.
     */
    private void refreshInfoById(int regionId) {
        boolean isNotChinese = CommonUtils2.isNotChineseLocale(this);

        List<Mu_UrUpdateInfo> output = MapUpdateStore.getInstance(this).removeById(regionId, isNotChinese);

        output = prepareList(output);

        sendObjMessage(144, output);
    }

    public boolean hasUpdate(int urId) {

        if (updateInfos != null) {
            for (int i = 0; i < updateInfos.size(); i++) {
                if (updateInfos.get(i).getUrId() == urId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True only when the region is in updateInfos and its target version differs from the stored
     * map version; a region not in the list gives false.
     */
    public boolean needsUpdate(Mu_UrUpdateInfo info) {

        if (updateInfos != null) {

            for (int i = 0; i < updateInfos.size(); i++) {
                Mu_UrUpdateInfo targetInfo = updateInfos.get(i);
                if (targetInfo.getUrId() == info.getUrId()) {
                    if (targetInfo.getToVersion() != PreferenceStore2.getMapUpdateVersion(this)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public Mu_UrUpdateInfo getUpdateInfo(int regionId) {

        int index = indexOfUpdate(regionId);
        if (index != -1) {
            return updateInfos.get(index);
        } else {
            return null;
        }
    }

    private int indexOfUpdate(int regionId) {

        for (int i = 0; i < updateInfos.size(); i++) {
            if (updateInfos.get(i).getUrId() == regionId) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasUpdates() {
        return updateInfos != null && updateInfos.size() > 0;
    }

    /**
     * True when at least one region of the given list has an entry in updateInfos. The parameter
     * has the same name as the pendingInfos field and hides it here.
     */
    public boolean hasAnyUpdate(List<Mu_UrUpdateInfo> pendingInfos) {

        if (updateInfos != null && updateInfos.size() > 0) {

            for (int i = 0; i < pendingInfos.size(); i++) {
                if (getUpdateInfo(pendingInfos.get(i).getUrId()) != null) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns a region-0 candidate only when a new version is known and the favourites lack region
     * 0. For example, with new version 20 and favourites [3, 5], a stored region 0 targeting 18 is
     * returned, one targeting 20 gives null, and a missing one is looked up in the activity.
     */
    public Mu_UrUpdateInfo pickDefaultUpdate(List<Mu_UrUpdateInfo> favoriteList) {

        int newVersion = PreferenceStore2.getMapUpdateNewVersion(DownloadService.this);
        if (newVersion == 0) {
            return null;
        } else {

            for (int i = 0; i < favoriteList.size(); i++) {
                if (favoriteList.get(i).getUrId() == 0) {
                    return null;
                }
            }

            Mu_UrUpdateInfo updateInfo = getUpdateInfo(0);
            if (updateInfo != null) {
                if (updateInfo.getToVersion() != newVersion) {
                    return updateInfo;
                }
            } else {

                if (activityProvider != null && activityProvider.getMapActivity() != null) {

                    return activityProvider.getMapActivity().findUpdateInfo(0);
                } else {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Maps each favourite to its updateInfos entry and keeps those whose target differs from the
     * new version; favourites without an entry are dropped, and the result is empty when no new
     * version is stored.
     */
    public List<Mu_UrUpdateInfo> filterOutdated(List<Mu_UrUpdateInfo> favoriteList) {
        List<Mu_UrUpdateInfo> output = new ArrayList<Mu_UrUpdateInfo>();

        int newVersion = PreferenceStore2.getMapUpdateNewVersion(DownloadService.this);
        if (newVersion == 0) {
            return output;
        }

        for (int i = 0; i < favoriteList.size(); i++) {
            Mu_UrUpdateInfo info = favoriteList.get(i);
            Mu_UrUpdateInfo targetInfo = getUpdateInfo(info.getUrId());
            if (targetInfo != null && targetInfo.getToVersion() != newVersion) {
                output.add(targetInfo);
            }
        }
        return output;
    }

    /**
     * onProgress receives each progress tick with the list index or -1; onStatusChanged receives
     * the info passed to saveUpdateInfo.
     */
    public static interface ProgressListener {
        public abstract void onProgress(int index, int urId, int updatingStep, int percent, int sepped);

        public abstract void onStatusChanged(Mu_UrUpdateInfo info);
    }

    /**
     * A listener already in the list is not added twice.
     */
    public void addMapOnDownloadedStatusChangedListener(ProgressListener listener) {
        if (progressListeners == null) {
            progressListeners = new ArrayList<ProgressListener>();
        }
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void removeMapOnDownloadedStatusChangedListener(ProgressListener listener) {

        if (progressListeners != null) {
            if (progressListeners.contains(listener)) {
                progressListeners.remove(listener);
            }
        }
    }

    /**
     * Returns the live list reference; because message 144 replaces the field, a caller keeping
     * this reference may later hold an outdated list.
     */
    public List<Mu_UrUpdateInfo> getUpdateList() {
        return updateInfos;
    }

    public void reloadUpdateList() {
        boolean isNotChinese = CommonUtils2.isNotChineseLocale(this);

        updateInfos = MapUpdateStore.getInstance(this).getAll(isNotChinese);
        updateInfos = prepareList(updateInfos);
    }

    /**
     * A speed of zero or less leaves the last speed in place. Listeners are notified even when the
     * region is not in updateInfos, with index -1, but nothing is persisted in that case.
     */
    public void updateProgress(int urId, int updatingStep, int percent, int speed) {

        int index = -1;
        for (int i = 0; i < updateInfos.size(); i++) {
            Mu_UrUpdateInfo info = updateInfos.get(i);
            if (urId == info.getUrId()) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            updateInfos.get(index).getProgress().setUpdatingStep(updatingStep);
            updateInfos.get(index).getProgress().setPercent(percent);
            if (speed > 0) {
                updateInfos.get(index).getProgress().setSpeed(speed);
            }
            MapUpdateStore.getInstance(this).updateProgress(updateInfos.get(index));
        }
        notifyProgress(index, urId, updatingStep, percent, speed);
    }

    /**
     * Copies step, percent, path and MD5 into the stored entry and persists them in three store
     * calls, with the same rule for speed as updateProgress. onStatusChanged fires even when the
     * region has no entry.
     */
    public void saveUpdateInfo(Mu_UrUpdateInfo info) {

        int index = -1;
        for (int i = 0; i < updateInfos.size(); i++) {
            if (info.getUrId() == updateInfos.get(i).getUrId()) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            updateInfos.get(index).getProgress().setUpdatingStep(info.getProgress().getUpdatingStep());
            updateInfos.get(index).getProgress().setPercent(info.getProgress().getPercent());
            if (info.getProgress().getSpeed() > 0) {
                updateInfos.get(index).getProgress().setSpeed(info.getProgress().getSpeed());
            }
            updateInfos.get(index).setPath(info.getPath());
            updateInfos.get(index).setMD5(info.getMD5());
            MapUpdateStore.getInstance(this).updateProgress(updateInfos.get(index));
            MapUpdateStore.getInstance(this).updatePath(updateInfos.get(index));
            MapUpdateStore.getInstance(this).updateMd5(updateInfos.get(index));
            refreshConnection();
        }
        notifyStatusChanged(info);
    }

    public void notifyProgress(int index, int urId, int updatingStep, int percent, int speed) {
        if (progressListeners != null) {
            for (int i = 0; i < progressListeners.size(); i++) {
                progressListeners.get(i).onProgress(index, urId, updatingStep, percent, speed);
            }
        }
    }

    public void notifyStatusChanged(Mu_UrUpdateInfo info) {
        if (progressListeners != null) {
            for (int i = 0; i < progressListeners.size(); i++) {
                progressListeners.get(i).onStatusChanged(info);
            }
        }
    }

    /**
     * Reloads the list from the store and moves every entry at updating step 2 to step 3. Each
     * moved entry is persisted and stamped with the same shared time.
     */
    public void restoreDownloads() {
        reloadUpdateList();
        long now = System.currentTimeMillis();
        for (int i = 0; i < updateInfos.size(); i++) {
            int updatingStep = updateInfos.get(i).getProgress().getUpdatingStep();

            // downloads interrupted by a restart are marked as paused
            if (updatingStep == 2) {
                updateInfos.get(i).getProgress().setUpdatingStep(3);

                MapUpdateStore.getInstance(this).updateProgress(updateInfos.get(i));

                saveStopTime(updateInfos.get(i).getUrId(), now);
            }
        }
    }

    /**
     * Sets each info's region name, then sorts the other regions by spell and puts region 0 last,
     * so input [0, B, A] becomes [sorted B and A, 0]. If any package size is zero or less, the
     * whole result becomes an empty list; null or empty input is returned unchanged.
     */
    private List<Mu_UrUpdateInfo> prepareList(List<Mu_UrUpdateInfo> input) {
        if (input != null && input.size() > 0) {
            List<Mu_UrUpdateInfo> output = new ArrayList<Mu_UrUpdateInfo>();
            int postIndex = -1;
            List<Mu_UrUpdateInfo> tempList = new ArrayList<Mu_UrUpdateInfo>();
            for (int i = 0; i < input.size(); i++) {
                Mu_UrUpdateInfo info = input.get(i);
                String name = RegionNameTable.getInstance().getRegionName(info.getUrId(),
                        CommonUtils2.isNotChineseLocale(this));
                info.setUrName(name);
                info.getFirstSpell();
                info.getSpell();
                if (info.getUpdatePackageSize() <= 0) {
                    output = null;
                    break;
                }

                if (info.getUrId() == 0) {
                    postIndex = i;
                } else {
                    tempList.add(info);
                }
            }
            if (output != null) {
                sortBySpell(tempList);

                output.addAll(tempList);
                if (postIndex >= 0) {
                    output.add(input.get(postIndex));
                }
            } else {
                output = new ArrayList<Mu_UrUpdateInfo>();
            }
            return output;
        } else {
            return input;
        }
    }

    /**
     * The comparator reverses the arguments, so spells sort descending ("b" before "a"), and equal
     * spells sort by descending id through compareIds.
     */
    private void sortBySpell(List<Mu_UrUpdateInfo> tempList) {
        if (tempList != null && tempList.size() >= 2) {
            Collections.sort(tempList, new Comparator() {

                public int compare(Object object1, Object object2) {
                    return compareInfos((Mu_UrUpdateInfo) object1,
                            (Mu_UrUpdateInfo) object2);
                }

                public int compareInfos(Mu_UrUpdateInfo a1, Mu_UrUpdateInfo a2) {
                    int stop = a2.getSpell().compareTo(a1.getSpell());
                    if (stop == 0) {
                        return compareIds(a1.getUrId(), a2.getUrId());
                    }
                    return stop;
                }
            });
        }
    }

    /**
     * Reversed numeric order: 9 before 5, so a larger id sorts first.
     */
    private int compareIds(int id1, int id2) {
        if (id1 > id2) {
            return -1;
        }
        if (id1 < id2) {
            return 1;
        }
        return 0;
    }

    /**
     * Sorts ascending by last stop time, so stop times 300, 100, 200 become 100, 200, 300; equal
     * times fall back to descending spell.
     */
    private void sortByLastStop(List<Mu_UrUpdateInfo> tempList) {
        if (tempList != null && tempList.size() >= 2) {
            Collections.sort(tempList, new Comparator() {

                public int compare(Object object1, Object object2) {
                    return compareInfos((Mu_UrUpdateInfo) object1,
                            (Mu_UrUpdateInfo) object2);
                }

                public int compareInfos(Mu_UrUpdateInfo a1, Mu_UrUpdateInfo a2) {
                    if (a1.getLastStopTime() > a2.getLastStopTime()) {
                        return 1;
                    } else if (a1.getLastStopTime() < a2.getLastStopTime()) {
                        return -1;
                    } else {
                        return a2.getSpell().compareTo(a1.getSpell());
                    }
                }
            });
        }
    }

    /**
     * Every queued region gets the same stop time before the queue empties. 107 is posted only
     * when something was actually removed, so clearing an empty queue raises no event.
     */
    public synchronized void clearQueue() {
        if (queue != null && queue.size() != 0) {

            long now = System.currentTimeMillis();
            for (int i = 0; i < queue.size(); i++) {
                saveStopTime(queue.get(i).getUrId(), now);
            }

            queue.clear();

            sendMessage(107);
        }
    }

    /**
     * launchPending is lowered under the same monitor as the insertion, so hasDownloading never
     * sees a moment with neither the pending flag nor the thread.
     */
    private synchronized void putThread(int regionId, DownloadThread thread) {
        if (threads == null) {
            threads = new HashMap<Integer, DownloadThread>();
        }
        threads.put(regionId, thread);
        launchPending = false;
    }

    /**
     * Check and set happen under one monitor. If two workers call it together, only the first gets
     * true; the second sees launchPending and gets false.
     */
    private synchronized boolean reserveLaunch() {
        if (hasDownloading()) {
            return false;
        }
        launchPending = true;
        return true;
    }

    /**
     * Called by the finishing thread itself, before it posts 109, so the slot is free by the time
     * the handler resumes the queue.
     */
    private synchronized void removeThread(int regionId) {

        if (threads == null) {
            return;
        }

        DownloadThread thread = threads.get(regionId);

        if (thread == null) {
            return;
        }

        threads.remove(Integer.valueOf(regionId));
    }

    /**
     * If any listed region's stored entry targets a version other than the current map version,
     * the server path is used; otherwise the local path is used. Only the local path can return 0,
     * which lets callers continue.
     */
    private int checkVersion(List<Mu_UrUpdateInfo> list) {

        boolean needVersionCheck = false;

        if (hasUpdates()) {

            for (int i = 0; i < list.size(); i++) {
                Mu_UrUpdateInfo target = list.get(i);
                Mu_UrUpdateInfo info = getUpdateInfo(target.getUrId());
                if (info != null && info.getToVersion() != PreferenceStore2.getMapUpdateVersion(this)) {
                    needVersionCheck = true;
                    break;
                }
            }
            if (needVersionCheck) {
                return checkVersionWithServer(list);
            } else {
                return checkVersionLocal(list);
            }
        } else {
            return checkVersionLocal(list);
        }
    }

    /**
     * Never returns 0. While MapConnectionManager is transferring it sends 136; otherwise it posts
     * 126 or 131 with the list, depending on isVersionMatched, and returns that code.
     */
    private int checkVersionWithServer(List<Mu_UrUpdateInfo> list) {
        int errorState = 136;

        if (MapConnectionManager.getInstance(this).isTransfering()) {
            sendMessage(136);
        } else {
            if (isVersionMatched()) {
                log("mapCheckVersionList mapCheckVersionListWithServer:126");
                postMessage(126, list);
                errorState = 126;
            } else {
                log("mapCheckVersionList mapCheckVersionListWithServer:131");
                postMessage(131, list);
                errorState = 131;
            }
        }
        return errorState;
    }

    /**
     * Returns 0 when the versions match. Otherwise it sends 136 while a transfer is running, or
     * posts 132 with the list and returns 132.
     */
    private int checkVersionLocal(List<Mu_UrUpdateInfo> list) {
        int errorState = 136;
        if (isVersionMatched()) {
            log("mapCheckVersionList mapCheckVersionLocalWithServer:0");
            errorState = 0;
        } else {
            log("mapCheckVersionList mapCheckVersionLocalWithServer:132");
            if (MapConnectionManager.getInstance(this).isTransfering()) {
                sendMessage(136);
            } else {

                postMessage(132, list);
                errorState = 132;
            }

        }
        return errorState;
    }

    /**
     * Makes the same server-or-local decision as checkVersion, but the Auto variants post nothing
     * and ignore transfers; runAutoDownload acts on the returned code itself.
     */
    private int checkVersionAuto(List<Mu_UrUpdateInfo> list) {

        boolean needVersionCheck = false;

        if (hasUpdates()) {

            for (int i = 0; i < list.size(); i++) {
                Mu_UrUpdateInfo target = list.get(i);
                Mu_UrUpdateInfo info = getUpdateInfo(target.getUrId());
                if (info != null && info.getToVersion() != PreferenceStore2.getMapUpdateVersion(this)) {
                    needVersionCheck = true;
                    break;
                }
            }
            if (needVersionCheck) {
                return checkVersionAutoWithServer(list);
            } else {
                return checkVersionAutoLocal(list);
            }
        } else {
            return checkVersionAutoLocal(list);
        }
    }

    private int checkVersionAutoWithServer(List<Mu_UrUpdateInfo> list) {
        int errorState;

        if (isVersionMatched()) {
            log("mapCheckVersionList auto mapCheckVersionListWithServerAuto:126");
            errorState = 126;
        } else {
            log("mapCheckVersionList auto mapCheckVersionListWithServerAuto:131");
            errorState = 131;
        }

        return errorState;
    }

    private int checkVersionAutoLocal(List<Mu_UrUpdateInfo> list) {
        int errorState;
        if (isVersionMatched()) {
            log("mapCheckVersionList auto mapCheckVersionLocalWithServerAuto:0");
            errorState = 0;
        } else {
            log("mapCheckVersionList auto mapCheckVersionLocalWithServerAuto:132");
            errorState = 132;
        }
        return errorState;
    }

    /**
     * Treats an unknown version as a match: if either stored value is 0 the result is true. So map
     * 18 with new 0 matches, map 18 with new 20 does not, and map 20 with new 20 does.
     */
    public boolean isVersionMatched() {

        boolean equally = true;

        int mapVersion = PreferenceStore2.getMapUpdateVersion(DownloadService.this);

        if (mapVersion == 0) {

            equally = true;

        } else {
            int updateVersion = PreferenceStore2.getMapUpdateNewVersion(DownloadService.this);
            if (updateVersion == 0) {
                equally = true;
            } else {
                equally = mapVersion == updateVersion;
            }
        }
        return equally;
    }

    /**
     * Listeners get 140 at once; 142 follows from the worker unless the result was 113, meaning a
     * thread launch was posted.
     */
    public void startDownloadAsync(final Mu_UrUpdateInfo info) {
        notifyStatus(140);
        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startDownloadNow(info);
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });

    }

    /**
     * Base-region gate: when the reminder preference is off, the service is enabled and the region
     * is not 0, region 0 must be finished. Otherwise the service disables itself, posts 127 with
     * the info and returns 127. After that, a single-item version check must return 0 before the
     * network checks run.
     */
    public int startDownloadNow(Mu_UrUpdateInfo info) {

        boolean autoBaseRemind = PreferenceStore2.isMapUpdateDownloadBaseRemind(this);
        if (!autoBaseRemind && isEnabled()
                && info.getUrId() != 0) {
            Mu_UrUpdateInfo baseInfo = getUpdateInfo(0);
            if (baseInfo == null || !isFinished(baseInfo)) {
                setEnabled(false);
                sendObjMessage(127, info);
                return 127;
            }
        }

        List<Mu_UrUpdateInfo> list = new ArrayList<Mu_UrUpdateInfo>();
        list.add(info);
        int errorState = checkVersion(list);
        log("mapCheckVersionList result:" + errorState);

        if (errorState == 0) {
            errorState = startDownloadChecked(info);
        }

        return errorState;
    }

    /**
     * Without network, 138 shows the toast, the queue is cleared and 114 is returned. Off Wi-Fi
     * the result stays 115, posting a 115 prompt when initialized and otherwise only clearing the
     * queue. On Wi-Fi the space and slot checks follow.
     */
    public int startDownloadChecked(Mu_UrUpdateInfo info) {
        int errorState = 115;
        if (!CommonUtils2.isNetworkAvailable(this)) {
            handler.sendEmptyMessage(138);
            clearQueue();
            errorState = 114;
        } else {

            if (!CommonUtils2.NetworkUtils.isWifi(DownloadService.this)) {

                if (isInitialized()) {

                    postMessage(115, info);

                } else {
                    clearQueue();
                }
            } else {
                errorState = startDownloadOrWait(info);
            }
        }
        return errorState;
    }

    /**
     * For a non-zero region, an unfinished region 0 in the activity's list is bundled in front,
     * and startAllDownloadsNow then launches region 0 and queues this one. Otherwise the remaining
     * bytes must fit, or 116 is posted, the queue cleared and 116 returned.
     */
    public int startDownloadOrWait(Mu_UrUpdateInfo info) {

        int errorState = 116;

        if (!isIdZero(info.getUrId())) {
            Mu_UrUpdateInfo updateInfo = pickNextUpdate();
            if (updateInfo != null) {
                List<Mu_UrUpdateInfo> list = new ArrayList<Mu_UrUpdateInfo>();
                list.add(updateInfo);
                list.add(info);
                return startDownloadListLocal(list);
            }
        }

        boolean hasSpace = CommonUtils2.hasEnoughSpace(DownloadService.this,
                (long) (info.getUpdatePackageSize() - 0.01 * info.getProgress().getPercent()
                        * (double) info.getUpdatePackageSize()));
        if (!hasSpace) {
            postMessage(116, info);
            clearQueue();
        } else {
            errorState = startDownloadQueued(info);
        }
        return errorState;
    }

    /**
     * Skips the base-region, version and network checks that startDownloadAsync makes;
     * checkNetworkAndNotify uses it to resume the queue head.
     */
    public void startDownloadAsyncTask(final Mu_UrUpdateInfo info) {
        notifyStatus(140);
        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startDownloadOrWait(info);
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });
    }

    /**
     * Adds the region to the stored list if absent. If the slot is taken, the info is queued
     * (unless it is the region already running), 106 is sent and 141 is returned; otherwise launch
     * 101 is posted and 113 returned.
     */
    public int startDownloadQueued(Mu_UrUpdateInfo info) {

        enqueueIfMissing(info);

        int errorState;

        if (!reserveLaunch()) {
            if (!isDownloading(info.getUrId())) {
                enqueue(info);
                sendMessage(106);
            }
            errorState = 141;
        } else {
            postMessage(101, info);
            errorState = 113;
        }
        return errorState;
    }

    /**
     * Runs on the main thread through message 101. The thread is started and registered, which
     * clears launchPending, and MapUpdateManager is asked to check the info's target version.
     */
    private void launchDownloadThread(Mu_UrUpdateInfo info) {
        log("mapStartDownloadInAsync " + info.getUrId());
        DownloadThread thread = new DownloadThread(info);
        thread.start();
        putThread(info.getUrId(), thread);

        MapUpdateManager.getInstance(this).checkForUpdate(info.getToVersion());
    }

    /**
     * Same as launchDownloadThread; type 0, from checkAutoDownload's favourites, also chains
     * startAutoDownloadAsync when the downloaded-map Wi-Fi preference is set.
     */
    private void launchDownloadThreadFor(int type, Mu_UrUpdateInfo info) {
        log("mapStartDownloadInAsync " + info.getUrId());
        DownloadThread thread = new DownloadThread(info);
        thread.start();
        putThread(info.getUrId(), thread);

        MapUpdateManager.getInstance(this).checkForUpdate(info.getToVersion());

        if (type == 0) {
            if (PreferenceStore2.isAutoDownloadDownloadedMapDataInWifi(this)) {
                startAutoDownloadAsync();
            }
        }
    }

    /**
     * Despite the name this does not touch the queue: a region missing from updateInfos is added
     * to the store through refreshInfo, and 123 is sent.
     */
    private void enqueueIfMissing(Mu_UrUpdateInfo info) {

        if (!hasUpdate(info.getUrId())) {
            refreshInfo(info);
            handler.sendEmptyMessage(123);
        }
    }

    /**
     * Does nothing unless one of the two Wi-Fi auto-download preferences is set; otherwise it
     * brackets runAutoDownload with 140 and, unless 113 comes back, 142.
     */
    public void startAutoDownload() {

        if (PreferenceStore2.isAutoDownloadCollectionMapDataInWifi(this)
                || PreferenceStore2.isAutoDownloadDownloadedMapDataInWifi(this)) {

            notifyStatus(140);

            TaskExecutor.getInstance().submit(new Runnable() {

                @Override
                public void run() {

                    int status = runAutoDownload();
                    if (status != 113) {
                        sendMessage(142);
                    }
                }
            });
        }
    }

    /**
     * With the collection preference on, favourites go through checkAutoDownload and the code it
     * returns picks the follow-up; with it off, only the downloaded-map preference can start
     * startAutoDownloadNow. The initial 141 is returned when neither branch sets a code.
     */
    public int runAutoDownload() {

        int errorState = 141;

        if (PreferenceStore2.isAutoDownloadCollectionMapDataInWifi(this)) {
            errorState = checkAutoDownload();
            switch (errorState) {
                // 121 comes back when the favourites had nothing left to fetch; the downloaded-map
                // path may then start instead.
                case 121:

                    if (PreferenceStore2.isAutoDownloadDownloadedMapDataInWifi(this)) {
                        errorState = startAutoDownloadNow();
                    }

                    break;

                // Versions differ on the server path but match locally: outdated favourite
                // packages are cleaned, and cleanListItems then posts 137 to restart the
                // favourites.
                case 126:

                    if (!MapConnectionManager.getInstance(this).isTransfering()) {
                        List<Mu_UrUpdateInfo> favoriteList = activityProvider.getMapActivity().getFavoriteList();

                        // Region 0 is added to the very list object returned by getFavoriteList.
                        Mu_UrUpdateInfo defaultUpdate = pickDefaultUpdate(favoriteList);
                        if (defaultUpdate != null) {
                            favoriteList.add(defaultUpdate);
                        }

                        List<Mu_UrUpdateInfo> outdatedList = filterOutdated(favoriteList);

                        List<Mu_UrUpdateInfo> initializingList = activityProvider.getMapActivity().getInfosByIds
                                (favoriteList);
                        instance.cleanListItems(outdatedList, initializingList);
                    }

                    break;

                // Versions do not match. Favourites with stored entries are batch-restarted as
                // type 2; otherwise a running thread is stopped for init, or 133 reports the
                // favourites when nothing runs.
                case 131:

                    if (!MapConnectionManager.getInstance(this).isTransfering()) {
                        List<Mu_UrUpdateInfo> favoriteList = activityProvider.getMapActivity().getFavoriteList();

                        Mu_UrUpdateInfo defaultUpdate = pickDefaultUpdate(favoriteList);
                        if (defaultUpdate != null) {
                            favoriteList.add(defaultUpdate);
                        }
                        // hasAnyUpdate decides between restarting stored favourites and only
                        // stopping or reporting.
                        if (hasAnyUpdate(favoriteList)) {
                            List<Mu_UrUpdateInfo> outdatedList = filterOutdated(favoriteList);

                            List<Mu_UrUpdateInfo> initializingList = activityProvider.getMapActivity().getInfosByIds
                                    (favoriteList);
                            startDownloadBatchNow(2, outdatedList, initializingList);
                        } else if (hasDownloading()) {
                            stopDownloadForInit(favoriteList);
                        } else {
                            postMessage(133, favoriteList);
                        }
                    }

                    break;

                // Local mismatch code; it is handled the same way as 131.
                case 132:

                    if (!MapConnectionManager.getInstance(this).isTransfering()) {
                        List<Mu_UrUpdateInfo> favoriteList = activityProvider.getMapActivity().getFavoriteList();

                        Mu_UrUpdateInfo defaultUpdate = pickDefaultUpdate(favoriteList);
                        if (defaultUpdate != null) {
                            favoriteList.add(defaultUpdate);
                        }
                        if (hasAnyUpdate(favoriteList)) {

                            List<Mu_UrUpdateInfo> outdatedList = instance.filterOutdated(favoriteList);

                            List<Mu_UrUpdateInfo> initializingList = activityProvider.getMapActivity().getInfosByIds
                                    (favoriteList);
                            startDownloadBatchNow(2, outdatedList, initializingList);
                        } else if (hasDownloading()) {
                            stopDownloadForInit(favoriteList);
                        } else {
                            postMessage(133, favoriteList);
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {

            if (PreferenceStore2.isAutoDownloadDownloadedMapDataInWifi(this)) {
                errorState = startAutoDownloadNow();
            }
        }
        return errorState;
    }

    /**
     * Without network the queue is dropped with a toast; with network the head is started. An
     * empty queue does nothing.
     */
    private void checkNetworkAndNotify() {

        if (queue != null) {

            if (!CommonUtils2.isNetworkAvailable(this)) {

                CommonUtils2.showShortToast(DownloadService.this, getResources().getString(R
                        .string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));

                clearQueue();

            } else {

                if (0 < queue.size()) {
                    startDownloadAsyncTask(queue.get(0));
                }
            }
        }
    }

    /**
     * Listeners get 108 before the stop runs on the worker.
     */
    public void stopDownloadAsync(final Mu_UrUpdateInfo info) {

        log("mapStopDownload start:" + info.getUrId());

        notifyStatus(108);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                stopDownload(info);
            }
        });
    }

    /**
     * Stopping region 0 also drops the whole queue. A running region is stopped natively, and its
     * thread's 109 does the rest; a region that is only queued is removed with 107, then 129 is
     * sent.
     */
    public void stopDownload(Mu_UrUpdateInfo info) {
        log("mapStopDownload start:" + info.getUrId());

        if (isIdZero(info.getUrId())) {
            clearQueue();
        }

        if (isDownloading(info.getUrId())) {
            stopDownloadIn(info);
        } else {

            if (isInQueue(info.getUrId())) {

                removeFromQueue(info.getUrId());
                sendMessage(107);
            }
            sendMessage(129);
        }
    }

    /**
     * Asynchronous form of stopDownloadForInit that also raises 108 first. The mode is set before
     * the stop so the thread's -107 result maps to 134.
     */
    public void stopDownloadForInitStart(List<Mu_UrUpdateInfo> favoriteList) {

        log("mapStopDownloadForInitializeStart start");

        clearQueue();

        Mu_UrUpdateInfo info = getDownloadingInfo();
        if (info != null) {

            notifyStatus(108);

            stopInitList = favoriteList;
            DownloadThread thread = threads.get(info.getUrId());
            thread.setMode(DownloadThread.MODE_CANCEL_FOR_INIT);

            stopDownloadInAsync(info);
        }
    }

    /**
     * Synchronous form; it runs on the caller's thread and does nothing beyond clearing the queue
     * when no thread is running.
     */
    public void stopDownloadForInit(List<Mu_UrUpdateInfo> favoriteList) {

        log("mapStopDownloadForInitializeStart start");

        clearQueue();

        Mu_UrUpdateInfo info = getDownloadingInfo();
        if (info != null) {

            stopInitList = favoriteList;
            DownloadThread thread = threads.get(info.getUrId());
            thread.setMode(DownloadThread.MODE_CANCEL_FOR_INIT);

            stopDownloadIn(info);
        }
    }

    private void stopDownloadInAsync(final Mu_UrUpdateInfo info) {

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                stopDownloadIn(info);
            }
        });
    }

    /**
     * Asks NdsUpdateManager to stop the region. When no thread remains registered afterwards, 129
     * is sent here, and a stop result of -109 also sends 145.
     */
    private void stopDownloadIn(Mu_UrUpdateInfo info) {

        log("mapStopDownloadIn start :" + info.getUrId());

        int result = NdsUpdateManager.getInstance().stopUpdateRegion(info.getUrId());

        log("mapStopDownloadIn end Mu_StopUpdateRegionResult:" + result);

        if (!hasDownloading()) {

            handler.sendEmptyMessage(129);
        }

        if (result == -109) {
            handler.sendEmptyMessage(145);
        }
    }

    /**
     * If this region is running, its thread is stopped in MODE_CANCEL_BY_USER, which leads through
     * 109/112 to cleanUpdate. If another region runs, only a toast is shown. If nothing runs, the
     * region leaves the queue and cleanUpdate is called directly.
     */
    public void pauseDownload(Mu_UrUpdateInfo info) {

        if (hasDownloading()) {
            if (isDownloading(info.getUrId())) {

                if (isIdZero(info.getUrId())) {
                    clearQueue();
                }

                notifyStatus(110);

                DownloadThread thread = threads.get(info.getUrId());

                thread.setMode(DownloadThread.MODE_CANCEL_BY_USER);

                stopDownloadInAsync(info);

            } else {
                CommonUtils2.showShortToast(DownloadService.this, getResources().getString
                        (R.string.there_is_a_data_in_downloading));
            }
        } else {
            notifyStatus(110);

            if (isInQueue(info.getUrId())) {
                removeFromQueue(info.getUrId());
                notifyStatus(107);
            }

            cleanUpdate(info);
        }
    }

    /**
     * On the worker, a target version different from the current map version cleans the fetched
     * package, and an equal one cleans the region; a region without an entry logs -2. The region
     * is then removed from the store, currentInfo is refreshed (falling back to target), and 111
     * is posted.
     */
    public void cleanUpdate(final Mu_UrUpdateInfo target) {
        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                Mu_UrUpdateInfo updateInfo = getUpdateInfo(target.getUrId());
                int statusCode = -2;
                if (updateInfo != null) {
                    if (updateInfo.getToVersion()
                            != PreferenceStore2.getMapUpdateVersion(DownloadService.this)) {
                        statusCode = NdsUpdateManager.getInstance().cleanFetchPackage(updateInfo);
                    } else {
                        statusCode = NdsUpdateManager.getInstance().cleanUpdateRegion(target.getUrId());
                    }
                }

                refreshInfoById(target.getUrId());

                Log.e("Mu_CleanUpdateResult", target.getUrId() + " Mu_CleanUpdateResult:" + statusCode);

                currentInfo = getUpdateFromManager(target.getUrId());
                if (currentInfo == null) {
                    currentInfo = target;
                }

                handler.sendEmptyMessage(111);

            }
        });
    }


    /**
     * On the worker the queue is cleared first, so stopDownload on the running info cannot resume
     * anything; with nothing running, only 129 is sent.
     */
    public void stopAllDownloads() {

        notifyStatus(108);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                clearQueue();
                Mu_UrUpdateInfo info = getDownloadingInfo();
                if (info != null) {
                    stopDownload(info);
                } else {
                    sendMessage(129);
                }
            }
        });
    }


    /**
     * Type 0 with no favourite list, so handler 120 does not restart anything after the cleanup.
     */
    public void startAllDownloads(List<Mu_UrUpdateInfo> list) {

        startDownloadBatch(0, list, null);
    }


    /**
     * Empty lists are ignored. On the worker, with nothing running the list is cleaned at once;
     * otherwise it waits in pendingInfos while the running thread is stopped in
     * MODE_CANCEL_FOR_REFRESH, and 109/119 resumes the cleanup.
     */
    public void startDownloadBatch(final int type, final List<Mu_UrUpdateInfo> list, List<Mu_UrUpdateInfo> favoriteList) {

        if (list.size() == 0) {
            return;
        }

        callbackList = favoriteList;

        setState(type);

        notifyStatus(110);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                clearQueue();
                Mu_UrUpdateInfo info = getDownloadingInfo();
                if (info == null) {
                    cleanBatchItems(type, list);
                    return;
                }

                pendingInfos = list;
                DownloadThread thread = threads.get(info.getUrId());
                thread.setMode(DownloadThread.MODE_CANCEL_FOR_REFRESH);

                stopDownloadIn(info);
            }
        });
    }

    /**
     * Same as startDownloadBatch, but runs on the caller's thread without the 110 event;
     * runAutoDownload calls it from the worker.
     */
    public void startDownloadBatchNow(int type, List<Mu_UrUpdateInfo> list, List<Mu_UrUpdateInfo> favoriteList) {

        if (list.size() == 0) {
            return;
        }

        callbackList = favoriteList;

        setState(type);

        clearQueue();

        Mu_UrUpdateInfo info = getDownloadingInfo();
        if (info == null) {
            cleanBatchItems(type, list);
            return;
        }

        pendingInfos = list;
        DownloadThread thread = threads.get(info.getUrId());
        thread.setMode(DownloadThread.MODE_CANCEL_FOR_REFRESH);

        stopDownloadIn(info);
    }

    /**
     * Called from handler 109/119 with the saved type; the cleanup runs on the worker after 110.
     */
    public void cleanAndStartBatch(final int type, final List<Mu_UrUpdateInfo> list) {
        notifyStatus(110);
        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                cleanBatchItems(type, list);
            }
        });
    }

    /**
     * Each listed region is cleaned like cleanUpdate, but removed from the store only when it had
     * an entry. Afterwards the cloud version is synced, pendingInfos is reloaded from
     * NdsUpdateManager, and 120 carries the type and list to the handler.
     */
    public void cleanBatchItems(final int type, final List<Mu_UrUpdateInfo> list) {
        for (int i = 0; i < list.size(); i++) {

            Mu_UrUpdateInfo target = list.get(i);

            int urId = target.getUrId();

            Mu_UrUpdateInfo updateInfo = getUpdateInfo(urId);
            int statusCode = -2;
            if (updateInfo != null) {
                if (updateInfo.getToVersion()
                        != PreferenceStore2.getMapUpdateVersion(DownloadService.this)) {
                    statusCode = NdsUpdateManager.getInstance().cleanFetchPackage(updateInfo);
                } else {
                    statusCode = NdsUpdateManager.getInstance().cleanUpdateRegion(urId);
                }

                refreshInfoById(urId);
            }

            Log.e("Mu_CleanUpdateResult", "Mu_CleanUpdateResult:" + statusCode);
        }

        NdsUpdateManager.getInstance().syncVersionWithCloud();

        pendingInfos = NdsUpdateManager.getInstance().getUpdateInfoList();

        sendArgObjMessage(120, type, list);
    }

    public void cleanAndStartList(final List<Mu_UrUpdateInfo> targetList, final List<Mu_UrUpdateInfo> normalList) {
        notifyStatus(110);
        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                cleanListItems(targetList, normalList);
            }
        });
    }

    /**
     * Unlike cleanBatchItems, this always cleans the fetched package regardless of version and
     * removes every listed region from the store; normalList is passed on through 137 to be
     * restarted.
     */
    public void cleanListItems(final List<Mu_UrUpdateInfo> targetList, final List<Mu_UrUpdateInfo> normalList) {
        for (int i = 0; i < targetList.size(); i++) {

            Mu_UrUpdateInfo target = targetList.get(i);

            int urId = target.getUrId();

            Mu_UrUpdateInfo updateInfo = getUpdateInfo(urId);
            int statusCode = -2;
            if (updateInfo != null) {
                statusCode = NdsUpdateManager.getInstance().cleanFetchPackage(updateInfo);
            }
            refreshInfoById(urId);
            Log.e("Mu_CleanUpdateResult", "Mu_CleanUpdateResult:" + statusCode);
        }

        sendObjMessage(137, normalList);
    }

    /**
     * Returns early when notifications are disallowed or the context is not bonded. An
     * uninitialized NdsUpdateManager is only initialized this time, without a check; otherwise
     * checkServerVersion runs on a new plain thread.
     */
    public void checkUpdateOnConnect() {

        if (!PreferenceStore2.isAllowUpdateNotification(this)) {
            return;
        }

        if (!MapTokenBranch.getInstance().isBondedContext(this)) {
            return;
        }

        if (!NdsUpdateManager.getInstance().isInitialized()) {
            NdsUpdateManager.getInstance().onAppCreate(this);
            return;
        }

        new Thread() {

            public void run() {
                super.run();
                checkServerVersion();
            }
        }.start();
    }

    /**
     * Skipped without network or while NdsUpdateManager is syncing. A positive server version is
     * always stored as the new version, but 125 is posted only when a local version exists and
     * differs: local 18 with server 20 posts 125 with 20, and local 0 only stores it.
     */
    public void checkServerVersion() {

        int currentVersion = PreferenceStore2.getMapUpdateVersion(this);
        log("mapCheckUpdateVersion localVersion: " + currentVersion);

        if (CommonUtils2.isNetworkAvailable(this) && !NdsUpdateManager.getInstance().isSyncing()) {

            int serverVersion = NdsUpdateManager.getInstance().getServerVersion(this);

            log("mapCheckUpdateVersion serverVersion: " + serverVersion);

            if (serverVersion > 0) {

                PreferenceStore2.setMapUpdateNewVersion(this, serverVersion);

                if (currentVersion != 0) {

                    if (serverVersion != currentVersion) {

                        sendArgMessage(125, serverVersion);
                    }
                }
            }
        }
    }

    /**
     * While initialized, listeners get 125 so the UI can react; otherwise the user is told through
     * a system notification.
     */
    private void onVersionChanged(int newVersion) {

        boolean enable = this.initialized;

        if (enable) {

            notifyStatus(125);
        } else {

            showUpdateNotification();
        }
    }

    /**
     * Uses a fixed notification id, so a repeated call replaces the earlier notification instead
     * of adding another.
     */
    public void showUpdateNotification() {

        NotificationManager manager = getNotificationManager();
        manager.notify(1002, buildNotification().build());
    }

    private NotificationManager getNotificationManager() {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private Bitmap getNotificationIcon() {
        if (notificationIcon == null || notificationIcon.isRecycled()) {
            notificationIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_applogo);
        }
        return notificationIcon;
    }

    /**
     * The first call sets texts, icons, auto-cancel and a content intent that opens
     * MapUpLoadActivity with FLAG_ACTIVITY_CLEAR_TOP under request code 200 and
     * FLAG_UPDATE_CURRENT; every call refreshes the timestamp.
     */
    public NotificationCompat.Builder buildNotification() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setContentTitle(getResources().getString(R.string.LANG_NOTIFICATION_BAR_REMIND_POPUP_Title))
                    .setContentText(getResources().getString(R.string.LANG_NOTIFICATION_BAR_REMIND_POPUP_Text))
                    .setTicker(getResources().getString(R.string.LANG_NOTIFICATION_BAR_REMIND_POPUP_Title))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
                    .setSmallIcon(R.drawable.upcar_state_pic)
                    .setLargeIcon(getNotificationIcon());

            Intent intent = new Intent(this, MapUpLoadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 200, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        notificationBuilder.setWhen(System.currentTimeMillis());
        return notificationBuilder;
    }

    /**
     * An empty list returns 121. Otherwise the version check must give 0 before the network checks
     * in startDownloadListNow run.
     */
    public int startDownloadList(List<Mu_UrUpdateInfo> list) {

        int errorState;
        if (list.size() == 0) {
            errorState = 121;
            return errorState;
        } else {

            errorState = checkVersion(list);
            if (errorState == 0) {
                errorState = startDownloadListNow(list);
            }
        }
        return errorState;
    }

    public void startDownloadListAsync(final List<Mu_UrUpdateInfo> list) {

        notifyStatus(140);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startDownloadList(list);
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });
    }

    /**
     * Starts at the network checks with no version check; it is used by handler 137 after
     * cleanListItems.
     */
    public void startDownloadListOnWorker(final List<Mu_UrUpdateInfo> list) {

        notifyStatus(140);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startDownloadListNow(list);
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });
    }


    /**
     * List version of startDownloadChecked: without network it returns 117 after toast and queue
     * clear, off Wi-Fi it returns 118 with a prompt or a queue clear, and on Wi-Fi it moves on to
     * the space check.
     */
    public int startDownloadListNow(List<Mu_UrUpdateInfo> list) {

        int errorState = 118;
        if (!CommonUtils2.isNetworkAvailable(this)) {
            handler.sendEmptyMessage(138);
            clearQueue();
            errorState = 117;
        } else {

            if (!CommonUtils2.NetworkUtils.isWifi(this)) {
                if (isInitialized()) {
                    postMessage(118, list);
                } else {
                    clearQueue();
                }
            } else {
                errorState = startDownloadListLocal(list);
            }
        }
        return errorState;
    }

    /**
     * Starts directly at the space check, skipping network and version checks.
     */
    public void startDownloadListAsyncNow(final List<Mu_UrUpdateInfo> list) {

        notifyStatus(140);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startDownloadListLocal(list);
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });
    }

    /**
     * Sums the remaining bytes of items below 100 percent. A (1,000,000 bytes at 25%) adds
     * 750,000, B at 100% is skipped, and C (200,000 bytes at 0%) adds 200,000, for a total of
     * 950,000. 121 is returned if every item is complete.
     */
    public int startDownloadListLocal(List<Mu_UrUpdateInfo> infos) {

        List<Mu_UrUpdateInfo> updateList = new ArrayList<Mu_UrUpdateInfo>();
        long total = 0;

        for (int i = 0; i < infos.size(); i++) {

            Mu_UrUpdateInfo info = infos.get(i);

            int percent = info.getProgress().getPercent();

            if (percent != 100) {
                updateList.add(info);
                double p = 0.01 * (double) percent;
                double needSaveSize = (double) info.getUpdatePackageSize()
                        - (double) info.getUpdatePackageSize() * p;
                total += (long) needSaveSize;
            }
        }

        int errorState;

        if (updateList.size() == 0) {
            errorState = 121;
            return errorState;
        } else {
            boolean enough = CommonUtils2.hasEnoughSpace(DownloadService.this, total);
            if (!enough) {
                sendMessage(116);
                clearQueue();
                errorState = 116;

            } else {
                errorState = startAllDownloadsNow(updateList);
            }
        }
        return errorState;
    }

    /**
     * Same space calculation as startDownloadListLocal, but the launch goes through
     * startAllDownloadsFor so the type reaches message 139.
     */
    public int startDownloadsForId(int type, List<Mu_UrUpdateInfo> list) {

        List<Mu_UrUpdateInfo> updateList = new ArrayList<Mu_UrUpdateInfo>();
        long total = 0;

        for (int i = 0; i < list.size(); i++) {

            Mu_UrUpdateInfo info = list.get(i);

            int percent = info.getProgress().getPercent();

            if (percent != 100) {
                updateList.add(info);
                double p = 0.01 * (double) percent;
                double needSaveSize = (double) info.getUpdatePackageSize()
                        - (double) info.getUpdatePackageSize() * p;
                total += (long) needSaveSize;
            }
        }

        int errorState;

        if (updateList.size() == 0) {
            errorState = 121;
            return errorState;
        } else {
            boolean enough = CommonUtils2.hasEnoughSpace(DownloadService.this, total);
            if (!enough) {
                sendMessage(116);
                clearQueue();
                errorState = 116;

            } else {
                errorState = startAllDownloadsFor(type, updateList);
            }
        }
        return errorState;
    }

    /**
     * When the slot is taken, items are queued back to front unless running, 123 is sent if any is
     * new to the store, then 106, returning 141. When it is free, an unfinished region 0 may be
     * appended, the list sorted by stop time and queued back to front, and region 0 or the queue
     * head launched through 101, returning 113.
     */
    public int startAllDownloadsNow(List<Mu_UrUpdateInfo> list) {

        int errorState;

        if (!reserveLaunch()) {
            log("mapStartDownloadAllIn mapHasDownloading");

            boolean needUpdate = false;

            for (int i = list.size() - 1; i >= 0; i--) {
                if (!hasUpdate(list.get(i).getUrId())) {
                    needUpdate = true;
                }
                if (!isDownloading(list.get(i).getUrId())) {
                    enqueue(list.get(i));
                }
            }

            if (needUpdate) {

                handler.sendEmptyMessage(123);
            }

            sendMessage(106);

            errorState = 141;
        } else {
            log("mapStartDownloadAllIn mapHas not Downloading");

            // Region 0 is added from the activity's list only when the caller did not include it.
            int postIndex = indexOfIdZero(list);
            if (postIndex == -1) {
                Mu_UrUpdateInfo updateInfo = pickNextUpdate();
                if (updateInfo != null) {
                    list.add(updateInfo);
                }
            }

            sortByLastStop(list);

            // The index is recomputed because sorting moved region 0; it is excluded from the
            // store check since it may have come from the activity rather than the caller.
            postIndex = indexOfIdZero(list);

            boolean needUpdate = false;

            for (int i = list.size() - 1; i >= 0; i--) {
                if (i != postIndex) {
                    if (!hasUpdate(list.get(i).getUrId())) {
                        needUpdate = true;
                    }
                }
                enqueue(list.get(i));
            }

            if (needUpdate) {

                handler.sendEmptyMessage(123);
            }

            // Back-to-front enqueueing into an empty queue reverses the sorted order: [A(100),
            // B(200), C(300)] becomes [C, B, A], so C, the latest stopped, is launched unless
            // region 0 is present.
            Mu_UrUpdateInfo targetInfo = null;

            if (postIndex == -1) {
                targetInfo = queue.get(0);
            } else {
                targetInfo = list.get(postIndex);
            }

            enqueueIfMissing(targetInfo);

            sendMessage(106);

            postMessage(101, targetInfo);

            errorState = 113;
        }
        return errorState;
    }

    /**
     * Same as startAllDownloadsNow except that the launch is posted as 139 with the type, so a
     * type-0 run can chain an auto download.
     */
    public int startAllDownloadsFor(int type, List<Mu_UrUpdateInfo> list) {

        int errorState;

        if (!reserveLaunch()) {
            log("mapStartDownloadAllIn mapHasDownloading");

            boolean needUpdate = false;

            for (int i = list.size() - 1; i >= 0; i--) {
                if (!hasUpdate(list.get(i).getUrId())) {
                    needUpdate = true;
                }
                if (!isDownloading(list.get(i).getUrId())) {
                    enqueue(list.get(i));
                }
            }

            if (needUpdate) {

                handler.sendEmptyMessage(123);
            }

            sendMessage(106);

            errorState = 141;
        } else {
            log("mapStartDownloadAllIn mapHas not Downloading");

            int postIndex = indexOfIdZero(list);
            if (postIndex == -1) {
                Mu_UrUpdateInfo updateInfo = pickNextUpdate();
                if (updateInfo != null) {
                    list.add(updateInfo);
                }
            }

            sortByLastStop(list);

            postIndex = indexOfIdZero(list);

            boolean needUpdate = false;

            for (int i = list.size() - 1; i >= 0; i--) {
                if (i != postIndex) {
                    if (!hasUpdate(list.get(i).getUrId())) {
                        needUpdate = true;
                    }
                }
                enqueue(list.get(i));
            }

            if (needUpdate) {

                handler.sendEmptyMessage(123);
            }

            Mu_UrUpdateInfo targetInfo = null;

            if (postIndex == -1) {
                targetInfo = queue.get(0);
            } else {
                targetInfo = list.get(postIndex);
            }

            enqueueIfMissing(targetInfo);

            sendMessage(106);

            postMessageWithArg(139, type, targetInfo);

            errorState = 113;
        }
        return errorState;
    }

    /**
     * Returns 143 when no activity is available; otherwise the favourites go through the auto
     * checks with type 0.
     */
    public int checkAutoDownload() {

        if (activityProvider == null || activityProvider.getMapActivity() == null) {
            return 143;
        }

        List<Mu_UrUpdateInfo> favoriteList = activityProvider.getMapActivity().getFavoriteList();

        return startAutoDownloadFor(0, favoriteList);
    }

    public void startAutoDownloadAsync() {

        notifyStatus(140);

        TaskExecutor.getInstance().submit(new Runnable() {

            @Override
            public void run() {

                int status = startAutoDownloadNow();
                if (status != 113) {
                    sendMessage(142);
                }
            }
        });
    }

    /**
     * Returns 131 at once when the versions do not match; otherwise the incomplete stored entries
     * go through the auto checks with type 1.
     */
    public int startAutoDownloadNow() {

        if (!isVersionMatched()) {
            return 131;
        }

        List<Mu_UrUpdateInfo> uncompleteList = getWifiUpdateList();

        return startAutoDownloadFor(1, uncompleteList);
    }

    /**
     * Keeps entries that are not at step 4, not at 100 percent, and target exactly the current map
     * version.
     */
    public List<Mu_UrUpdateInfo> getWifiUpdateList() {

        List<Mu_UrUpdateInfo> uncompleteList = new ArrayList<Mu_UrUpdateInfo>();

        for (int i = 0; i < updateInfos.size(); i++) {
            Mu_UrUpdateInfo info = updateInfos.get(i);

            int updatingStep = info.getProgress().getUpdatingStep();

            if (updatingStep != 4 && info.getProgress().getPercent() != 100
                    && info.getToVersion() == PreferenceStore2.getMapUpdateVersion(DownloadService.this)) {
                uncompleteList.add(info);
            }
        }

        return uncompleteList;
    }

    /**
     * Checks run in order: an empty list gives 121, no network 117, not Wi-Fi 115, then the auto
     * version check, and only 0 reaches startDownloadsForId. Unlike the manual paths, these early
     * returns post no message.
     */
    public int startAutoDownloadFor(int type, List<Mu_UrUpdateInfo> list) {

        int state;

        if (list.size() == 0) {
            state = 121;
            return state;
        } else {
            if (!CommonUtils2.isNetworkAvailable(this)) {
                Log.d("BroadcastReceiver", "BroadcastReceiver isNetworkConnected false");
                state = 117;
                return state;
            } else {
                if (!CommonUtils2.NetworkUtils.isWifi(this)) {
                    Log.d("BroadcastReceiver", "BroadcastReceiver isWifyConnected false");
                    state = 115;
                    return state;
                } else {

                    state = checkVersionAuto(list);
                    log("mapCheckVersionList auto result:" + state);
                    if (state == 0) {
                        Log.d("BroadcastReceiver", "BroadcastReceiver mapStartAutoDownload ok");
                        state = startDownloadsForId(type, list);
                    }
                }
            }
        }
        return state;
    }

    public boolean isIdZero(int regionId) {
        return regionId == 0;
    }

    /**
     * Returns the position of the first region-0 entry, or -1 for a null, empty or region-0-free
     * list.
     */
    public int indexOfIdZero(List<Mu_UrUpdateInfo> favoriteList) {
        if (favoriteList == null || favoriteList.size() == 0) {
            return -1;
        }
        int postIndex = -1;
        for (int i = 0; i < favoriteList.size(); i++) {
            Mu_UrUpdateInfo subInfo = favoriteList.get(i);
            if (isIdZero(subInfo.getUrId())) {
                postIndex = i;
                break;
            }
        }
        return postIndex;
    }


    /**
     * Either a full percent or updating step 4 counts as finished.
     */
    public boolean isFinished(Mu_UrUpdateInfo info) {

        return info.getProgress().getPercent() == 100
                || info.getProgress().getUpdatingStep() == 4;
    }

    /**
     * Returns region 0 from the activity's updateInfoList only when it is present and not
     * finished; in every other case it returns null.
     */
    private Mu_UrUpdateInfo pickNextUpdate() {

        if (activityProvider == null || activityProvider.getMapActivity() == null) {
            return null;
        }

        List<Mu_UrUpdateInfo> favoriteList = activityProvider.getMapActivity().updateInfoList;

        if (favoriteList == null || favoriteList.size() == 0) {
            return null;
        }

        int postIndex = indexOfIdZero(favoriteList);
        if (postIndex == -1) {
            return null;
        }

        Mu_UrUpdateInfo updateInfo = favoriteList.get(postIndex);

        if (isFinished(updateInfo)) {
            return null;
        } else {
            return updateInfo;
        }
    }

    /**
     * Syncs with the cloud before the lookup. The result may be null, and callers fall back to the
     * info they already hold.
     */
    public Mu_UrUpdateInfo getUpdateFromManager(int urId) {
        NdsUpdateManager.getInstance().syncVersionWithCloud();
        return NdsUpdateManager.getInstance().getUpdateInfo(urId);
    }

    public void addStatusListener(StatusListener listener) {
        if (statusListeners == null) {
            statusListeners = new ArrayList<StatusListener>();
        }
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        if (statusListeners != null && statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the calling thread; the public start and stop methods call this before
     * submitting work, so 140, 108 and 110 arrive on the caller's thread.
     */
    private void notifyStatus(int status) {
        if (statusListeners != null && statusListeners.size() != 0) {
            for (int i = 0; i < statusListeners.size(); i++) {
                statusListeners.get(i).onEvent(status, null);
            }
        }
    }

    private void notifyStatusWithData(int status, Object obj) {
        if (statusListeners != null && statusListeners.size() != 0) {
            for (int i = 0; i < statusListeners.size(); i++) {
                statusListeners.get(i).onEvent(status, obj);
            }
        }
    }

    // -----------------------------------------------------------------------------------
    // Inner Class
    // -----------------------------------------------------------------------------------

    class DownloadThread extends Thread {

        private final int STATUS_IDLE = 0;

        private final int STATUS_RUNNING = 1;

        private final int STATUS_DONE = 2;

        /**
         * RUNNING from construction and DONE once the fetch returns; a DONE thread counts as
         * finished for hasDownloading, getDownloadingInfo and isDownloading.
         */
        private int status = STATUS_IDLE;

        public static final int MODE_STOP = 0;

        public static final int MODE_CANCEL_BY_USER = 1;

        public static final int MODE_CANCEL_FOR_REFRESH = 2;

        public static final int MODE_CANCEL_FOR_INIT = 3;

        /**
         * Stop callers set this before stopping the region natively. It is read only when the
         * fetch returns -107, to choose 112, 119 or 134, and it falls back to 103.
         */
        private int mode = MODE_STOP;

        private Mu_UrUpdateInfo info = null;

        public DownloadThread(Mu_UrUpdateInfo info) {

            this.info = info;
            status = STATUS_RUNNING;
        }

        public Mu_UrUpdateInfo getInfo() {
            return info;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public boolean isDone() {
            return status == STATUS_DONE;
        }

        /**
         * The fetch blocks this thread; an exception leaves the result at -1, which maps to 104.
         * The thread marks itself DONE and leaves the map before posting 109, so the handler finds
         * the slot free when it resumes the queue.
         */
        @Override
        public void run() {
            super.run();

            downloading = true;
            log("MapDownloadThread Mu_SetUpdateStatusCallbackResult:" + NdsIuInterface.Mu_SetUpdateStatusCallback());

            int downloadResult = -1;
            try {
                downloadResult = NdsUpdateManager.getInstance().fetchUpdateRegion(info.getUrId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            log("MapDownloadThread downloadResult:" + downloadResult);

            downloading = false;

            status = STATUS_DONE;

            removeThread(info.getUrId());

            currentInfo = getUpdateFromManager(info.getUrId());

            log("MapDownloadThread download info is null:" + (currentInfo == null));

            if (currentInfo == null) {
                currentInfo = info;
            }

            // the result is handed to the handler as message 109 with a status in arg1
            switch (downloadResult) {

                // -403 is reported through arg1 130 and -304 through 128; each is handled by its
                // own branch in case 109.
                case -403:

                    sendArgMessage(109, 130);

                    break;

                case -304:

                    sendArgMessage(109, 128);

                    break;

                case -107:

                    switch (mode) {

                        case MODE_CANCEL_BY_USER:

                            sendArgMessage(109, 112);

                            break;

                        case MODE_CANCEL_FOR_REFRESH:

                            sendArgMessage(109, 119);

                            break;

                        case MODE_CANCEL_FOR_INIT:

                            sendArgMessage(109, 134);

                            break;

                        default:
                            sendArgMessage(109, 103);
                            break;
                    }

                    break;

                // The package path and, when the file exists, its MD5 are put on currentInfo so
                // that handler 102 persists them; a null path or missing file leaves the MD5
                // unchanged.
                case 0:

                    String path = NdsUpdateManager.getInstance().getFetchPackageFile(info.getUrId());

                    log("MapDownloadThread download info path:" + path);

                    currentInfo.setPath(path);

                    if (path != null) {

                        File file = new File(path);

                        if (file.exists()) {
                            String md5 = CommonUtils2.getFileMd5(file);

                            log("MapDownloadThread download info md5:" + md5);

                            currentInfo.setMD5(md5);
                        }
                    }

                    sendArgMessage(109, 102);

                    break;

                default:

                    sendArgMessage(109, 104);
                    break;
            }
        }

    }

    /**
     * These wrappers all post to the handler, so the work runs on the main thread in posting order
     * whichever thread sent it.
     */
    private void sendMessage(int action) {
        handler.sendEmptyMessage(action);
    }

    private void postMessage(int action, Object obj) {
        sendObjMessage(action, obj);
    }

    private void postMessageWithArg(int action, int type, Object obj) {
        sendArgObjMessage(action, type, obj);
    }

    /**
     * The first callback after a thread starts, while downloading is still true, builds a fresh
     * info snapshot, removes the region from the queue with 107, and raises 105. Every callback
     * then updates and persists progress.
     */
    @Override
    public void onProgress(int index, int urId, int updatingStep, int percent, int speed) {

        if (downloading) {

            downloading = false;

            Mu_UrUpdateInfo info = new Mu_UrUpdateInfo();
            info.setUrId(urId);
            Mu_UpdateProgress progress = new Mu_UpdateProgress();
            progress.setUpdatingStep(updatingStep);
            progress.setPercent(percent);
            progress.setSpeed(speed);
            info.setProgress(progress);

            boolean inQueue = isInQueue(urId);

            if (inQueue) {

                removeFromQueue(urId);
                notifyStatus(107);
            }

            notifyStatusWithData(105, info);
        }

        updateProgress(urId, updatingStep, percent, speed);
    }

    /**
     * Message.obtain takes a message from the shared pool instead of allocating a new one each
     * time.
     */
    public void sendArgMessage(int action, int type) {
        Message msg = Message.obtain();
        msg.what = action;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    public void sendObjMessage(int action, Object obj) {
        Message msg = Message.obtain();
        msg.what = action;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public void sendArgObjMessage(int action, int type, Object obj) {
        Message msg = Message.obtain();
        msg.what = action;
        msg.obj = obj;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

}
