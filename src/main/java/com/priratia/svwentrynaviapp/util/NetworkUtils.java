/*
 * Holds static network helpers: a check that Wi-Fi or mobile data is connected or connecting, and
 * one lazily built OkHttp client for callers to share.
 */
package com.priratia.svwentrynaviapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class NetworkUtils {
    private static OkHttpClient client = null;
    public static boolean isNetworkAvailable(Context context){
        boolean isHave = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            isHave = false;
        } else {
            // getNetworkInfo returns null for network types the device does not support
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isWifiConn = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            boolean isMobileConn = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
            // isHave starts false, so this is true when either transport is connected or still
            // connecting; for example, Wi-Fi off and mobile connecting yields true.
            isHave |= isWifiConn || isMobileConn;
        }
        return isHave;
    }

    public static OkHttpClient getClient(){
        // Built on the first call and reused afterwards, with 15-second connect, write and read
        // timeouts.
        if(client == null){
            client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15,TimeUnit.SECONDS)
                    .readTimeout(15,TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
