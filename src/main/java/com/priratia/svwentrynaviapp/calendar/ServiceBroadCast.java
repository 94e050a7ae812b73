/*
 * Starts ServiceDT and DownloadService when it receives boot-completed or media-mounted.
 * Time-tick, time-changed and any other actions are only logged.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ServiceDT;
import com.priratia.svwentrynaviapp.log.Logger;

public class ServiceBroadCast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		 Logger.logDebug("ServiceBroadCast", "intent.getAction():"+intent.getAction());
		 // && binds tighter than ||, so the null check guards only the boot-completed test.
		 if(intent != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)||intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
			Intent intent_ = new Intent(context,ServiceDT.class);
			intent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// setFlags replaces the flag added just above, so the intent carries only
			// FLAG_INCLUDE_STOPPED_PACKAGES.
			intent_.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.startService(intent_);
			startDownloadService(context);
			Logger.logDebug("ServiceBroadCast", "open service successful");
		}else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
		    Logger.logDebug("ServiceBroadCast", "ServiceBroadCast ACTION_TIME_TICK");
		}else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
		    Logger.logDebug("ServiceBroadCast", "ServiceBroadCast ACTION_TIME_CHANGED");
		}else{
			Logger.logDebug("ServiceBroadCast", "open service faild");
		}
	}

	private void startDownloadService(Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.startService(intent);
	}
}
