/*
 * Defines five public static string names for connection events: start, end and failure, plus end
 * and failure names for WLAN; the class holds only these strings and no logic.
 */
package com.priratia.connect.state;

public class ConnectActions {

    public static String START = "com.priratia.vwentrynaviapp.core.connect.START";
    public static String END = "com.priratia.vwentrynaviapp.core.connect.END";
    public static String FAILURE = "com.priratia.vwentrynaviapp.core.connect.FAILURE";
    public static String wlanFailure = "com.priratia.vwentrynaviapp.core.connect.wlan.FAILURE";
    public static String wlanEnd = "com.priratia.vwentrynaviapp.core.connect.wlan.END";
}
