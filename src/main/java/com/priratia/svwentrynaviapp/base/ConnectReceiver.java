/*
 * Reacts to connection broadcasts. A success action marks the shared ConnectManager connected and
 * binds its service, a failure action marks it disconnected and unbinds, and any other action is
 * only logged.
 */
package com.priratia.svwentrynaviapp.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priratia.connect.state.ConnectActions;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

public class ConnectReceiver extends BroadcastReceiver {

	private String logTag = "ConnectReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logError(logTag, intent.getAction());
		if (ConnectActions.END.equals(intent.getAction())) {// 连接成功
			ConnectManager.getInstantiation().setConnected(true);
			// The application context is used because a BroadcastReceiver's own context is not
			// allowed to bind to services.
			ConnectManager.getInstantiation()
					.bindViwiService(context.getApplicationContext());
		} else if (ConnectActions.FAILURE.equals(intent.getAction())) {// 连接失败
			ConnectManager.getInstantiation().setConnected(false);
			ConnectManager.getInstantiation()
					.unBindViwiService(context.getApplicationContext());
		}
	}

}
