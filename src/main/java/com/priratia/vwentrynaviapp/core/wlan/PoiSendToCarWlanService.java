/*
 * Sends a POI to the car as two HTTP requests queued on a Handler. sendPoiToCar keeps the content
 * and the caller's callback in fields and queues the first request, which carries
 * LocationsJsonBuilder output; replies reach poiHttpResponse, registered with the CarSendManager
 * singleton in the constructor. A confirmed create queues the second request with the stored
 * content, and a confirmed update reports completion to the stored callback. Only one content and
 * callback are held, so a new send replaces those of a send still in progress.
 */
package com.priratia.vwentrynaviapp.core.wlan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.usbaccessarylibrary.util.LocationsJsonBuilder;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送POI
 */
public class PoiSendToCarWlanService implements CarSendManager.PoiResponseListener{
    private final String TAG = PoiSendToCarWlanService.class.getSimpleName();
    private final int POI_SEND_TO_CAR_FAILURE = 0;
    private final int POI_SEND_TO_CAR_CREATE_1 = 1;
    private final int POI_SEND_TO_CAR_UPDATE_2 = 2;
    private final int POI_SEND_TO_CAR_RESULT_2 = 3;
    private final int POI_SEND_TO_CAR_FINISH = 4;
    private String contentMessage = null;
    private Handler mHandler;
    private PoiScheCallBack poiScheCallBack;
    String   objectId = null;

    public PoiSendToCarWlanService( Context context) {
        // Binds to the constructing thread's Looper, so construction needs a thread that has one.
        mHandler = new PoiSendToCarWlanHandler();
        CarSendManager.getInstance().setResponseListener(this);
    }

    /**
     * Returns false and queues nothing when either argument is null; otherwise true, even though
     * the requests run later and may fail.
     */
    public boolean sendPoiToCar(String content, PoiScheCallBack callBack) {

        boolean result = true;
        Log.e("sendPoiToCar","sendPoiToCar 准备开始流程");
        if (content == null || callBack == null) {
            result = false;
            Log.e("error", "error contentMessage is null or httpCallBack is null");
        } else {
            if (contentMessage != null) {
                contentMessage = null;
            }

            contentMessage = content;
            poiScheCallBack = callBack;
            mHandler.obtainMessage(POI_SEND_TO_CAR_CREATE_1).sendToTarget();
        }
        return result;
    }
    @Override
    public void poiHttpResponse(final String responseMessage ) {
        Log.e(TAG, "PoiSendToCarWlanService"+ responseMessage );
        // Substring test on the raw text before parsing; replies without it are ignored, not
        // treated as failures.
        if (responseMessage != null && responseMessage.contains("poisendtocar") ) {
            String state = null;
            String uriString = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseMessage);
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
                // A parse error logs the failure and returns, so the routing below never sees
                // partly read fields.
                mHandler.obtainMessage(POI_SEND_TO_CAR_FAILURE, responseMessage)
                        .sendToTarget();
                return;
            }
            // 创建成功后发送POI内容
            if ("/lcnsnavigation/poisendtocar/create".equals(uriString) && "ok".equals(state)) {
                mHandler.obtainMessage(POI_SEND_TO_CAR_UPDATE_2)
                        .sendToTarget();
            } else if ("/lcnsnavigation/poisendtocar/update".equals(uriString) && "ok".equals(state)) {
                mHandler.obtainMessage(POI_SEND_TO_CAR_FINISH)
                        .sendToTarget();
            } else {
                mHandler.obtainMessage(POI_SEND_TO_CAR_FAILURE, responseMessage)
                        .sendToTarget();
            }
        } else {
            Log.d(TAG, "不是poi的信息 不做处理");
        }
    }
   private class PoiSendToCarWlanHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case POI_SEND_TO_CAR_CREATE_1:
                    synchronized (this) {
                        Log.e(TAG, "第一次发送http"+ LocationsJsonBuilder.toJson());
                        // The first request sends LocationsJsonBuilder output, not the caller's
                        // content, with Keep-Alive, and the caller's callback is handed to the
                        // connection too.
                        ConnectViwiMananger.getInstantiation().getServiceInfos("/lcnsnavigation/locations", LocationsJsonBuilder.toJson(), "Keep-Alive", poiScheCallBack);
                    }
                    break;
                case POI_SEND_TO_CAR_UPDATE_2:
                    Log.e(TAG, "第二次发送http"+ contentMessage );
                    // Same path as the first request, now with the stored content and "close".
                    ConnectViwiMananger.getInstantiation().getServiceInfos("/lcnsnavigation/locations", contentMessage, "close", poiScheCallBack);
                    break;
                case POI_SEND_TO_CAR_FAILURE:
                    Log.e(TAG, "Poi发送失败");
                    break;
                case POI_SEND_TO_CAR_FINISH:
                    Log.e(TAG, "Poi发送完成");
                    // The callback given to both requests also receives (1, "ok") once the car
                    // confirms the update; failures don't call it.
                    poiScheCallBack.PoiMessageResponse(1, "ok");
                    break;
                default:
                    Log.e(TAG, "Poi default");
                    break;
            }
        }
    }

}
