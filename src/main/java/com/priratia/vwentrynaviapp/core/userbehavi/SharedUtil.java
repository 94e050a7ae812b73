/*
 * Opens one SharedPreferences file, named by the caller, in private mode so only this app can read
 * it.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户行为的SharedPreferences存储（文件名由调用者给出）
 */
public class SharedUtil {
    private SharedPreferences preferences;

    public SharedUtil(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
