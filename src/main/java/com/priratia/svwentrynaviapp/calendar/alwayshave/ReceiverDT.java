/*
 * Broadcast receiver that only logs each received intent's action, with a null action shown as
 * "null" through concatenation.
 */
package com.priratia.svwentrynaviapp.calendar.alwayshave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priratia.svwentrynaviapp.log.Logger;

public class ReceiverDT extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("Receiver1Demo", intent.getAction() + "");
    }
}
