/*
 * Runs bonding and unbonding between the phone and the head unit for map updates, and stores the
 * resulting tokens encrypted. One shared instance keeps the last Activity passed in, the dialogs,
 * a 10-second guard timer and request codes: 101 for the startMapUpdate path, 102 for an explicit
 * bond and 103 for unbond. Bonding runs startMapUpdate, checkConnection, showBondDialog,
 * startBonding and then MapTokenManager.requestToken. Unbonding runs showUnbondDialog, startUpload
 * and then requestUnbond. The public callbacks cancel the timer and choose a follow-up from the
 * stored codes.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.log.CipherResult;
import com.priratia.svwentrynaviapp.log.KeyStoreManager;
import com.priratia.svwentrynaviapp.mapupload.MapUpLoadActivity;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.usbaccessarylibrary.util.DeviceUtil;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.Timer;
import java.util.TimerTask;

public class MapTokenBranch {

    private static MapTokenBranch instance = null;
    /**
     * Turns logDebug output on or off; while true, every logDebug message goes to the debug log.
     */
    private static boolean debug = true;

    private Activity activity = null;

    private ConfirmDialog bondDialog = null;
    private ConfirmDialog extraDialogOne = null;
    private ConfirmDialog extraDialogTwo = null;
    private ConfirmDialog unbondDialog = null;

    private Timer bondTimer = null;
    private BondTimeoutTask bondTimerTask = null;
    /**
     * Set by startBondTimer and cleared by cancelBondTimer or by the timeout task after 10 s;
     * while it is set, new bond attempts only show a toast.
     */
    private boolean bondingInProgress = false;
    /**
     * True from startUpload until onUnbondResult runs.
     */
    private boolean uploading = false;

    private int pendingRequestCode = 0;
    private int pendingStatus = 0;
    /**
     * Code of the current bond dialog or request; it is read when the dialog is cancelled and when
     * a null token arrives.
     */
    private int bondRequestCode = 0;
    /**
     * Code passed to the last startBonding; onTokenReceived uses it to choose between opening the
     * upload screen and notifying initialization.
     */
    private int startCode = 0;
    private int unbondRequestCode = 0;

    /**
     * In-memory copies of the decrypted tokens; null means not loaded yet or cleared.
     */
    private String refreshAlias = null;
    private String accessAlias = null;

    public static MapTokenBranch getInstance() {
        if (instance == null) {
            instance = new MapTokenBranch();
        }
        return instance;
    }

    private void logDebug(String message) {
        if (debug) {
            Log.d("MapTokenBranch", message);
        }
    }

    /**
     * Returns true only when no bond is in progress and bond credentials are stored. Otherwise it
     * returns false after showing a toast, the bond dialog or the connection reminder screen.
     */
    public boolean startMapUpdate(Activity activity) {
        logDebug("doMapupdateMain 1");
        this.activity = activity;
        if (bondingInProgress) {
            logDebug("doMapupdateMain 2");
            CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BONDING_POPUP_Text));
        } else if (!isBondedContext(activity)) {
            logDebug("doMapupdateMain 4");
            checkConnection(activity);
        } else {// 授权过
            logDebug("doMapupdateMain 3");
            return true;
        }
        return false;
    }

    //绑定车机
    public void onBondRequested(Activity activity) {
        this.activity = activity;

        // Requires network access; code 102 makes a successful bond call
        // notifyInitializedChanged(true) instead of opening the upload screen.
        if (bondingInProgress) {
            CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BONDING_POPUP_Text));
        } else if (!CommonUtils2.isNetworkAvailable(activity)) {
            CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_TOAST_Text));
        } else {
            bondRequestCode = 102;
            startBonding(this.activity, bondRequestCode);
        }
    }

    //解绑
    public void onUnbondRequested(Activity activity) {
        this.activity = activity;

        // Unbonding also requires network access; the confirmation dialog carries code 103, which
        // later decides whether toasts are shown.
        if (!CommonUtils2.isNetworkAvailable(activity)) {
            CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_TOAST_Text));
        } else {
            showUnbondDialog(103);
        }
    }

    private void checkConnection(Activity activity) {
        // The bond dialog is considered only when isWlanConnected returns 102; any other value
        // opens MapConnectRemindActivity.
        if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
            if (CommonUtils2.isNetworkAvailable(activity)) {
                logDebug("doMapupdateMain 5");
                showBondDialog(activity, 101);
            } else {
                logDebug("doMapupdateMain 6");
                CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_TOAST_Text));
            }
        } else {
            logDebug("doMapupdateMain 7");
            openConnectRemind(activity);
        }
    }

    private void openConnectRemind(Activity activity) {
        Intent intent = new Intent(activity, MapConnectRemindActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The dialog cannot be closed by touching outside it. Confirm starts bonding with the stored
     * code. Cancel with code 101 still opens the upload screen with start code 0, so the update
     * path continues unbonded; any other code just closes the dialog.
     */
    private void showBondDialog(Activity context, int startCode) {
        activity = context;
        if (null != activity) {
            bondRequestCode = startCode;
            bondDialog = new ConfirmDialog(activity, R.style.CommonDialog,
                    activity.getResources().getString(R.string.LANG_BOND_HU_TOAST_Text),
                    activity.getResources().getString(R.string.cancle),
                    activity.getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissBondDialog();
                            startBonding(activity, bondRequestCode);
                        }

                        @Override
                        public void onCancel() {
                            dismissBondDialog();
                            if (bondRequestCode == 101) {
                                startMapUploadActivity(activity, 0);
                            }
                        }
                    }
            );
            bondDialog.setCanceledOnTouchOutside(false);
            bondDialog.show();
        }
    }

    /**
     * Uses the activity field, so the caller must assign it first, as onUnbondRequested does.
     */
    private void showUnbondDialog(int startCode) {
        unbondRequestCode = startCode;
        unbondDialog = new ConfirmDialog(activity, R.style.CommonDialog,
                activity.getResources().getString(R.string.LANG_UNBOND_POPUP_Text),
                activity.getResources().getString(R.string.cancle),
                activity.getResources().getString(R.string.sure),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        dismissUnbondDialog();
                        startUpload(activity, unbondRequestCode);
                    }

                    @Override
                    public void onCancel() {
                        dismissUnbondDialog();
                    }
                }
        );
        unbondDialog.setCanceledOnTouchOutside(false);
        unbondDialog.show();
    }

    private void dismissUnbondDialog() {
        if (unbondDialog != null && unbondDialog.isShowing()) {
            unbondDialog.dismiss();
        }
    }

    /**
     * The toast appears on every call, but a request is sent only when no bond is in progress.
     * Because startBondTimer raises the flag before the request goes out, a second confirmation
     * within 10 s sends nothing.
     */
    private void startBonding(Activity context, int startCode) {
        this.startCode = startCode;
        CommonUtils2.showShortToast(context, context.getResources().getString(R.string.LANG_BONDING_POPUP_Text));
        if (!bondingInProgress) {
            startBondTimer();
            requestBondFromServer(startCode);
        }
    }

    /**
     * Starts the guard timer and marks uploading before asking MapTokenManager to unbond;
     * onUnbondResult later clears both.
     */
    public void startUpload(Activity activity, int startCode) {
        startBondTimer();
        uploading = true;
        NdsUpdateManager.getInstance().notifySyncStateChanged(uploading);
        MapTokenManager.getInstance().requestUnbond(activity);
    }

    private void requestBondFromServer(int code) {
        String devId = buildDeviceId(activity);
        // Sends the pipe-joined device id from buildDeviceId together with the manufacturer and
        // the constant 1.
        MapTokenManager.getInstance().requestToken(code, devId, 1, DeviceUtil.getDeviceManufacturer());
    }

    /**
     * Acts only when the attempt failed and no bond credentials are stored: it shows a toast, then
     * code 101 opens the upload screen with 0 and code 102 reports initialized as false. A
     * success, or a failure while credentials are present, does nothing.
     */
    public void onBondResult(int code, boolean success) {
        if (!success && !isBondedContext(activity)) {
            CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_FAILED_TOAST_Text));
            if (code == 101) {
                startMapUploadActivity(activity, 0);
            } else if (code == 102) {
                NdsUpdateManager.getInstance().notifyInitializedChanged(false);
            }
        }
    }

    /**
     * Stops the timer first. A non-null token is saved as the refresh alias before the car coding
     * value from MapConnectionManager is stored, so isBondedContext is already true when the
     * follow-up runs. Start code 101 then opens the upload screen with 1, and 102 reports
     * initialized as true. A null token is treated as a failed bond for bondRequestCode. Nothing
     * else happens if no activity was ever set.
     */
    public void onTokenReceived(String resToken) {
        cancelBondTimer();
        if (null != activity) {
            if (resToken != null) {
                saveRefreshAlias(activity, resToken);

                PreferenceStore2.setConnectionBondCarCodingValue(activity, MapConnectionManager.getInstance(activity).getPendingSyncInfo());
                if (null != activity.getResources()) {
                    CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_SUCCESS_TOAST_Text));
                    NdsUpdateManager.getInstance().postSyncingChanged(true);

                    if (startCode == 101) {
                        startMapUploadActivity(activity, 1);
                    } else if (startCode == 102) {
                        NdsUpdateManager.getInstance().notifyInitializedChanged(true);
                    }
                }
            } else {
                if (activity.getResources() != null) {
                    onBondResult(bondRequestCode, false);
                }
            }
        }
    }

    public void onTokenResult(int code, int status, String resToken) {
        cancelBondTimer();
        if (activity != null) {
            // Status 101 stores the token as the access alias and, for code 101, opens the upload
            // screen with 1. Status 102 opens it with 0 for code 101. Any other status besides 103
            // only stops the timer.
            switch (status) {
                case 101:
                    saveAccessAlias(activity, resToken);

                    if (code == 101) {
                        startMapUploadActivity(activity, 1);
                    }
                    break;
                case 102:
                    if (code == 101)
                        startMapUploadActivity(activity, 0);
                    break;
                case 103:
                    // Status 103 wipes both stored tokens and the car coding, then shows the bond
                    // dialog again with the same code. For example, code 101 here leads to a
                    // dialog whose cancel opens the upload screen with 0.
                    clearAccessAlias(activity);
                    clearRefreshAlias(activity);
                    PreferenceStore2.setConnectionBondCarCodingValue(activity, null);
                    NdsUpdateManager.getInstance().postSyncingChanged(false);
                    showBondDialog(activity, code);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * Always clears uploading and the timer first. On success both tokens and the car coding are
     * wiped and syncing is posted as false. On failure the sync state is re-sent as not uploading.
     * Toasts appear only for code 103.
     */
    public void onUnbondResult(int code, boolean success) {
        uploading = false;
        cancelBondTimer();
        if (activity != null) {
            if (success) {
                clearAccessAlias(activity);
                clearRefreshAlias(activity);

                PreferenceStore2.setConnectionBondCarCodingValue(activity, null);
                NdsUpdateManager.getInstance().postSyncingChanged(false);

                if (activity.getResources() != null && code == 103) {
                    CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_UNBOND_SUCCESS_TOAST));
                }
            } else {
                NdsUpdateManager.getInstance().notifySyncStateChanged(uploading);
                if (activity.getResources() != null && code == 103) {
                    CommonUtils2.showShortToast(activity, activity.getResources().getString(R.string.LANG_BOND_TOAST_Text));
                }
            }
        }
    }


    /**
     * Opens MapUpLoadActivity with the given start code only when the context is non-null and
     * CommonUtils2.isTopActivity reports it on top; otherwise the call has no effect.
     */
    private void startMapUploadActivity(Activity context, int startCode) {
        boolean isMainNotNull = (context != null);
        boolean isMainOnTop = CommonUtils2.isTopActivity(context);

        logDebug("doMapupdateMain startMapUploadActivity isMainNotNull:" + isMainNotNull + " isMainOnTop:" + isMainOnTop);
        if (isMainNotNull && isMainOnTop) {
            Intent intent = new Intent(context, MapUpLoadActivity.class);
            intent.putExtra("mapupdate_start_code", startCode);
            context.startActivity(intent);
        }
    }


    private void dismissBondDialog() {
        if (bondDialog != null && bondDialog.isShowing()) {
            bondDialog.dismiss();
        }
    }

    /**
     * Cancels any earlier timer so only one timeout is pending, then raises the flag and schedules
     * the timeout for 10 000 ms.
     */
    private void startBondTimer() {
        cancelBondTimer();
        bondingInProgress = true;

        bondTimer = new Timer();
        bondTimerTask = new BondTimeoutTask();
        bondTimer.schedule(bondTimerTask, 1000 * 10);
    }

    /**
     * Clears the flag even when no timer exists, so it can also be used just to end the bonding
     * state.
     */
    public void cancelBondTimer() {
        bondingInProgress = false;
        if (bondTimer != null) {
            bondTimer.cancel();
            bondTimer = null;
        }
        if (bondTimerTask != null) {
            bondTimerTask.cancel();
            bondTimerTask = null;
        }
    }

    /**
     * Bonded means both the refresh-token ciphertext and its IV are stored as non-null values.
     */
    public boolean hasBondCredentials(Context context) {
        String enc = PreferenceStore2.getMapUpdateRefreshEncryption(context);
        String key = PreferenceStore2.getMapUpdateRefreshKey(context);

        return !(null == enc || null == key);
    }

    /**
     * True when both the access-token ciphertext and its IV are stored as non-null values.
     */
    public boolean hasRefreshCredentials(Context context) {
        String enc = PreferenceStore2.getMapUpdateAccessEncryption(context);
        String key = PreferenceStore2.getMapUpdateAccessKey(context);

        return !(null == enc || null == key);
    }

    /**
     * Encrypts under the keystore alias "mapupdate_access_alias" and stores the ciphertext and IV
     * in preferences. If encryption returns null, neither the cache nor the preferences change.
     */
    public void saveAccessAlias(Context context, String alias) {
        CipherResult result = KeyStoreManager.getInstance().encrypt("mapupdate_access_alias", alias);
        if (result != null) {
            accessAlias = alias;
            PreferenceStore2.setMapUpdateAccessEncryption(context, result.getEncryptedData());
            PreferenceStore2.setMapUpdateAccessKey(context, result.getIv());
        }
    }

    /**
     * Returns the cached value when there is one; otherwise it decrypts only when both stored
     * entries exist. A null result from decrypt is cached as null, so the next call tries again.
     */
    public String loadAccessAlias(Context context) {
        if (accessAlias != null) {
            return accessAlias;
        }

        if (!hasRefreshCredentials(context)) {
            return null;
        }

        String enc = PreferenceStore2.getMapUpdateAccessEncryption(context);
        String key = PreferenceStore2.getMapUpdateAccessKey(context);

        accessAlias = KeyStoreManager.getInstance().decrypt("mapupdate_access_alias", enc, key);
        return accessAlias;
    }

    /**
     * Clears all three places the token lives: the memory cache, both preference entries and the
     * keystore key.
     */
    public void clearAccessAlias(Context context) {
        accessAlias = null;
        PreferenceStore2.setMapUpdateAccessEncryption(context, null);
        PreferenceStore2.setMapUpdateAccessKey(context, null);
        KeyStoreManager.getInstance().deleteKey("mapupdate_access_alias");
    }

    public boolean isBondedContext(Context context) {
        return hasBondCredentials(context);
    }

    /**
     * Same scheme as saveAccessAlias, under the "mapupdate_refresh_alias" key and the refresh
     * preference entries.
     */
    public void saveRefreshAlias(Context context, String alias) {
        CipherResult result = KeyStoreManager.getInstance().encrypt("mapupdate_refresh_alias", alias);
        if (result != null) {
            refreshAlias = alias;
            PreferenceStore2.setMapUpdateRefreshEncryption(context, result.getEncryptedData());
            PreferenceStore2.setMapUpdateRefreshKey(context, result.getIv());
        }
    }

    /**
     * Cache first, then decryption only when hasBondCredentials holds; a null decrypt result is
     * retried on the next call.
     */
    public String loadRefreshAlias(Context context) {
        if (refreshAlias != null) {
            return refreshAlias;
        }
        if (!hasBondCredentials(context)) {
            return null;
        }

        String enc = PreferenceStore2.getMapUpdateRefreshEncryption(context);
        String key = PreferenceStore2.getMapUpdateRefreshKey(context);
        refreshAlias = KeyStoreManager.getInstance().decrypt("mapupdate_refresh_alias", enc, key);
        return refreshAlias;
    }

    public void clearRefreshAlias(Context context) {
        refreshAlias = null;
        PreferenceStore2.setMapUpdateRefreshEncryption(context, null);
        PreferenceStore2.setMapUpdateRefreshKey(context, null);
        KeyStoreManager.getInstance().deleteKey("mapupdate_refresh_alias");
    }

    /**
     * Joins four fields with "|": device id, "ANDROID", manufacturer and SDK level. For example,
     * id "abc", manufacturer "M" and SDK 28 give "abc|ANDROID|M|28".
     */
    public String buildDeviceId(Context context) {
        String deviceId = CommonUtils2.getDeviceId(context);
        String deviceKind = "ANDROID";
        String deviceBrand = DeviceUtil.getDeviceManufacturer();
        String devicePlatform = String.valueOf(Build.VERSION.SDK_INT);
        String devId = deviceId + "|" + deviceKind
                + "|" + deviceBrand + "|" + devicePlatform;

        return devId;
    }

    /**
     * Runs on the Timer's own thread and only lowers the bonding flag; it neither cancels the
     * request nor tells the user.
     */
    class BondTimeoutTask extends TimerTask {
        @Override
        public void run() {
            bondingInProgress = false;
        }
    }
}
