/*
 * Sends last-mile information to the car in two steps run by a Handler. sendLastMileToCar stores
 * the Context and queues the create step, an HTTP request whose successful replies come back to
 * lastMileHttpResponse. When a reply confirms the create, that method queues the update step,
 * which calls subsribeWebsocket with the JsonMake.webSocketDing payload on a TaskExecutor thread.
 */
package com.priratia.vwentrynaviapp.core.wlan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priratia.task.executor.TaskExecutor;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.JsonMake;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向车机发送最后一公里信息
 */
public class LastMileSenToCarService {
    private final String TAG = LastMileSenToCarService.class.getSimpleName();


    private final int Last_SEND_TO_CAR_FAILURE = 0;
    private final int Last_SEND_TO_CAR_CREATE_1 = 1;
    private final int Last_SEND_TO_CAR_UPDATE_2 = 2;
    private final int Last_SEND_TO_CAR_RESULT_2 = 3;
    private final int Last_SEND_TO_CAR_FINISH = 4;

    /**
     * Set only by sendLastMileToCar and read by both handler steps and by lastMileHttpResponse, so
     * that call must come first or JsonMake receives a null Context.
     */
    private Context mContext;
    private Handler mHandler;
    public LastMileSenToCarService( ) {
        // Handler() with no Looper binds to the constructing thread's Looper, so the service must
        // be built on a thread that has one, and the steps run there in posting order.
        mHandler = new LastMileSendToCarHandler();
    }

    /**
     * Example: {"state":"ok","uri":"/lcnsnavigation/lastmile/create"} queues the update step; a
     * reply with no state queues the failure log; another state or uri is only logged or dropped.
     */
    public void lastMileHttpResponse(String responseMessage) {
        Log.e(TAG, "LastMileSenToCarService 接收到的http请求值"+ responseMessage);
        // A substring test on the raw text before parsing; text without "lastmile" is ignored
        // rather than reported as a failure.
        if (responseMessage != null && responseMessage.contains("lastmile")) {
            JSONObject jsonObject = null;
            String state = null;
            String uriString = null;
            try {
                jsonObject = new JSONObject(responseMessage);
                if (!jsonObject.isNull("state")) {
                    state = jsonObject.getString("state");
                    if (state.equals("ok")){
                        if (!jsonObject.isNull("uri")) {
                            uriString = jsonObject.getString("uri");
                        }
                        if (uriString != null && uriString.equals("/lcnsnavigation/lastmile/create")) {
                            // The payload is built here only for the log; the update step builds
                            // it again when it runs.
                            Log.e(TAG,"接收http数据开始最后一公里订阅内容："+ JsonMake.webSocketDing(mContext));
                            mHandler.obtainMessage(Last_SEND_TO_CAR_UPDATE_2, responseMessage).sendToTarget();
                        }else
                        {
                            Log.d(TAG, "不是lastmile信息不作处理");
                        }
                    }

                } else {
                    Log.d(TAG, "state字段为空");
                    mHandler.obtainMessage(Last_SEND_TO_CAR_FAILURE, responseMessage).sendToTarget();
                }
            } catch (JSONException e) {
                // Malformed JSON is reported the same way as a missing state.
                e.printStackTrace();
                mHandler.obtainMessage(Last_SEND_TO_CAR_FAILURE, responseMessage)
                        .sendToTarget();
            }

        } else {
            Log.d(TAG, "不是lastmile消息 不做处理");
        }
    }
    /**
     * Always returns true, since the request only runs later on the handler thread.
     */
    public boolean sendLastMileToCar(Context context) {
        Log.e(TAG,"sendLastMileToCar:"+"调用方法准备开始第一次请求");
        mContext = context;
        mHandler.obtainMessage(Last_SEND_TO_CAR_CREATE_1)
                .sendToTarget();
        return true;
    }
    private class LastMileSendToCarHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Last_SEND_TO_CAR_CREATE_1:
                    ConnectViwiMananger.getInstantiation().getServiceInfos("/lastmile/drivingContexts", JsonMake.beginLastMailHttpJosn(mContext), "Keep-Alive", new PoiScheCallBack() {
                        @Override
                        public void PoiMessageResponse(int responseCode, String responseMessage) {
                            // Only code 1 reaches the parser; other codes are dropped here.
                            if (responseCode == 1) {
                                lastMileHttpResponse(responseMessage);
                            }
                        }});
                    break;
                case Last_SEND_TO_CAR_UPDATE_2:
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a TaskExecutor thread, so the handler thread doesn't wait
                            // for the subscription call.
                            ConnectViwiMananger.getInstantiation().subsribeWebsocket(JsonMake.webSocketDing(mContext), 1000, 1000);
                        }
                    };
                    TaskExecutor.getInstance().submit(runnable);
                    break;

                case Last_SEND_TO_CAR_FAILURE:
                    Log.d(TAG, "网络请求返回值异常！");
                    break;
                default:
                    Log.e(TAG, "默认路径");
                    break;
            }
        }
    }
}
