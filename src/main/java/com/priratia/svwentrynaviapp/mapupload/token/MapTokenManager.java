/*
 * Drives the map-update token flows and turns JSON responses into listener callbacks or
 * MapUpdateInfo results. Access tokens and unbinding go over HTTPS through MapTokenHttpsRequest.
 * requestToken goes through the viwi client: doHttpPost, then onHttpResponse routed by request
 * code 101, then handleGetTokenResponse, then notifyTokenResult. Refresh-token pushes come in
 * through the TransportCallback log method, after subscribeRefreshToken registers the websocket
 * subscription, and are passed to the listener by handleNotification. Listener callbacks, the
 * single MapTokenListener, run on whichever worker thread completed the request.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.content.Context;
import android.util.Log;

import com.priratia.svwentrynaviapp.about.etm.FeedbackUrls;
import com.priratia.svwentrynaviapp.mapupload.connection.MapUploadClient;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.usbaccessarylibrary.io.TransportCallback;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import de.tellero.viwi.mib3.library.core.http.RequestExecutionCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapTokenManager implements TransportCallback {
    private static MapTokenManager instance = null;
    private MapTokenListener listener;
    /**
     * Error-code groups used by classifyErrorCode; they are matched by substring, and the groups
     * are checked in order 1 to 4.
     */
    private List<String> group1Codes = new ArrayList<String>();
    private List<String> group2Codes;
    private List<String> group3Codes;
    private List<String> group4Codes;
    /**
     * Static and always true here, so log2 always writes to the debug log.
     */
    private static boolean logEnabled = true;

    public static MapTokenManager getInstance() {
        if (instance == null) {
            instance = new MapTokenManager();
        }
        return instance;
    }

    public MapTokenManager() {
        group1Codes.add("0000");
        group1Codes.add("0102");
        group1Codes.add("0201");
        group1Codes.add("0202");
        group1Codes.add("0301");
        group1Codes.add("0302");
        group1Codes.add("0303");
        group1Codes.add("0401");
        group1Codes.add("0402");
        group1Codes.add("0504");
        group1Codes.add("0604");

        group2Codes = new ArrayList<String>();
        group2Codes.add("0101");
        group2Codes.add("0104");
        group2Codes.add("0105");
        group2Codes.add("0106");

        group3Codes = new ArrayList<String>();
        group3Codes.add("0606");

        group4Codes = new ArrayList<String>();
        group4Codes.add("0607");
    }

    public static void log2(String msg) {
        if (logEnabled) {
            Log.d("MapTokenManager", msg);
        }
    }

    public void subscribeRefreshToken() {
        // Sends the message from getSubscribeMessage, which names the same refresh-token path that
        // getRefreshUrl returns.
        ConnectViwiMananger.getInstantiation().subsribeWebsocket(getSubscribeMessage(), 1000, 1000);
    }

    /**
     * Refresh tokens shorter than 10 characters are passed on as null. The listener is called
     * without a null check, so setOnMapTokenResponseListener must have been called before any push
     * arrives. A payload without "refreshToken" throws JSONException, and then no callback is
     * made.
     */
    public void handleNotification(String pushInfo) {
        log2("parse_notification_data");
        JSONObject object;
        try {
            object = new JSONObject(pushInfo);
            String refreshToken = object.getString("refreshToken");
            if (refreshToken == null || refreshToken.length() < 10) {
                refreshToken = null;
            }
            listener.onRefreshToken(refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success means a "status" equal to "ok" in any case, unlike the access-token response, which
     * uses "SUCCEED". Unparseable JSON means the listener is never told.
     */
    public void handleGetTokenResponse(int requestId, String response) {
        log2("parseGetTokenResponse: " + response);
        JSONObject object;
        try {
            object = new JSONObject(response);
            String status = object.getString("status");
            boolean isOk = isOkStatus(status);
            notifyTokenResult(requestId, isOk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 means a token was received (stored with setName). Type 1 means failure: no body, a
     * token shorter than 10 characters, or a classified error code. Type 2 means an error code
     * accepted by isUnbondErrorCode. A non-SUCCEED response without "errorCode" leaves the type
     * unset. A JSONException partway through returns whatever fields were already set.
     */
    public MapUpdateInfo parseAccessToken(Context context,TokenInfo info) {
        String accessTokenInfo = info.getToken();
        log2("MapTokenManager parseAccessToken");
        JSONObject object;
        MapUpdateInfo mapUpdateInfo = new MapUpdateInfo();
        if (accessTokenInfo != null) {
            try {
                object = new JSONObject(accessTokenInfo);
                String status = object.getString("status");
                if (status.equalsIgnoreCase("SUCCEED")) {
                    String accessToken = object.getString("accessToken");
                    if (accessToken == null || accessToken.length() < 10) {
                        mapUpdateInfo.setType(1);
                    } else {
                        mapUpdateInfo.setType(0);
                        mapUpdateInfo.setName(accessToken);

                        //// jika urlname
                        if (object.has("urlName")) {
                            String urlName = object.getString("urlName");
                            // URLs of 10 characters or fewer are ignored; a 15-character value
                            // ending in "/" is stored as its first 14 characters, and only when it
                            // differs from the stored one, which avoids needless writes.
                            if (urlName != null && urlName.length() > 10) {
                                if (urlName.endsWith("/")) {
                                    urlName = urlName.substring(0, urlName.length() - 1);
                                }
                                if (!urlName.equals(PreferenceStore2.getMapUpdateAccessUrl(context))) {
                                    PreferenceStore2.setMapUpdateAccessUrl(context, urlName);
                                }
                            }


                        }

                        // A nested refresh token, when present, is saved through MapTokenBranch.
                        // loadRefreshAlias later reads it back into buildRefreshBody for the next
                        // access or unbind request.
                        if (object.has("authorizationAppRefreshToken")) {
                            JSONObject refreshToken = object.getJSONObject("authorizationAppRefreshToken");
                            if (refreshToken.has("refreshToken")) {
                                String authCode = refreshToken.getString("refreshToken");
                                if (authCode != null) {
                                    MapTokenBranch.getInstance().saveRefreshAlias(context, authCode);
                                }
                            }
                        }
                    }
                } else {                                //two type of unsuccess need handle
                    if (object.has("errorCode")) {  //error code nead to process
                        String errorCode = object.getString("errorCode");
                        if (isUnbondErrorCode(errorCode)) {
                            mapUpdateInfo.setType(2);
                        } else {
                            mapUpdateInfo.setType(1);
                            // The error fields are stored in MapUpdateInfo setters whose names
                            // don't match them: the group number goes in UrId, the messages in
                            // VersionName and Path, and the raw code in UpdateSource. getString
                            // throws if either message is missing, and then the type 1 and group
                            // already set are still returned.
                            int errorType = classifyErrorCode(errorCode);
                            mapUpdateInfo.setUrId(errorType);
                            String errorMessage = object.getString("errorMessage");
                            String errorMessageEng = object.getString("errorMessageEng");
                            mapUpdateInfo.setVersionName(errorMessage);
                            mapUpdateInfo.setPath(errorMessageEng);
                            mapUpdateInfo.setUpdateSource(errorCode);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {                                                        //http request is faild
            mapUpdateInfo.setType(1);
        }
        return mapUpdateInfo;
    }

    /**
     * A null body reports false. SUCCEED reports true. Otherwise the code in "errorInfo" is
     * checked first, then a top-level "errorCode"; a code accepted by isUnbondErrorCode keeps the
     * result true, and any other code, or none, gives false. A JSON failure skips the callback.
     */
    private void handleUnbondResponse(int requestId, String response) {
        log2("parseUnbondRefreshToken: " + response);
        if (response == null) {
            notifyUnbondResult(requestId, false);
        } else {
            JSONObject object;
            boolean isSuccess = true;
            try {
                object = new JSONObject(response);
                String status = object.getString("status");
                if (!status.equals("SUCCEED")) {
                    if (object.has("errorInfo")) {
                        JSONObject errorInfo = object.getJSONObject("errorInfo");
                        String errorCode = errorInfo.getString("errorCode");
                        if (!isUnbondErrorCode(errorCode)) {
                            isSuccess = false;
                        }
                    } else if (object.has("errorCode")) {
                        String errorCode = object.getString("errorCode");
                        if (!isUnbondErrorCode(errorCode)) {
                            isSuccess = false;
                        }
                    } else {
                        isSuccess = false;
                    }
                }
                notifyUnbondResult(requestId, isSuccess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * judge whether is unbound Error code
     *
     * @param errorCode errorcode
     */
    private boolean isUnbondErrorCode(String errorCode) {
        // Substring matching, so any code that contains one of these values, such as "E0601",
        // counts. These codes are checked before classifyErrorCode in both parsers.
        return errorCode.contains("0601")
                || errorCode.contains("0602")
                || errorCode.contains("0603")
                || errorCode.contains("0605")
                || errorCode.contains("0609");
    }

    /**
     * classify unknown error code
     */
    private int classifyErrorCode(String errorCode) {
        // First match wins. For example, "0606" is not in groups 1 or 2 and matches group 3, so it
        // returns 3. A code matching no group returns 0.
        if (isGroup1Code(errorCode)) {
            return 1;
        } else if (isGroup2Code(errorCode)) {
            return 2;
        } else if (isGroup3Code(errorCode)) {
            return 3;
        } else if (isGroup4Code(errorCode)) {
            return 4;
        } else {
            return 0;
        }
    }

    private boolean isGroup1Code(String errorCode) {
        for (String code : group1Codes) {
            if (errorCode.contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGroup2Code(String errorCode) {
        for (String code : group2Codes) {
            if (errorCode.contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGroup3Code(String errorCode) {
        for (String code : group3Codes) {
            if (errorCode.contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGroup4Code(String errorCode) {
        for (String code : group4Codes) {
            if (errorCode.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a relative path through the viwi client, not a full URL. Request code 101 is the only
     * code that onHttpResponse routes on.
     */
    public void requestToken(int requestId, String terInfo, int tag, String phoneName) {
        String url = getRefreshUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("terinfo", terInfo);
            object.put("scope", "Map Update");
            object.put("tag", tag);
            object.put("phonename", phoneName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log2("requestToken: url:" + url + "; params:" + object.toString());
        httpPostAsync(requestId, 101, url, object.toString());
    }

    public void requestAccessToken(final Context context,final AccessTokenCallback callback) {
        // isCert is false, so the default SSL context is used. The parsed result reaches the
        // callback on the background executor thread.
        MapTokenHttpsRequest.getInstance().sendRequestAsync(context,"POST", FeedbackUrls.getInstance().getAuthorizeUrl(context),buildRefreshBody(context,MapTokenBranch.getInstance().loadRefreshAlias(context)),false, new MapTokenHttpsRequest.TokenResponseCallback() {
            @Override
            public void onResponse(TokenInfo info) {
                callback.onAccessTokenParsed(parseAccessToken(context,info));
            }
        });
    }

    /**
     * Blocks the calling thread for the whole HTTPS round trip, so it must not run on the main
     * thread.
     */
    public MapUpdateInfo requestTokenSync(Context context) {
        TokenInfo info = MapTokenHttpsRequest.getInstance().sendRequest(context,"POST", FeedbackUrls.getInstance().getAuthorizeUrl(context),buildRefreshBody(context,MapTokenBranch.getInstance().loadRefreshAlias(context)), false);
        return parseAccessToken(context,info);
    }

    public void requestUnbond(Context context) {
        MapTokenHttpsRequest.getInstance().sendRequestAsync(context, "POST", FeedbackUrls.getInstance().getUnboundUrl(context),
                buildRefreshBody(context,MapTokenBranch.getInstance().loadRefreshAlias(context)), false, new MapTokenHttpsRequest.TokenResponseCallback() {
            @Override
            public void onResponse(TokenInfo info) {
                // The request id is always 103. A failed HTTPS call yields a null token, which
                // handleUnbondResponse reports as false.
                handleUnbondResponse(103, info.getToken());
            }
        });
    }

    /**
     * A null URL does nothing, and no callback ever fires. Otherwise each call starts its own
     * thread.
     */
    public void httpPostAsync(final int requestId, final int requestCode, final String urls, final String params) {
        if (urls != null) {
            log2("MapTokenManager" + " httpPost url:" + urls + ",param:" + params);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    doHttpPost(requestId, requestCode, urls, params);
                }
            };
            thread.start();
        }

    }

    private void onHttpResponse(int requestId, int id, boolean isSeccess, String response) {
        log2("MapTokenManager" + " onHttpReponse id:" + id + ", isSeccess:" + isSeccess + ", response:" + response);
        // Responses with any code other than 101 are logged and dropped.
        switch (id) {
            case 101:
                if (isSeccess) {
                    handleGetTokenResponse(requestId, response);
                } else {
                    notifyTokenResult(requestId, isSeccess);
                }
                break;

            default:
                break;
        }
    }

    private boolean isOkStatus(String status) {
        if (status == null) {
            return false;
        } else {
            return status.equalsIgnoreCase("ok");
        }
    }

    public interface MapTokenListener {
        void onRefreshToken(String token);

        void onTokenResult(int requestId, boolean result);

        void onUnbondResult(int requestId, boolean result);
    }

    public interface AccessTokenCallback {
        void onAccessTokenParsed(MapUpdateInfo mapUpdateInfo);
    }

    /**
     * Only one listener is kept; a new registration replaces the previous one.
     */
    public void setOnMapTokenResponseListener(MapTokenListener listener) {
        this.listener = listener;
    }

    private void cancleOnMapTokenResponseListener(MapTokenListener listener) {
        this.listener = null;
    }

    /**
     * The transport's log string is treated as a refresh-token push payload; null strings are
     * ignored.
     */
    @Override
    public void log(String s) {
       if(s != null){
           handleNotification(s);
       }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onClosed() {

    }

    /**
     * When MapUploadClient is not ready, nothing is sent and onHttpResponse is never called, so
     * the caller waits without a result. The request is registered with addCall before it runs and
     * removed with removeCall in both outcomes.
     */
    private void doHttpPost(final int requestId, final int requestCode, final String urls, final String params) {
        if (MapUploadClient.getInstance().isReady()) {
            final HttpPost request = new HttpPost(urls);
            request.setEntity(new StringEntity(params, "UTF-8"));
            // The socket read times out after 5000 ms; the error path then reports failure.
            request.setConfig(RequestConfig.custom().setSocketTimeout(5000).build());
            ConnectViwiMananger.getInstantiation().addCall(request);
            ConnectViwiMananger.getInstantiation().getViwiClient().executeRequest(request, ConnectViwiMananger.getInstantiation().getServiceInfo(), new RequestExecutionCallback() {
                @Override
                public void onError(ErrorCode code, Throwable throwable) {
                    log2("response error:" + code);
                    onHttpResponse(requestId, requestCode, false, null);
                    ConnectViwiMananger.getInstantiation().removeCall(request);
                }

                @Override
                public void onResponse(HttpResponse response) {
                    int code = response.getStatusLine().getStatusCode();
                    log2("response:" + code);
                    // Only HTTP 200 with a readable body counts as success; any other code, or a
                    // failure while reading the body, reports false with a null response.
                    if (code == HttpURLConnection.HTTP_OK) {
                        try {
                            String result = EntityUtils.toString(response.getEntity());
                            log2("result:" + result);
                            onHttpResponse(requestId, requestCode, true, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onHttpResponse(requestId, requestCode, false, null);
                        }

                    } else {
                        onHttpResponse(requestId, requestCode, false, null);
                    }
                    ConnectViwiMananger.getInstantiation().removeCall(request);
                }
            });
        }
    }

    public String getSubscribeMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "subscribe");
            object.put("event", "/lcnsnavigation/refreshToken#<uniqueid-per-session>");
            // Interval 0 and update limit 0 go out as given in the subscribe request.
            object.put("interval", 0);
            object.put("updatelimit", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * With a null refreshToken, org.json's put removes the key, so the body then carries only
     * scope and terinfo.
     */
    public String buildRefreshBody(Context context,String refreshToken) {
        JSONObject object = new JSONObject();
        try {
            object.put("refreshToken", refreshToken);
            object.put("scope", "Map Update");
            object.put("terinfo", MapTokenBranch.getInstance().buildDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public String getRefreshUrl() {
        return "/lcnsnavigation/refreshToken";
    }

    /**
     * Does nothing when no listener is registered, unlike handleNotification.
     */
    public void notifyUnbondResult(int requestId, boolean isOk) {
        if (listener != null) {
            listener.onUnbondResult(requestId, isOk);
        }

    }

    public void notifyTokenResult(int requestId, boolean isOk) {
        if (listener != null) {
            listener.onTokenResult(requestId, isOk);
        }
    }

}
