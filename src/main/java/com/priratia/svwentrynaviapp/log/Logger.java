/*
 * Static helpers that log debug, warning and error messages under one fixed tag, with the caller's
 * module name as a prefix; for example, logDebug("CrashHandler", "x") logs "CrashHandler: x".
 */
package com.priratia.svwentrynaviapp.log;

import android.util.Log;

public class Logger {
    public static void logDebug(String mod, String msg){
        Log.d("fvwentrynavi v_1.0.0", mod + ": " + msg);
    }

    public static void logWarn(String mod, String msg){
        Log.w("fvwentrynavi v_1.0.0", mod + ": " + msg);
    }

    public static void logError(String mod, String msg){
        Log.e("fvwentrynavi v_1.0.0", mod + ": " + msg);
    }
}
