/*
 * Sends points of interest to the car head unit through a ViwiService binder and keeps each
 * attempt as a row of PoiSendToCarRecordTable, where the sendTime column serves as the row key.
 * sendToCar reads the table on a worker thread and sorts rows by status (1 is collected as
 * waiting, 2 as failed). Depending on the connection state, it either stores the POI for later or
 * posts MSG_SEND_START so the handler makes the real sendPoi call. resendRecords sends a batch of
 * waiting rows, or a caller's failed list, as one JSON payload. Every result passes through
 * updateSendResult, which writes status and time back, posts a toast or dialog message and
 * notifies the registered listeners.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.usbaccessarylibrary.util.DeviceUtil;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.userbehavi.UserBehaviorManager;
import com.priratia.vwentrynaviapp.core.wlan.PoiScheCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSendManager {
    private static CarSendManager instance = null;
    private String tag = "POISTCManager";
    /**
     * Replaced on every sendToCar and resendRecords call; the handler's MSG_SEND_START case reads
     * whichever binder was stored last.
     */
    private ViwiService.LocalBinder serviceBinder = null;
    /**
     * Set by both entry points, then overwritten with the application context each time the
     * handler receives a message, so later database calls use that context.
     */
    private Context context;
    private int retryCount = 0;
    /**
     * Every row read from the table on the latest load; waitingRecords and failedRecords are
     * filtered from it by status 1 and 2.
     */
    private List<PoiSendToCarModel> allRecords = new ArrayList<>();
    private List<PoiSendToCarModel> waitingRecords = new ArrayList<>();
    private List<PoiSendToCarModel> failedRecords = new ArrayList<>();
    private boolean sendSucceeded = false;
    private boolean flagK = false;
    private boolean flagL = false;
    private boolean flagM = false;
    /**
     * The batch sent by checkStatusAndSend; its result callback reads this field again, so a later
     * batch that replaces it before the callback runs changes which records get updated.
     */
    private List<PoiSendToCarModel> carModels;
    /**
     * The single record handed to MSG_SEND_START and not yet answered; isSameAsSending compares
     * new requests against it, and the result callback sets it back to null.
     */
    private PoiSendToCarModel sendingRecord;
    /**
     * The batch currently in flight from checkStatusAndSend, set to null once its result arrives;
     * isDuplicate treats null or empty as nothing pending.
     */
    private List<PoiSendToCarModel> pendingRecords = new ArrayList<>();
    /**
     * What codes for handler messages; every case except MSG_SEND_START sets isSending back to
     * false.
     */
    private final int MSG_SEND_FAILED_TOAST1 = 200;
    private final int MSG_SHOW_WAIT_DIALOG = 201;
    private final int MSG_SEND_FAILED_TOAST2 = 202;
    private final int MSG_SHOW_WAIT_DIALOG_NO_CHECK = 203;
    private final int MSG_SEND_START = 204;
    private final int MSG_SEND_STOP = 205;
    private final int MSG_SENT_SUCCESS_TOAST = 206;
    private final int MSG_SHOW_FAILED_DIALOG = 207;

    private List<SendToCarListener> sendToCarListeners;
    /**
     * Created afresh on each queued send; its isStcWait value picks between the wait dialog and
     * the short failure toast.
     */
    private PreferenceStore wlanSendGuard;
    /**
     * Receives the raw reply when the binder reports status 1 but the body is not exactly "ok"; in
     * that case no record is updated.
     */
    public PoiResponseListener responseListener;

    /**
     * Set before the worker thread starts, so a second sendToCar in the meantime is only logged;
     * the handler cases set it back to false.
     */
    private boolean isSending = false;

    /**
     * Creates the shared instance on the first call and returns the same one after that; the
     * constructor is public, so any other instance would have its own lists, flags and handler.
     */
    public static CarSendManager getInstance() {
        if (null == instance) {
            instance = new CarSendManager();
        }
        return instance;
    }

    public CarSendManager() {

    }

    public void setResponseListener(PoiResponseListener listener) {
        responseListener = listener;
    }

    public interface PoiResponseListener {
        void poiHttpResponse(String response);
    }

    /**
     * Creates the listener list on first use and adds a listener only if the list does not already
     * contain an equal one, so registering twice still gives one callback per change.
     */
    public void addSendToCarListener(SendToCarListener listener) {
        if (sendToCarListeners == null) {
            sendToCarListeners = new ArrayList<>();
            Logger.logError(tag, "addSendToCarListener sendToCarListenerInterfaces=null");
        }
        if (!sendToCarListeners.contains(listener)) {
            sendToCarListeners.add(listener);
            Logger.logError(tag, "addSendToCarListener add sendToCarListenerInterfaces");
        }
    }

    /**
     * Removes the listener if present; an empty or never-created list only produces a log line.
     */
    public void removeSendToCarListener(SendToCarListener listener) {
        if (sendToCarListeners != null && sendToCarListeners.size() != 0) {
            if (sendToCarListeners.contains(listener)) {
                sendToCarListeners.remove(listener);
                Logger.logError(tag, "removeSendToCarListener listener " + listener);
            }
        } else {
            Logger.logError(tag, "removeSendToCarListener sendToCarListenerInterfaces = null");
        }
    }

    public interface SendToCarListener {
        void onSendStateChanged();
    }

    /**
     * Calls each listener in registration order on the thread that calls this method, such as the
     * sendToCar worker thread or whatever thread runs the binder callback.
     */
    private void notifyListeners() {
        if (sendToCarListeners != null && sendToCarListeners.size() > 0) {
            for (int i = 0; i < sendToCarListeners.size(); i++) {
                sendToCarListeners.get(i).onSendStateChanged();
            }
        }
    }

    /**
     * Clears only the in-memory lists, retry count and flags; database rows are untouched, and the
     * lists are filled again from loadRecords right after.
     */
    private void resetState() {
        retryCount = 0;
        waitingRecords.clear();
        if (allRecords != null) {
            allRecords.clear();
        }
        failedRecords.clear();
        sendSucceeded = false;
        flagK = false;
        flagL = false;
        flagM = false;
    }

    /**
     * Runs checkStatusAndSend on the caller's thread. With getFailedSendData true it sends
     * allFailedData as given; with false it sends every row whose status is 1, or nothing if there
     * are none.
     */
    public void resendRecords(Context context, ViwiService.LocalBinder serviceBinder, boolean getFailedSendData, List<PoiSendToCarModel> allFailedData) {
        Logger.logError(tag, "待发送 sendToCar context:" + context.toString() + " isFailed:" + getFailedSendData);
        this.context = context;
        this.serviceBinder = serviceBinder;
        resetState();
        checkStatusAndSend(getFailedSendData, allFailedData);
    }

    /**
     * Rejects a null record, POI or location before anything is logged or stored, because the
     * matching helpers and buildSendJson read the coordinates without checks.
     */
    public void sendToCar(final PoiSendToCarModel sendtoCarData, final Context context, final ViwiService.LocalBinder serviceBinder) {
        if (sendtoCarData == null) {
            Logger.logError(tag, "非正常发送数据 sendtoCarData为空");
            return;
        }
        if (sendtoCarData.getPoiModel() == null) {
            Logger.logError(tag, "非正常发送数据 getPoiModel为空");
            return;
        }
        if (sendtoCarData.getPoiModel().getLocation() == null) {
            Logger.logError(tag, "非正常发送数据 getLocation为空");
            return;
        }
        // Records a user-behaviour event that includes the current connection state, before the
        // isSending check, so it is logged even when the request is then dropped.
        UserBehaviorManager.getInstance(context).saveMothd(1, ConnectManager.getInstantiation().isWlanConnected(), 0, 0, null);
        Logger.logError(tag, "发送 sendToCar context:" + context.toString() + "sendtoCarData:" + sendtoCarData.getPoiModel().getLocation().getLatitude() + " " + sendtoCarData.getPoiModel().getLocation().getLongitude());
        this.serviceBinder = serviceBinder;
        this.context = context;

        // Only one request is processed at a time; a call made while isSending is true is dropped,
        // not queued.
        if (isSending) {
            Logger.logError(tag, "正在发送中...");
        } else {
            isSending = true;

            // The table query and the writes run off the caller's thread, and the outcome is
            // passed back to the handler as exactly one message built here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isSending = true;
                    Message message = Message.obtain();
                    resetState();
                    allRecords = loadRecords(context);
                    waitingRecords = findWaitingRecords(allRecords);
                    failedRecords = findFailedRecords(allRecords);
                    // Any connection state other than 102 takes the storing path: the POI is saved
                    // with status 1 and a toast or dialog is shown, but nothing is sent.
                    if (ConnectManager.getInstantiation().isWlanConnected() != 102) {
                        // A POI already waiting keeps its status and only moves its row to the
                        // current time, and toast 2 is shown. For example, a waiting row with time
                        // 1000 matched at time 5000 ends with time 5000 and status 1.
                        int finalIndex = indexOfWaitingRecord(sendtoCarData, waitingRecords);
                        if (finalIndex != -1) {
                            message.what = MSG_SEND_FAILED_TOAST2;
                            updateRecordDetails(waitingRecords.get(finalIndex).getSendTime(), waitingRecords.get(finalIndex).getSendStatus(), sendtoCarData);
                        } else {
                            // With exactly five waiting rows, nothing is stored and the wait
                            // dialog without a checkbox is shown.
                            if (waitingRecords.size() == 5) {
                                message.what = MSG_SHOW_WAIT_DIALOG_NO_CHECK;
                            } else {
                                // A POI that failed earlier is turned back into a waiting row
                                // (status 1) with a fresh time; an unseen POI gets a new status 1
                                // row after trimRecords.
                                int index = indexOfFailedRecord(sendtoCarData, failedRecords);
                                if (index != -1) {
                                    updateRecordDetails(failedRecords.get(index).getSendTime(), 1, sendtoCarData);
                                } else {
                                    trimRecords(allRecords);
                                    insertRecord(1, sendtoCarData);
                                }
                                wlanSendGuard = new PreferenceStore(context);
                                if (wlanSendGuard.isStcWait()) {
                                    message.what = MSG_SHOW_WAIT_DIALOG;
                                } else {
                                    message.what = MSG_SEND_FAILED_TOAST1;
                                }
                            }
                        }

                        // Listeners are told in every case of this path, including when no row was
                        // written.
                        notifyListeners();
                    } else {
                        // If nothing is in flight, isSameAsSending itself posts MSG_SEND_STOP and
                        // returns false, so the handler may get STOP and then START for the same
                        // call; isSending ends up true again after START.
                        if (isSameAsSending(sendtoCarData)) {
                            message.what = MSG_SEND_STOP;
                            Logger.logError(tag, "isSending sendstop or null");
                        } else {
                            // Returns early because the STOP message has to be sent here; the
                            // shared sendMessage at the end of the method is skipped.
                            if (isDuplicate(pendingRecords, sendtoCarData)) {
                                Logger.logError(tag, "isSendings sendstop");
                                message.what = MSG_SEND_STOP;
                                handler.sendMessage(message);
                                return;
                            }

                            if (serviceBinder != null) {
                                Logger.logError(tag, "sendtoHU " + sendtoCarData.toString() + " " + sendtoCarData.getSendTime() + " " + context.toString());
                                Logger.logError(tag, "sendtoHU " + sendtoCarData.toJSONString());
                                // Stored before posting so that a request arriving before the
                                // reply is compared with this POI and stopped.
                                sendingRecord = sendtoCarData;

                                PoiSendToCarModel tempData = sendtoCarData;
                                // A POI that failed before reuses that row's sendTime, so the
                                // later status and time updates, which are keyed on sendTime, land
                                // on the existing row. Otherwise a new row is written with status
                                // 3 and the current time.
                                int index = indexOfFailedRecord(tempData, failedRecords);
                                if (index != -1) {
                                    Logger.logError(tag, "发送失败包含该数据 " + tempData.getSendTime() + " " + failedRecords.get(index).getSendTime());
                                    tempData.setSendTime(failedRecords.get(index).getSendTime());
                                } else {
                                    trimRecords(allRecords);
                                    insertRecord(3, tempData);
                                    Logger.logError(tag, "发送失败不包含该数据");
                                }
                                notifyListeners();
                                message.what = MSG_SEND_START;
                                message.obj = tempData;
                            } else {
                                message.what = MSG_SEND_STOP;
                                Logger.logError(tag, "binder == null");
                            }
                        }
                    }
                    // Posts the single message prepared by whichever branch ran.
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created this instance; toasts, activity starts and the MSG_SEND_START call all happen
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            context = MyApp.getAppContext();
            if (context != null) {
                Logger.logError(tag, "handler context:" + String.valueOf(context));
                switch (msg.what) {
                    case MSG_SEND_FAILED_TOAST1:
                        isSending = false;
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG1_Text1));
                        break;
                    case MSG_SHOW_WAIT_DIALOG:

                        isSending = false;
                        showWaitSentDialog(context);
                        break;
                    case MSG_SEND_FAILED_TOAST2:
                        isSending = false;
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG1_Text2));
                        break;
                    case MSG_SHOW_WAIT_DIALOG_NO_CHECK:
                        isSending = false;
                        showWaitSentDialogNoCheck(context);
                        break;
                    case MSG_SEND_STOP:// 停止发送
                        isSending = false;
                        break;
                    // Sends one record as its own JSON (toJSONString), not the batch format from
                    // buildSendJson; isSending stays true until updateSendResult posts its
                    // follow-up message.
                    case MSG_SEND_START:
                        isSending = true;
                        final PoiSendToCarModel tempData = (PoiSendToCarModel) msg.obj;
                        Logger.logError(tag, "SEND_START " + tempData.toJSONString());
                        serviceBinder.sendPoi(context, tempData.toJSONString(), new PoiScheCallBack() {
                            @Override
                            public void PoiMessageResponse(int status, String json) {
                                Logger.logError(tag, json);
                                // Only status 1 with the exact body "ok" counts as success. Status
                                // 1 with any other body goes to responseListener and returns
                                // without clearing sendingRecord or touching the row.
                                if (status == 1) {// 成功
                                    if ("ok".equals(json)) {
                                        sendSucceeded = true;
                                    } else {
                                        responseListener.poiHttpResponse(json);
                                        return;
                                    }
                                } else {// 失败
                                    sendSucceeded = false;
                                }
                                sendingRecord = null;
                                // Writes status 3 or 2 and the current time to the row, then posts
                                // the success toast or the failed dialog, which also clears
                                // isSending.
                                PoiSendToCarModel poiSendToCarModel = updateSendResult(sendSucceeded, tempData, context);
                                if (!sendSucceeded) {
                                    // On failure, the row's new sendTime is passed to
                                    // PreferenceStore2 in a set that holds only this one value.
                                    String sendTime = "" + poiSendToCarModel.getSendTime();
                                    Logger.logError(tag, "sendtoHU false0:" + sendTime);
                                    Set<String> treeSet = new TreeSet<>();
                                    Logger.logError(tag, "sendtoHU false1:" + treeSet.size());
                                    treeSet.add(sendTime);
                                    PreferenceStore2.setPoiSave(context, treeSet);
                                }
                                return;
                            }
                        });
                        break;
                    case MSG_SHOW_FAILED_DIALOG:
                        isSending = false;
                        showFailedDialog(context);
                        break;
                    case MSG_SENT_SUCCESS_TOAST:
                        isSending = false;
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_SENT_SUCCESSFULLY_TOAST_Text));
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Matches by POI id when both records have a non-empty id; otherwise both latitude and
     * longitude must be exactly equal as doubles. Example: in-flight id "" at 31.2,121.5 and new
     * id "B1" at 31.2,121.5 count as the same. Null sendingRecord or POI posts STOP and returns
     * false.
     */
    private boolean isSameAsSending(PoiSendToCarModel sendtoCarData) {
        boolean isSameLL = false;
        Message message = Message.obtain();
        if (sendingRecord == null) {
            Logger.logError(tag, "isSending sendingDatas == null");
            message.what = MSG_SEND_STOP;
            handler.sendMessage(message);
        } else if (sendingRecord.getPoiModel() == null) {
            Logger.logError(tag, "isSending getPoiModel == null");
            message.what = MSG_SEND_STOP;
            handler.sendMessage(message);
        } else {
            try {
                if (CommonUtils2.isNullOrEmpty(sendingRecord.getPoiModel().getPoiId()) || CommonUtils2.isNullOrEmpty(sendtoCarData.getPoiModel().getPoiId())) {
                    if (sendingRecord.getPoiModel().getLocation().getLatitude() == sendtoCarData.getPoiModel().getLocation().getLatitude()
                            && sendingRecord.getPoiModel().getLocation().getLongitude() == sendtoCarData.getPoiModel().getLocation().getLongitude()) {
                        isSameLL = true;
                    }
                } else {

                    if (sendingRecord.getPoiModel().getPoiId().equals(sendtoCarData.getPoiModel().getPoiId())) {
                        isSameLL = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = MSG_SEND_STOP;
                handler.sendMessage(message);
                Logger.logError(tag, "isSending exception:" + e.getMessage());
                // Any exception during the comparison, such as a missing location, is treated as a
                // match so the caller stops instead of sending.
                isSameLL = true;
            }
        }
        return isSameLL;
    }

    /**
     * Uses the same id-or-coordinates rule against each pending record and returns true on the
     * first match; a null or empty list always gives false.
     */
    private boolean isDuplicate(List<PoiSendToCarModel> isSendings, PoiSendToCarModel sendtoCarData) {
        boolean isSameLL = false;
        if (isSendings == null || isSendings.size() == 0) {
            return isSameLL;
        }
        if (CommonUtils2.isNullOrEmpty(sendtoCarData.getPoiModel().getPoiId())) {
            for (int i = 0; i < isSendings.size(); i++) {
                if (sendtoCarData.getPoiModel().getLocation().getLatitude() == isSendings.get(i).getPoiModel().getLocation().getLatitude()
                        && sendtoCarData.getPoiModel().getLocation().getLongitude() == isSendings.get(i).getPoiModel().getLocation().getLongitude()) {
                    isSameLL = true;
                    return isSameLL;
                }
            }
        } else {
            for (int i = 0; i < isSendings.size(); i++) {
                if (CommonUtils2.isNullOrEmpty(isSendings.get(i).getPoiModel().getPoiId())) {
                    if (sendtoCarData.getPoiModel().getLocation().getLatitude() == isSendings.get(i).getPoiModel().getLocation().getLatitude()
                            && sendtoCarData.getPoiModel().getLocation().getLongitude() == isSendings.get(i).getPoiModel().getLocation().getLongitude()) {
                        isSameLL = true;
                        return isSameLL;
                    }
                } else {
                    if (sendtoCarData.getPoiModel().getPoiId().equals(isSendings.get(i).getPoiModel().getPoiId())) {
                        isSameLL = true;
                        return isSameLL;
                    }
                }
            }
        }
        return isSameLL;
    }

    /**
     * Sets isSending itself because this path does not go through sendToCar's guard; it is cleared
     * when nothing is sent, when the binder is null, or by the messages updateSendResult posts.
     */
    private void checkStatusAndSend(boolean getFailedSendData, List<PoiSendToCarModel> allFailedData) {
        isSending = true;
        Logger.logError(tag, "getStatus " + getFailedSendData);
        allRecords = loadRecords(context);
        waitingRecords = findWaitingRecords(allRecords);
        // The caller's list is used directly as both failedRecords and the batch, without being
        // checked against the table.
        if (getFailedSendData) {
            failedRecords = allFailedData;
            carModels = failedRecords;
        } else {
            if (waitingRecords == null || waitingRecords.size() == 0) {
                isSending = false;
                return;
            }
            carModels = waitingRecords;
        }
        Logger.logError(tag, "getStatus 2 carModels:" + carModels.size());
        if (serviceBinder != null) {
            // Published before sendPoi so that a single sendToCar made while the batch is in
            // flight is stopped by isDuplicate.
            pendingRecords = carModels;
            // The whole batch goes out as one JSON document, so one status covers every record in
            // it.
            serviceBinder.sendPoi(context, buildSendJson(carModels), new PoiScheCallBack() {
                @Override
                public void PoiMessageResponse(int status, String json) {
                    Logger.logError(tag, "HttpViwiResponse " + json);
                    if (status == 1) {// 成功
                        if ("ok".equals(json)) {
                            sendSucceeded = true;
                        } else {
                            responseListener.poiHttpResponse(json);
                            return;
                        }
                    } else {// 失败
                        sendSucceeded = false;
                    }
                    pendingRecords = null;
                    // On failure, each record gets status 2 and a new time, and the new times are
                    // gathered in a TreeSet, which sorts them and merges equal strings. On
                    // success, records are updated from last to first. Each update posts its own
                    // toast or dialog message, so a batch of three posts three.
                    if (!sendSucceeded) {
                        Set<String> treeSet = new TreeSet<>();
                        for (int i = 0; i < carModels.size(); i++) {
                            PoiSendToCarModel result_data = updateSendResult(sendSucceeded, carModels.get(i), context);
                            Logger.logError(tag, "getStatus false0:" + result_data.getSendTime());
                            treeSet.add("" + result_data.getSendTime());
                        }
                        Logger.logError(tag, "getStatus false3 treeSet:" + treeSet.size());
                        PreferenceStore2.setPoiSave(context, treeSet);
                    } else {
                        for (int i = carModels.size() - 1; i >= 0; i--) {
                            updateSendResult(sendSucceeded, carModels.get(i), context);
                        }
                    }
                }
            });
        } else {
            isSending = false;
            Logger.logError(tag, "getStatus 2 :binder = null");
        }
    }

    /**
     * The status is written first while the row is still found by its old sendTime; then the row
     * and the model move to the current time. The returned model is the same object that was
     * passed in.
     */
    private PoiSendToCarModel updateSendResult(boolean isSuccess, PoiSendToCarModel carModel, Context context) {
        PoiSendToCarModel returnData;
        Message message = Message.obtain();
        if (isSuccess) {// 发送成功
            message.what = MSG_SENT_SUCCESS_TOAST;
            PoiSendToCarModel tempData = updateSendStatus(3, carModel);
            Logger.logError(tag, "setSendStatus success " + tempData.getSendTime());
            returnData = updateSendTime(System.currentTimeMillis(), tempData);
            Logger.logError(tag, "setSendStatus success " + returnData.getSendTime());
        } else {
            message.what = MSG_SHOW_FAILED_DIALOG;
            PoiSendToCarModel tempData = updateSendStatus(2, carModel);
            Logger.logError(tag, "setSendStatus failure " + tempData.getSendTime());
            returnData = updateSendTime(System.currentTimeMillis(), tempData);
            Logger.logError(tag, "setSendStatus failure " + returnData.getSendTime());
        }
        handler.sendMessage(message);
        notifyListeners();
        return returnData;
    }

    /**
     * Sets the model's status, then updates the sendStatus column of the row whose sendTime equals
     * the model's current sendTime.
     */
    private PoiSendToCarModel updateSendStatus(int status, PoiSendToCarModel carModel) {
        carModel.setSendStatus(status);
        Logger.logError(tag, "updateDetailsStatus " + carModel.getSendStatus() + " " + carModel.getSendTime());
        NaviDatabaseHelper.getInstance(context).updateColumn("PoiSendToCarRecordTable", "" + carModel.getSendTime(), "" + status, "sendStatus", "sendTime");
        return carModel;
    }

    /**
     * The row is updated while the model still holds the old time, because that time is the lookup
     * key. If setSendTime ran first, the update would look for the new time and change no row.
     */
    private PoiSendToCarModel updateSendTime(long time, PoiSendToCarModel carModel) {
        Logger.logError(tag, "updateDetailsTime " + carModel.getSendStatus() + " " + carModel.getSendTime());
        NaviDatabaseHelper.getInstance(context).updateColumn("PoiSendToCarRecordTable", "" + carModel.getSendTime(), "" + time, "sendTime", "sendTime");
        carModel.setSendTime(time);
        return carModel;
    }

    /**
     * Gives the model the matched row's time and status before updateSendToCar, then moves the row
     * and the model to the current time. For example, a row at time 1000 updated at time 7000 ends
     * at 7000 with the requested status.
     */
    private PoiSendToCarModel updateRecordDetails(long sendTime, int sendStatus, PoiSendToCarModel carModel) {
        carModel.setSendStatus(sendStatus);
        carModel.setSendTime(sendTime);
        NaviDatabaseHelper.getInstance(context).updateSendToCar(carModel);
        long currentTime = System.currentTimeMillis();
        updateSendTime(currentTime, carModel);
        carModel.setSendTime(currentTime);
        carModel.setSendStatus(sendStatus);
        Logger.logError(tag, "updateDetails2 " + sendTime + " " + sendStatus + " " + carModel.getSendStatus() + " " + carModel.getSendTime());
        return carModel;
    }

    /**
     * The insert time becomes the row's sendTime key, and the passed model is changed in place to
     * carry it.
     */
    private PoiSendToCarModel insertRecord(int sendStatus, PoiSendToCarModel carModel) {
        carModel.setSendStatus(sendStatus);
        carModel.setSendTime(System.currentTimeMillis());
        Logger.logError(tag, "insertDetails " + carModel.getSendStatus() + " " + carModel.getSendTime());
        NaviDatabaseHelper.getInstance(context).insertSendToCar(carModel, "PoiSendToCarRecordTable");
        return carModel;
    }

    /**
     * Keeps records with status 2, the value updateSendResult writes on failure.
     */
    private List<PoiSendToCarModel> findFailedRecords(List<PoiSendToCarModel> allData) {
        List<PoiSendToCarModel> failedList = new ArrayList<>();
        for (int i = 0; i < allData.size(); i++) {
            if (allData.get(i).getSendStatus() == 2) {
                failedList.add(allData.get(i));
            }
        }
        Logger.logError(tag, "findAllFailedData " + failedList.size());
        return failedList;
    }

    /**
     * Keeps records with status 1, the value given to stored and re-queued POIs.
     */
    private List<PoiSendToCarModel> findWaitingRecords(List<PoiSendToCarModel> allData) {
        List<PoiSendToCarModel> waitList = new ArrayList<>();
        for (int i = 0; i < allData.size(); i++) {
            if (allData.get(i).getSendStatus() == 1) {
                waitList.add(allData.get(i));
            }
        }
        Logger.logError(tag, "findAllWaitingData " + waitList.size());
        return waitList;
    }

    private List<PoiSendToCarModel> loadRecords(Context context) {
        return NaviDatabaseHelper.getInstance(context).querySendToCar("PoiSendToCarRecordTable");
    }

    /**
     * When the list holds exactly 100 rows, deletes the row at index 99 (matched by its sendTime)
     * before an insert; which row that is depends on the order querySendToCar returns. The list in
     * memory is returned unchanged.
     */
    private List<PoiSendToCarModel> trimRecords(List<PoiSendToCarModel> allRecords) {
        if (allRecords.size() > 0) {
            if (allRecords.size() == 100) {
                NaviDatabaseHelper.getInstance(context).deleteByColumn("PoiSendToCarRecordTable", "sendTime", "" + allRecords.get(99).getSendTime());
                Logger.logError(tag, "keepLess100 1：" + allRecords.size());
            }
            Logger.logError(tag, "keepLess100 2：" + allRecords.size());
        }
        return allRecords;
    }

    /**
     * Returns the index of the first waiting record that matches, or -1. A new POI without an id
     * is compared by coordinates with every entry. One with an id is compared by id with entries
     * that have one, and by coordinates with entries that don't.
     */
    private int indexOfWaitingRecord(PoiSendToCarModel carModel, List<PoiSendToCarModel> waitList) {
        int isWaiting = -1;
        if (CommonUtils2.isNullOrEmpty(carModel.getPoiModel().getPoiId())) {
            for (int i = 0; i < waitList.size(); i++) {
                if (carModel.getPoiModel().getLocation().getLatitude() == waitList.get(i).getPoiModel().getLocation().getLatitude()
                        && carModel.getPoiModel().getLocation().getLongitude() == waitList.get(i).getPoiModel().getLocation().getLongitude()) {
                    isWaiting = i;
                    Logger.logError(tag, "isWaitingData location2 " + isWaiting);
                    return isWaiting;
                }
            }
        } else {
            for (int i = 0; i < waitList.size(); i++) {
                if (CommonUtils2.isNullOrEmpty(waitList.get(i).getPoiModel().getPoiId())) {
                    if (carModel.getPoiModel().getLocation().getLatitude() == waitList.get(i).getPoiModel().getLocation().getLatitude()
                            && carModel.getPoiModel().getLocation().getLongitude() == waitList.get(i).getPoiModel().getLocation().getLongitude()) {
                        isWaiting = i;
                        Logger.logError(tag, "isWaitingData location1 " + isWaiting);
                        return isWaiting;
                    }
                } else {
                    if (carModel.getPoiModel().getPoiId().equals(waitList.get(i).getPoiModel().getPoiId())) {// 相同
                        isWaiting = i;
                        Logger.logError(tag, "isWaitingData pid " + isWaiting);
                        return isWaiting;
                    }
                }
            }
        }
        return isWaiting;
    }

    /**
     * Uses the same matching rule as indexOfWaitingRecord, over the failed list; callers use the
     * index to reuse the matched row's sendTime.
     */
    private int indexOfFailedRecord(PoiSendToCarModel carModel, List<PoiSendToCarModel> failedList) {
        int isWaiting = -1;
        if (CommonUtils2.isNullOrEmpty(carModel.getPoiModel().getPoiId())) {
            for (int i = 0; i < failedList.size(); i++) {
                Logger.logError(tag, "isFailedData  " + i
                        + " " + carModel.getPoiModel().getLocation().getLatitude() + " " + failedList.get(i).getPoiModel().getLocation().getLatitude() +
                        " , " + carModel.getPoiModel().getLocation().getLongitude() + " " + failedList.get(i).getPoiModel().getLocation().getLongitude());
                if (carModel.getPoiModel().getLocation().getLatitude() == failedList.get(i).getPoiModel().getLocation().getLatitude()
                        && carModel.getPoiModel().getLocation().getLongitude() == failedList.get(i).getPoiModel().getLocation().getLongitude()) {
                    isWaiting = i;
                    Logger.logError(tag, "isFailedData location2 " + isWaiting);
                    return isWaiting;
                }
            }
        } else {
            for (int i = 0; i < failedList.size(); i++) {
                if (CommonUtils2.isNullOrEmpty(failedList.get(i).getPoiModel().getPoiId())) {
                    if (carModel.getPoiModel().getLocation().getLatitude() == failedList.get(i).getPoiModel().getLocation().getLatitude()
                            && carModel.getPoiModel().getLocation().getLongitude() == failedList.get(i).getPoiModel().getLocation().getLongitude()) {
                        isWaiting = i;
                        Logger.logError(tag, "isFailedData location1 " + isWaiting);
                        return isWaiting;
                    }
                } else {
                    if (carModel.getPoiModel().getPoiId().equals(failedList.get(i).getPoiModel().getPoiId())) {// 相同
                        isWaiting = i;
                        Logger.logError(tag, "isFailedData pid " + isWaiting);
                        return isWaiting;
                    }
                }
            }
        }
        return isWaiting;
    }

    /**
     * Builds {"data":[...]} with one object per record. Missing text fields become "", a missing
     * location becomes "0,0", and a missing type code becomes 0. Device model, manufacturer and a
     * timestamp are added to every entry.
     */
    private String buildSendJson(List<PoiSendToCarModel> decodeRecords) {
        JSONObject object = new JSONObject();
        JSONArray arrays = new JSONArray();
        try {
            // The array is stored before it is filled; org.json keeps the reference, so entries
            // added later still appear in the output. A JSONException leaves the entries built so
            // far.
            object.put("data", arrays);
            if (decodeRecords != null) {
                for (int i = 0; i < decodeRecords.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getPoiId())) {
                        jsonObject.put("poiid", decodeRecords.get(i).getPoiModel().getPoiId());
                    } else {
                        jsonObject.put("poiid", "");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getDistrict())) {
                        jsonObject.put("adname", decodeRecords.get(i).getPoiModel().getDistrict());
                    } else {
                        jsonObject.put("adname", "");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getCity())) {
                        jsonObject.put("cityname", decodeRecords.get(i).getPoiModel().getCity());
                    } else {
                        jsonObject.put("cityname", "");
                    }
                    if (decodeRecords.get(i).getPoiModel().getLocation() != null) {
                        // Latitude comes first, joined by a comma, for example "31.2,121.5".
                        jsonObject.put("position", decodeRecords.get(i).getPoiModel().getLocation().getLatitude() + "," + decodeRecords.get(i).getPoiModel().getLocation().getLongitude());
                    } else {
                        jsonObject.put("position", "0,0");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getTel())) {
                        jsonObject.put("tel", decodeRecords.get(i).getPoiModel().getTel());
                    } else {
                        jsonObject.put("tel", "");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getProvince())) {
                        jsonObject.put("provincename", decodeRecords.get(i).getPoiModel().getProvince());
                    } else {
                        jsonObject.put("provincename", "");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getName())) {
                        jsonObject.put("title", decodeRecords.get(i).getPoiModel().getName());
                    } else {
                        jsonObject.put("title", "");
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getTypeCode())) {
                        // The POI's own type code string is mapped by TypeCodeManager to the
                        // integer the payload carries.
                        int typecode = TypeCodeManager.getInstance(context).getTypeCode(decodeRecords.get(i).getPoiModel().getTypeCode());
                        jsonObject.put("typedes", typecode);
                    } else {
                        jsonObject.put("typedes", 0);
                    }
                    if (!CommonUtils2.isNullOrEmpty(decodeRecords.get(i).getPoiModel().getAddress())) {
                        // An address equal to the localized placeholder text is sent as an empty
                        // snippet.
                        if (!decodeRecords.get(i).getPoiModel().getAddress().equals(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1))) {
                            jsonObject.put("snippet", decodeRecords.get(i).getPoiModel().getAddress());
                        } else {
                            jsonObject.put("snippet", "");
                        }
                    } else {
                        jsonObject.put("snippet", "");
                    }
                    jsonObject.put("phonemodel", DeviceUtil.getDeviceModel());
                    jsonObject.put("phonename", DeviceUtil.getDeviceManufacturer());
                    jsonObject.put("sendtime", DeviceUtil.currentTimestamp());
                    arrays.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logError(tag, "toListForJson " + object.toString());
        return object.toString();
    }

    /**
     * Skips the failed-send screen while the screen is locked or the app is in the background;
     * NEW_TASK is needed because the context here is not an activity.
     */
    private void showFailedDialog(Context context) {
        if (CommonUtils2.isScreenLocked(context) || CommonUtils2.isAppInBackground(context)) {
            Logger.logError(tag, "showFailedDialog 后台不弹窗");
        } else {
            Logger.logError(tag, "showFailedDialog " + context.toString());
            Intent intent = new Intent();
            intent.setClass(context, FailedSentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens WaitSentActivity with a checkbox (hascheck true) and the MSG1 texts; this is used when
     * a POI was just stored and the isStcWait preference is set.
     */
    private void showWaitSentDialog(Context context) {
        Intent intent = new Intent();
        intent.putExtra("hascheck", true);
        intent.putExtra("content", CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG1_Text));
        intent.putExtra("buttoncontent", CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG1_OK));
        intent.putExtra("isBtnChecked", false);
        intent.putExtra("canKeyback", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, WaitSentActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same screen with hascheck false and the MSG2 texts, used when five waiting records already
     * exist and the new POI was not stored.
     */
    private void showWaitSentDialogNoCheck(Context context) {
        Intent intent = new Intent();
        intent.putExtra("hascheck", false);
        intent.putExtra("content", CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG2_Text));
        intent.putExtra("buttoncontent", CommonUtils2.getString2(context, R.string.LANG_SEND_FAILURE_MSG2_OK));
        intent.putExtra("isBtnChecked", false);
        intent.putExtra("canKeyback", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, WaitSentActivity.class);
        context.startActivity(intent);
    }
}
