/*
 * Builds each server endpoint by appending a fixed path to one of two base addresses. Both bases
 * are read at every call, so a changed system property takes effect at once. Feedback, upload and
 * app-version use the plain base; authorize and unbind use the secure one.
 */
package com.priratia.svwentrynaviapp.about.etm;

import android.content.Context;

import com.priratia.fvwentrynaviapp.R;

/**
 * 服务器地址。The base addresses are the settings app_server_url (feedback, app update,
 * statistics) and app_server_https_url (map-update tokens) in settings_shell.xml.
 */
public class FeedbackUrls {
    private static FeedbackUrls instance = null;

    public static FeedbackUrls getInstance() {
        // The object holds no state, so every instance gives the same URLs.
        if (instance == null) {
            instance = new FeedbackUrls();
        }
        return instance;
    }

    public String getFeedbackUrl(Context context) {
        return httpBase(context) + "/feedback";
    }

    public String getFileUploadUrl(Context context) {
        return httpBase(context) + "/upload";
    }

    public String getAuthorizeUrl(Context context) {
        return httpsBase(context) + "/token/authorize";
    }

    public String getUnboundUrl(Context context) {
        return httpsBase(context) + "/token/unbind";
    }

    /**
     * app_server_url, or the setting app.server.url where a run gives one.
     */
    public static String httpBase(Context context) {
        // System.getProperty falls back to the string resource only when the property is absent;
        // e.g. with app.server.url unset, getFeedbackUrl yields that resource plus "/feedback".
        return System.getProperty("app.server.url", context.getString(R.string.app_server_url));
    }

    /**
     * app_server_https_url, or the setting app.server.https.url where a run gives one (a test's
     * stand-in on any free port).
     */
    private static String httpsBase(Context context) {
        return System.getProperty("app.server.https.url", context.getString(R.string.app_server_https_url));
    }

    public String getAppVersionUrl(Context context) {
        return httpBase(context) + "/app/version";
    }
}
