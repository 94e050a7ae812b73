/*
 * Process-wide helper that opens disconnect-related activities. showAllDialog records a context
 * and opens ConnDisconnectActivity with the given state as an extra. showDiaState later uses that
 * recorded context to open an activity chosen by a DISCONNECT_ code. showAllDialog must therefore
 * have run first.
 */
package com.priratia.vwentrynaviapp.core.connect;

import android.content.Context;
import android.content.Intent;

import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.fromhu.ConnDisconnectActivity;
import com.priratia.svwentrynaviapp.fromhu.HeartStopActivity;
import com.priratia.svwentrynaviapp.fromhu.MapUpStopActivity;
import com.priratia.svwentrynaviapp.fromhu.WifiStopActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class ConnectWindowManager {

    private static ConnectWindowManager windowManager = null;

    /**
     * Lazily creates one shared instance and returns it on every later call.
     */
    public static ConnectWindowManager getInstantiation(){
        if (windowManager == null){
            windowManager= new ConnectWindowManager();
        }
        return windowManager;
    }
    public static final int DISCONNECT_WLAN = 5001;
    public static final int DISCONNECT_HEART = 5002;
    public static final int DISCONNECT_TRY = 5003;
    public static final int DISCONNECT_PHONE = 5004;

    public void showDiaState(int state) {
        Logger.logError("ConnectWindowManager","showDiaState state:"+state);

        // Returns without opening anything if no context has been recorded yet, or if
        // CommonUtils2.isAppInBackground reports true for it.
        if(null == context ||CommonUtils2.isAppInBackground(context)){
            Logger.logError("ConnectWindowManager","showDiaState context error!");
            return;
        }
        switch (state) {
            case DISCONNECT_WLAN:
                context.startActivity(new Intent(context,WifiStopActivity.class));
                break;

            case DISCONNECT_HEART:
                context.startActivity(new Intent(context,HeartStopActivity.class));
                break;

            case DISCONNECT_TRY:
                context.startActivity(new Intent(context,MapUpStopActivity.class));
                break;

            // DISCONNECT_PHONE and any other value fall through to here and open nothing.
            default:
                break;
        }
    }
    /**
     * Set only by showAllDialog and reused by every later showDiaState call.
     */
    private Context context;


    public void showAllDialog(Context context,int window_state){
        this.context=context;
        Intent intent = new Intent();
        // The state travels under the extra key "window_state".
        intent.putExtra("window_state", window_state);
        intent.setClass(context,ConnDisconnectActivity.class);
        context.startActivity(intent);
    }



}
