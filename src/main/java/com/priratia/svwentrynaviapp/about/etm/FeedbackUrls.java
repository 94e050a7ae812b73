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
        if (instance == null) {
            instance = new FeedbackUrls();
        }
        return instance;
    }

    public String getFeedbackUrl(Context context) {
        return context.getString(R.string.app_server_url) + "/feedback";
    }

    public String getFileUploadUrl(Context context) {
        return context.getString(R.string.app_server_url) + "/upload";
    }

    public String getAuthorizeUrl(Context context) {
        return context.getString(R.string.app_server_https_url) + "/token/authorize";
    }

    public String getUnboundUrl(Context context) {
        return context.getString(R.string.app_server_https_url) + "/token/unbind";
    }

    public String getAppVersionUrl(Context context) {
        return context.getString(R.string.app_server_url) + "/app/version";
    }
}
