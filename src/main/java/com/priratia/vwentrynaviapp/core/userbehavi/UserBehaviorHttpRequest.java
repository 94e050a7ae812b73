/*
 * Uploads one JSON document asynchronously. httpRequest builds a POST and enqueues it on the
 * shared client from NetworkUtils, and the callback turns the outcome into one string for the
 * listener. The listener is read when the reply arrives, so it must be set by then to receive it.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import android.content.Context;

import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.NetworkUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用户行为数据上传。Posts the JSON and hands the listener the reply's "status" ("SUCCEED" when
 * the server kept the data), or the error text when the request failed. The listener runs on the
 * HTTP thread.
 */
public class UserBehaviorHttpRequest {
    private static final String TAG = "UserBehaviorHttpRequest";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");

    private OnUserUpLoadResponseListener listener;

    public interface OnUserUpLoadResponseListener {
        void response(String message);
    }

    public void setOnUserUpLoadResponseListener(OnUserUpLoadResponseListener listener) {
        this.listener = listener;
    }

    public void httpRequest(Context context, String url, String json) {
        Logger.logDebug(TAG, "upload to " + url);
        // With no charset in the media type, OkHttp encodes the string as UTF-8.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json)).build();
        NetworkUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logError(TAG, "upload failed " + e);
                if (listener != null) {
                    listener.response(e.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An HTTP error status still arrives here, not in onFailure; string() reads the
                // whole body and closes it.
                String body = response.body().string();
                String status;
                try {
                    // For example, {"status":"SUCCEED"} gives SUCCEED, and JSON without status
                    // gives an empty string. A body that is not JSON, such as an error page, is
                    // passed on as it is.
                    status = new JSONObject(body).optString("status");
                } catch (Exception e) {
                    status = body;
                }
                if (listener != null) {
                    listener.response(status);
                }
            }
        });
    }
}
