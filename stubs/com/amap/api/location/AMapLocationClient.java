// Stand-in for AMap's com.amap.api.location.AMapLocationClient (AMap location SDK). The device
// (DeviceFix) has one position, taken from a setting; startLocation reports it to the listener
// shortly after, on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocation lastKnown;
    private boolean started;

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Gives one position per call here, since the option is ignored; the AMap SDK keeps reporting
     * unless told to locate once.
     */
    public void startLocation() {
        started = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    lastKnown = DeviceFix.current();
                    if (listener != null) {
                        listener.onLocationChanged(lastKnown);
                    }
                }
            }
        }, DeviceFix.FIX_DELAY_MS);
    }

    public void stopLocation() {
        started = false;
    }

    public AMapLocation getLastKnownLocation() {
        return lastKnown;
    }
}
