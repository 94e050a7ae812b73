/*
 * Entry point that makes sure the app is up. If MainActivity is not running, it opens the
 * launcher; otherwise, when the app is not in the background, it brings this task to the front. In
 * every case it forwards its own launch intent to ViwiService and finishes at once.
 */
package com.priratia.svwentrynaviapp.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class UsbAccessaryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("UsbAccessary", "isRunningForeground" + CommonUtils2.isAppInBackground(this));
        Log.d("UsbAccessary", "isExitActivity" + CommonUtils2.isActivityRunning(this, MainActivity.class));
        // 判断一次程序
        if ( !CommonUtils2.isActivityRunning(this, MainActivity.class) ) {
            // 如果应用不存在，则重新打开
            Intent mIntent = new Intent(this, LauncherActivity.class);
            startActivity(mIntent);
        } else {
            // 如果应用已存在，则将此Activity对应的Task带到前台
            if ( !CommonUtils2.isAppInBackground(this) ) {
                CommonUtils2.bringTaskToFront(this, this.getTaskId());
            }
        }

        Intent startIntent = getIntent();
        // The same intent, with its action and extras, is redirected to ViwiService inside this
        // package.
        startIntent.setPackage(getPackageName());
        startIntent.setClass(this, ViwiService.class);
        //启动ViwiService
        startService(startIntent);
        finish();
    }
}
