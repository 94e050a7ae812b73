/*
 * Runs the app-update flow: a check request, a choice of how to offer a newer version, a resumable
 * APK download and the install intent. onUpdateChecking starts everything. Its reply is parsed on
 * an OkHttp thread and stored through AppVersionDao, then handed to listeners and offerUpdate on
 * the main thread through handler. The download method onUpdateInfo shares the downloading flag
 * with onDownloadFailed, so only one download runs at a time. It names its file by version through
 * getApkFile, so a later call can resume or reuse it.
 */
package com.priratia.svwentrynaviapp.about.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.etm.FeedbackUrls;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用升级管理
 * The check asks the update server for the latest version ({"status":"SUCCEED","detail":
 * AppVersionInfo as JSON}), keeps it in app_ver and tells the listeners. A newer version opens
 * AppUpdateDialogActivity: code 2 when forced, code 0 after a quiet download over WLAN when the
 * auto-download setting allows it on a start-up check, otherwise code 1.
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    private static AppUpdateManager instance = null;

    /**
     * Always the application context, so the singleton does not hold on to a screen.
     */
    private Context context;
    /**
     * Set by the caller; used as the starting context for dialogs when alive, and finished by
     * backToMain.
     */
    private Activity mainActivity;
    private DownloadService downloadService;
    /**
     * True from the start of a download until it ends or fails; while it is true, further download
     * calls return at once.
     */
    private boolean downloading = false;
    /**
     * Always iterated through a copy, so a listener may remove itself during its callback.
     */
    private List<AppUpdateListener> listeners = new ArrayList<AppUpdateListener>();
    /**
     * Posts work from OkHttp threads onto the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface AppUpdateListener {
        void onUpdateChecking(boolean isActiveCheck);

        void onUpdateInfo(AppVersionInfo info, boolean connectSuccess);
    }

    private AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One manager per application.
     */
    public static synchronized AppUpdateManager getInstance(Context context) {
        // Compares by identity, so a different application context gets a fresh manager, with no
        // listeners, activity or service carried over.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppUpdateManager(context);
        }
        return instance;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }

    /**
     * The running service keeps the process alive while the APK downloads.
     */
    public void setDownloadService(DownloadService service) {
        this.downloadService = service;
    }

    public void addOnAppUpdateListener(AppUpdateListener listener) {
        // Duplicates are ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnAppUpdateListener(AppUpdateListener listener) {
        listeners.remove(listener);
    }

    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returning 0 makes any server version above 0 count as newer.
            return 0;
        }
    }

    /**
     * isActiveCheck is true when the user asked for the check on the About screen.
     */
    public void onUpdateChecking(final boolean isActiveCheck) {
        // The checking callback runs synchronously on the caller's thread, before any network
        // work.
        for (AppUpdateListener listener : new ArrayList<AppUpdateListener>(listeners)) {
            listener.onUpdateChecking(isActiveCheck);
        }
        // With no network, listeners get null info and connectSuccess false, and no request is
        // sent.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            notifyUpdateInfo(null, false);
            return;
        }
        Request request = new Request.Builder().url(FeedbackUrls.getInstance().getAppVersionUrl(context)).build();
        NetworkUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logError(TAG, "check failed " + e);
                notifyUpdateInfo(null, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppVersionInfo info = null;
                try {
                    // A reply that is not JSON, lacks status or detail, or has another status
                    // leaves info null, which listeners then receive as no version.
                    JSONObject object = new JSONObject(response.body().string());
                    if ("SUCCEED".equals(object.getString("status"))) {
                        info = new Gson().fromJson(object.getJSONObject("detail").toString(), AppVersionInfo.class);
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, "check reply unreadable " + e);
                }
                if (info != null) {
                    // The stored version is cleared before the new one is saved, so only the
                    // latest reply is kept.
                    AppVersionDao.getInstance(context).clearAppVersion();
                    AppVersionDao.getInstance(context).saveAppVersion(info);
                }
                notifyUpdateInfo(info, true);
                // Only a strictly higher version code offers an update; e.g. server 12 against
                // installed 11 opens the offer, while 11 against 11 does not.
                if (info != null && info.getVersion() > getVersionCode(context)) {
                    final AppVersionInfo newInfo = info;
                    // offerUpdate starts activities, so it is posted to the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            offerUpdate(newInfo, isActiveCheck);
                        }
                    });
                }
            }
        });
    }

    private void notifyUpdateInfo(final AppVersionInfo info, final boolean connectSuccess) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AppUpdateListener listener : new ArrayList<AppUpdateListener>(listeners)) {
                    listener.onUpdateInfo(info, connectSuccess);
                }
            }
        });
    }

    private void offerUpdate(AppVersionInfo info, boolean isActiveCheck) {
        // Order matters: forceUpdate 1 is tested first, so even a start-up check on WLAN with
        // auto-download on shows the forced dialog rather than downloading.
        if (info.getForceUpdate() == 1) {
            showUpdateDialog(2);
        } else if (!isActiveCheck && PreferenceStore.readDownloadSet(context) && isWifiConnected()) {
            // Starts the quiet download; the code 0 dialog appears only after it completes.
            onUpdateInfo(info, true);
        } else {
            showUpdateDialog(1);
        }
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void showUpdateDialog(int startCode) {
        // An activity that is finishing is passed over for the application context, which then
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        Context from = mainActivity != null && !mainActivity.isFinishing() ? mainActivity : context;
        Intent intent = new Intent(from, AppUpdateDialogActivity.class);
        intent.putExtra("app_start_code", startCode);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * Downloads the APK of info, going on from the stored position. quiet is true for the
     * automatic WLAN download, which then offers the install (dialog code 0); otherwise the
     * install starts as soon as the file is complete.
     */
    public void onUpdateInfo(final AppVersionInfo info, final boolean quiet) {
        if (info == null || downloading) {
            return;
        }
        final File apk = getApkFile(info);
        // A file at least as long as the known size counts as complete. A size of 0 or less never
        // counts, so the file is requested again from its current length.
        if (info.getVersionSize() > 0 && apk.length() >= info.getVersionSize()) {
            onApkReady(info, quiet);
            return;
        }
        downloading = true;
        // The Range header asks for the rest of a partial file: with no file it is "bytes=0-", and
        // with 3000 bytes present it is "bytes=3000-".
        final long start = apk.exists() ? apk.length() : 0;
        Request request = new Request.Builder().url(info.getUrl()).header("Range", "bytes=" + start + "-").build();
        NetworkUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadFailed(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the body and goes through the common failure path, which
                // clears downloading.
                if (!response.isSuccessful()) {
                    response.close();
                    onDownloadFailed("http " + response.code());
                    return;
                }
                // 206 continues the partial file; a full 200 reply starts it again.
                boolean append = response.code() == 206;
                long position = append ? start : 0;
                InputStream in = response.body().byteStream();
                // Append mode follows the 206 case, so a 200 reply overwrites the file from its
                // start.
                FileOutputStream out = new FileOutputStream(apk, append);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        position += len;
                        // The stored position is updated after every buffer write, so it follows
                        // the bytes actually written.
                        AppVersionDao.getInstance(context).updatePosition((int) position);
                    }
                } catch (IOException e) {
                    // Failure is reported before finally closes both streams; the partial file
                    // stays on disk for the next resumed request.
                    onDownloadFailed(e.toString());
                    return;
                } finally {
                    out.close();
                    response.close();
                }
                // Cleared only after a full read, just before the ready step is posted to the main
                // thread.
                downloading = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onApkReady(info, quiet);
                    }
                });
            }
        });
    }

    private void onDownloadFailed(String reason) {
        Logger.logError(TAG, "apk download failed " + reason);
        downloading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils2.showShortToast(context, context.getString(R.string.LANG_NETWORK_CONNECTION_FAILS_TOAST_Text));
            }
        });
    }

    private void onApkReady(AppVersionInfo info, boolean quiet) {
        if (quiet) {
            showUpdateDialog(0);
        } else {
            installApk(info);
        }
    }

    private File getApkFile(AppVersionInfo info) {
        Context owner = downloadService != null ? downloadService : context;
        File dir = new File(owner.getExternalFilesDir(null), "apk");
        dir.mkdirs();
        // The name ties the file to the version code, so each version resumes or reuses only its
        // own file.
        return new File(dir, "FVWEntryNavi_" + info.getVersion() + ".apk");
    }

    public void installApk(AppVersionInfo info) {
        File apk = getApkFile(info);
        // With no file yet, the install first runs a non-quiet download, whose completion calls
        // installApk again.
        if (!apk.exists()) {
            onUpdateInfo(info, false);
            return;
        }
        // The content URI with a read grant lets the installer open a file in this app's external
        // files directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is needed because context is the application context, not an activity.
        context.startActivity(intent);
    }

    /**
     * A refused forced update leaves the app: the home screen closes and the launcher shows.
     */
    public void backToMain(Activity activity) {
        // With no registered home screen, only the launcher step runs.
        if (mainActivity != null) {
            mainActivity.finish();
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}
