/*
 * Callback pair for reporting connection and disconnection, each given a Context.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;

public interface ViwiConnectListener {
   public void isConnect(Context context);
   public void disConnect(Context context);
}
