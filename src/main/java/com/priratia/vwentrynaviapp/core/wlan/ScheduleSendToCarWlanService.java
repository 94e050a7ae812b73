/*
 * Sends a schedule, or a schedule notification, to the car over HTTP, with each step queued on a
 * Handler. sendScheduleToCar stores the content and callback and queues a first request carrying
 * AppointmentsJsonBuilder output; replies come back through schledHttpResponse, registered with
 * the TripSendManager singleton. A confirmed create queues a second request with the stored
 * content, while sendScheduleNotificationToCar carries its content inside the message and sends it
 * in one request. Both send methods overwrite the single stored callback, which each request is
 * given.
 */
package com.priratia.vwentrynaviapp.core.wlan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.usbaccessarylibrary.util.AppointmentsJsonBuilder;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程发送
 */
public class ScheduleSendToCarWlanService implements TripSendManager.HttpResponseCallback {
    private final String TAG = "Devx_ScheduleSendToCarWlanService";
    private final int SCHEULD_SEND_TO_CAR_FAILURE = 0;
    private final int SCHEULD_SEND_TO_CAR_CREATE_1 = 1;
    private final int SCHEULD_SEND_TO_CAR_UPDATE_2 = 2;
    private final int SCHEULD_SEND_TO_CAR_FINISH = 4;
    private final int SCHEULD_SEND_TO_CAR_NOTIFICATION = 5;
    /**
     * Read by the second step only when it runs, so a newer sendScheduleToCar call before then
     * changes what is sent.
     */
    private String contentMessage = null;
    private String notification = null;
    private Handler mHandler;

    String objectId = null;
    private PoiScheCallBack poiScheCallBack;

    public ScheduleSendToCarWlanService(Context context) {
        // Binds to the constructing thread's Looper, so the service must be built on a thread that
        // has one.
        mHandler = new ScheduleHandler();
        TripSendManager.getInstance().setHttpCallback(this);
    }

    /**
     * Returns true in every case; with a null content or callback nothing is stored or queued.
     */
    public boolean sendScheduleToCar(String contentMesecond, PoiScheCallBack poiScheCallBack) {

        Logger.logDebug(TAG, "sendScheduleToCar ready:" + contentMesecond);

        if (contentMesecond == null || poiScheCallBack == null) {

        } else {
            this.poiScheCallBack = poiScheCallBack;
            this.contentMessage = contentMesecond;
            mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_CREATE_1).sendToTarget();
        }

        return true;
    }

    /**
     * Returns false for null input, and the content travels in msg.obj instead of contentMessage,
     * leaving a schedule send in progress with its own content.
     */
    public boolean sendScheduleNotificationToCar(String contentMesecond, PoiScheCallBack poiScheCallBack) {

        Logger.logDebug(TAG, "sendScheduleToCar reday send:" + contentMesecond);
        boolean result = false;
        if (contentMesecond == null || poiScheCallBack == null) {

        } else {
            result = true;
            this.poiScheCallBack = poiScheCallBack;
            mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_NOTIFICATION, contentMesecond).sendToTarget();
        }

        return result;
    }

    @Override
    public void schledHttpResponse(final String httpCallBackData) {

        Logger.logDebug(TAG, "http call back data:" + httpCallBackData );
        // Substring test on the raw text; replies without "schedule" are ignored, not reported as
        // failures.
        if (httpCallBackData != null && httpCallBackData.contains("schedule")) {
            String state = null;
            String uriString = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(httpCallBackData);
                if (!jsonObject.isNull("state")) {
                    state = jsonObject.getString("state");
                }
                if (!jsonObject.isNull("uri")) {
                    uriString = jsonObject.getString("uri");
                }
                if (!jsonObject.isNull("id") ) {
                    objectId = jsonObject.getString("id");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Parse errors log the failure with the raw text and return before routing.
                mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_FAILURE, httpCallBackData).sendToTarget();
                return;
            }
            // 创建成功后发送日程内容
            if ("/lcnsnavigation/schedule/create".equals(uriString) && "ok".equals(state)) {
                mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_UPDATE_2, null).sendToTarget();
            } else if ("/lcnsnavigation/schedule/update".equals(uriString) && "ok".equals(state)) {

                mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_FINISH, null).sendToTarget();
            }
            else if("/lcnsnavigation/schedule/notification".equals(uriString) && "ok".equals(state))
            {
                // Posted with a null obj, so the notification case below only logs it and sends
                // nothing; only sendScheduleNotificationToCar supplies content to send.
                mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_NOTIFICATION,null).sendToTarget();
            }
            else {
                mHandler.obtainMessage(SCHEULD_SEND_TO_CAR_FAILURE, httpCallBackData).sendToTarget();
            }
        } else {
            Logger.logDebug(TAG, "not sche data");
        }
    }

    private class ScheduleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (this) {
                switch (msg.what) {
                    case SCHEULD_SEND_TO_CAR_CREATE_1:
                        Logger.logDebug(TAG, "first http" + AppointmentsJsonBuilder.toJson());
                        // First request: AppointmentsJsonBuilder output with Keep-Alive, not the
                        // caller's content.
                        ConnectViwiMananger.getInstantiation().getServiceInfos("/appointments", AppointmentsJsonBuilder.toJson(), "Keep-Alive", poiScheCallBack);
                        break;
                    case SCHEULD_SEND_TO_CAR_UPDATE_2:
                        Logger.logDebug(TAG, "secend http" + contentMessage);
                        // type=0 with "close" carries the stored schedule content; the
                        // notification path uses type=1.
                        ConnectViwiMananger.getInstantiation().getServiceInfos("/appointments?type=0", contentMessage, "close", poiScheCallBack);
                        break;
                    case SCHEULD_SEND_TO_CAR_FAILURE:
                        // msg.obj is the non-null raw reply here, since both failure posts pass
                        // the text already checked for null.
                        Logger.logDebug(TAG, "sync erro ：" + msg.obj.toString());
                        break;
                    case SCHEULD_SEND_TO_CAR_FINISH:
                        // Finishing only logs; this class doesn't call the caller's callback on
                        // success.
                        Logger.logDebug(TAG, "sync finish");
                        break;
                    case SCHEULD_SEND_TO_CAR_NOTIFICATION:
                        Logger.logDebug(TAG, "notification finish  " + msg.obj);
                        // A null obj comes from a confirmed notification reply, so no request is
                        // made for it.
                        if (msg != null && msg.obj != null) {

                            ConnectViwiMananger.getInstantiation().getServiceInfos("/appointments?type=1", msg.obj.toString(), "close", poiScheCallBack);
                        }

                        break;

                    default:
                        Logger.logDebug(TAG, "etc....");
                        break;
                }
            }
        }
    }

}
