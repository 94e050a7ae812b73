/*
 * Sends map data through the ViWi client held by ConnectViwiMananger. uploadFile posts the rest of
 * a file as a multipart entity; uploadStringAsync posts a UTF-8 string on a pool thread. Both
 * return early without calling back unless isReady() holds. Otherwise results reach ResultCallback
 * with the response body on HTTP 200 and null otherwise. File requests are kept in callList from
 * start until response so stopUpload2 can abort them. String requests are registered with
 * ConnectViwiMananger's own call list instead. One shared instance is handed out by getInstance.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.util.Log;

import com.priratia.framework.util.thread.pool.ThreadPoolManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import de.tellero.viwi.mib3.library.core.http.RequestExecutionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUploadClient {

    /**
     * Created on the first getInstance call.
     */
    private static MapUploadClient instance = null;
    private List<HttpPost> callList = null;
    private CloseableHttpClient config = null;

    public interface ResultCallback {
        void onResult(int cmd, int resultCode, String message);
    }

    public static MapUploadClient getInstance() {
        if (instance == null) {
            instance = new MapUploadClient();
        }
        return instance;
    }

    /**
     * Both parts are needed because every request passes the client and the service info to
     * executeRequest.
     */
    public boolean isReady() {
        return (ConnectViwiMananger.getInstantiation().getViwiClient() != null) && (ConnectViwiMananger.getInstantiation().getServiceInfo() != null);
    }

    /**
     * Returns at once; the result arrives later through the callback.
     */
    public void uploadStringAsync(final int cmdId, final String url, final String content, final ResultCallback callback) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                uploadString(cmdId, url, content, callback);
            }
        });
    }

    /**
     * sizeLen bytes are skipped first so an upload can resume from an offset. Example: a
     * 10,000-byte file with sizeLen 4,000 sends the last 6,000 bytes. uploadTime becomes the
     * body's deadline, and params become text parts.
     */
    public void uploadFile(boolean ifCompress, final int cmd_Id, final int cmd, final String url, final HashMap<String, String> params, File file, int sizeLen, final ResultCallback callback, long uploadTime) {
        Log.d("HttpClient ", " upload start url: " + url + "; fileLen:" + file.length() + "params" + params + "; uploadTime:" + uploadTime);

        if (!isReady()) {
            return;
        }

        InputStream targetStream = null;
        try {
            targetStream = new FileInputStream(file);
            targetStream.skip(sizeLen);
            MapConnectionManager.logDebug("FileInputStream skip");

            final HttpPost request = new HttpPost(url);

            // This header only asks for a compressed response; the uploaded body is sent as-is.
            if (ifCompress) {
                request.addHeader("Accept-Encoding", "gzip,deflate");
            }

            // The file name becomes the name of the multipart file part.
            HttpEntity httpEntity = buildMultipartEntity(params, targetStream, file.getName(), uploadTime);
            request.setEntity(httpEntity);
            // Tracked before executing, so a stop issued while the transfer runs can abort it.
            addCall2(request);
            // 记得上传完后remove
            ConnectViwiMananger.getInstantiation().getViwiClient().executeRequest(request, ConnectViwiMananger.getInstantiation().getServiceInfo(),
                    new RequestExecutionCallback() {
                        @Override
                        public void onError(ErrorCode errorCode, Throwable throwable) {
                            MapConnectionManager.logDebug("response error:" + errorCode);
                            // Errors report cmd as the result code with a null message, the same
                            // shape as a non-200 response.
                            callback.onResult(cmd_Id, cmd, null);
                            removeCall2(request);
                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            if (response == null) {
                                callback.onResult(cmd_Id, cmd, null);
                            } else {
                                int statusCode = response.getStatusLine().getStatusCode();
                                MapConnectionManager.logDebug("response:" + statusCode);
                                // Only status 200 yields a message; any other status, or a failure
                                // reading the body, gives null.
                                if (statusCode == 200) {
                                    String result = null;
                                    try {
                                        result = EntityUtils.toString(response.getEntity());
                                        MapConnectionManager.logDebug("result:" + result);
                                        callback.onResult(cmd_Id, cmd,  result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onResult(cmd_Id, cmd, null);
                                    }
                                } else {
                                    callback.onResult(cmd_Id, cmd, null);
                                }
                                removeCall2(request);
                            }
                        }
                    });
        } catch (Exception e) {
            callback.onResult(cmd_Id, cmd, null);
        } finally {
            if (targetStream != null) {
                try {
                    targetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void uploadString(final int cmdId, String url, String content, final ResultCallback callback) {
        MapConnectionManager.logDebug("start uploadString");

        // As in uploadFile, no callback is made when not ready.
        if (!isReady()) {
            return;
        }

        final HttpPost request = new HttpPost(url);

        // 上传string
        StringEntity stringEntity = new StringEntity(content, "UTF-8");

        // The socket may wait at most 5000 ms for data before the request fails.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).build();
        request.setConfig(requestConfig);
        request.setEntity(stringEntity);

        // Registered with ConnectViwiMananger rather than callList, so stopUpload2 does not abort
        // string uploads.
        ConnectViwiMananger.getInstantiation().addCall(request);

        ConnectViwiMananger.getInstantiation().getViwiClient().executeRequest(request, ConnectViwiMananger.getInstantiation().getServiceInfo(),
                new RequestExecutionCallback() {
                    @Override
                    public void onError(ErrorCode errorCode, Throwable throwable) {
                        MapConnectionManager.logDebug("response error:" + errorCode);
                        // String uploads always report -1 as the result code; only the message
                        // tells success from failure.
                        callback.onResult(cmdId, -1, null);
                        ConnectViwiMananger.getInstantiation().removeCall(request);
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        MapConnectionManager.logDebug("response:" + statusCode);
                        if (statusCode == 200) {
                            String result = null;
                            try {
                                result = EntityUtils.toString(response.getEntity());
                                MapConnectionManager.logDebug("result:" + result);
                                callback.onResult(cmdId, -1, result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onResult(cmdId, -1, null);
                            }
                        } else {
                            callback.onResult(cmdId, -1, null);
                        }
                        ConnectViwiMananger.getInstantiation().removeCall(request);
                    }
                });
    }

    /**
     *         利用InputStream上传文件
     */
    public static HttpEntity buildMultipartEntity(HashMap<String, String> params, InputStream stream, String
            fileName, long deadline) {
        // Each params entry becomes a UTF-8 text/plain part and the stream becomes a part named
        // "body". Example: params {"name":"x"} plus a stream gives two parts. Null or empty params
        // give only the file part, and a null stream gives only text parts.
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // 指定HttpMultipartMode.BROWSER_COMPATIBLE，不然中文件名会乱码
                // 字符集设置"UTF-8"
                entityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.TEXT_PLAIN
                        .withCharset("UTF-8"));
            }
        }

        if (stream != null) {
            // The deadline makes the body report zero length once the upload time reaches it.
            InputStreamUploadBody inputStream = new InputStreamUploadBody(stream, fileName, deadline);
            entityBuilder.addPart("body", inputStream);
        }

        return entityBuilder.build();
    }

    private void addCall2(HttpPost request) {
        MapConnectionManager.logDebug("addCall()");

        // The list is created on the first tracked request.
        if (callList == null) {
            callList = new ArrayList<>();
        }
        callList.add(request);
    }

    private void removeCall2(HttpPost request) {
        // Nothing happens when the list was never created or stopUpload2 has already cleared it.
        if (callList == null) {
            return;
        }
        if (callList.contains(request)) {
            MapConnectionManager.logDebug("removeCall()");
            callList.remove(request);
        }
    }

    /**
     * Calls abort() on every tracked request and then clears the list. After that, later removeCall2
     * calls find nothing to remove.
     */
    public void stopUpload2() {
        MapConnectionManager.logDebug("stopUpload() mListCall size:" + callList);
        if (callList != null) {
            for (int i = 0; i < callList.size(); i++) {
                HttpPost call = callList.get(i);
                // Null entries are skipped, so aborting never fails on them.
                if (call != null) {
                    call.abort();
                }
            }
            callList.clear();
        }
    }

    /**
     * Runs stopUpload2 on a new thread so the caller returns without waiting for the aborts. No
     * thread starts when no file upload was ever tracked.
     */
    public void stopUploadInBackground() {
        if (callList != null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    stopUpload2();
                }
            }.start();
        }
    }
}
