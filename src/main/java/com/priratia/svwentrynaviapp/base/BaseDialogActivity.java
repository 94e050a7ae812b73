/*
 * Locks a dialog-style activity to the orientation the screen had when it was first created,
 * shares that lock through a static field, and clears the lock when the activity is destroyed.
 * Like BaseActivity, it applies a default Configuration on every getResources call.
 */
package com.priratia.svwentrynaviapp.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

public class BaseDialogActivity extends Activity {
    final static int NONE = -1;
    /**
     * Static, so every instance shares it; NONE (-1) means that no orientation has been recorded
     * yet.
     */
    static int Orientation = NONE;//默认的情况

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Orientation = NONE;//恢复默认
    }

    private void showOrientation() {

        if ( Orientation >= 0 ) {
            setRequestedOrientation(Orientation);//有方向限制就使用旧的
        } else {
            //第一次
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {//是否是横向
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);//设置横屏
            } else if ( getResources().getConfiguration().orientation == 1 ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
            }
            // Values from a request made above are non-negative (PORTRAIT is 1 and USER_LANDSCAPE
            // is 11), so the next onCreate takes the first branch until onDestroy resets the
            // field.
            Orientation = getRequestedOrientation();//获取方向
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

}
