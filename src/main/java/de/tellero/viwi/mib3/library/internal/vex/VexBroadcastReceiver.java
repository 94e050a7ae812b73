/*
 * Broadcast receiver that ignores the intent and its contents and just notifies one registered
 * listener whenever a broadcast arrives; with no listener set, the broadcast is dropped.
 */
package de.tellero.viwi.mib3.library.internal.vex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VexBroadcastReceiver extends BroadcastReceiver {

	private VexReceiverListener vexReceiverListener;

	/**
	 * Replaces any earlier listener; passing null stops further notifications.
	 */
	public void setVexReceiverListener(VexReceiverListener vexReceiverListener) {
		this.vexReceiverListener = vexReceiverListener;
	}

	@Override public void onReceive(Context context, Intent intent) {
		if (vexReceiverListener != null) {
			vexReceiverListener.onVexBroadcastRecieved();
		}
	}

	public interface VexReceiverListener {
		void onVexBroadcastRecieved();
	}
}
