/*
 * Handles retry requests that arrive over the websocket. register adds this object as the listener
 * for key 104 and sends a subscribe request with JsonMake's retry payload on a new thread. Each
 * incoming message reaches log, whose JSON "type" field is passed to handleState. Type 0 resends
 * POI records whose send times are kept in preferences, loading each one from the database. Type 1
 * asks TripSendManager for a full trip sync when the WLAN state is 102. One context, captured by
 * the first getInstance call, serves all lookups.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;
import android.util.Log;

import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.usbaccessarylibrary.io.TransportCallback;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.JsonMake;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//重发车机数据管理类
public class CarRetryManager implements TransportCallback {
	private Context context;
	private static CarRetryManager instance = null;
	private String tag = "RetryGetFromCarManager";

	private CarRetryManager(Context context) {
		this.context = context;

	}

	/**
	 * Only the context passed on the first call is kept. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static CarRetryManager getInstance(Context context) {
		if (instance == null) {
			instance = new CarRetryManager(context);
		}
		return instance;
	}


	@Override
	public void onClosed() {

	}

	@Override
	public void onReset() {

	}


	/**
	 * Any exception thrown here is caught at the bottom and logged, so a failed lookup or send
	 * stops the retry without reaching the websocket caller. This includes a non-numeric send time
	 * or an empty query result.
	 */
	public void handleState(final int state) {
		Logger.logDebug(tag, "retryMessage state：" + state);
		try {
			switch (state) {
				case 0:
					// Each entry is a send time in string form, used as the "sendTime" key into
					// PoiSendToCarRecordTable.
					Set<String> set = PreferenceStore2.getPoiSave(context);
					if (set == null || set.size() == 0) {
						Log.d(tag, "没有retry的数据");
						return;
					} else {    //有数据需要重发，1条或多条
						// With a single entry, a time of 0 sends nothing. Any other time sends the
						// first matching row by itself through sendToCar.
						if (set.size() == 1) {
							for (String sendTime : set) {
								long poiTime = Long.parseLong(sendTime);
								if (poiTime != 0) {
									// If no row matches, get(0) throws IndexOutOfBoundsException,
									// which the outer catch logs.
									PoiSendToCarModel currentModel = (PoiSendToCarModel) NaviDatabaseHelper.getInstance(context).querySendToCarWhere("PoiSendToCarRecordTable", "sendTime", poiTime).get(0);
									CarSendManager.getInstance().sendToCar(currentModel, context, ConnectManager.getInstantiation().getBinder(context));
									break;
								} else {
									break;
								}
							}
						} else if (set.size() > 1) {
							List<PoiSendToCarModel> modelList = new ArrayList<>();
							for (String sendTime : set) {
								long poiTime = Long.parseLong(sendTime);
								if (poiTime != 0) {
									PoiSendToCarModel currentModel = (PoiSendToCarModel) NaviDatabaseHelper.getInstance(context).querySendToCarWhere("PoiSendToCarRecordTable", "sendTime", poiTime).get(0);
									modelList.add(currentModel);
								} else {
									// In the multi-entry path, one zero time returns before
									// resendRecords, so none of the records collected so far are
									// sent.
									return;
								}
							}
							//重发多条记录
							CarSendManager.getInstance().resendRecords(context, ConnectManager.getInstantiation().getBinder(context), true, modelList);
						}
					}
					return;
				case 1:
					// Trips are resent only when isWlanConnected returns 102. Passing reset 3
					// makes TripSendManager build the full due-event list instead of a single
					// record.
					if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
						TripSendManager.getInstance().sendTrips(context, ConnectManager.getInstantiation().getBinder(context), 0, 3, 0);
					}
					return;
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(tag, "retryMessage exception:" + e.getMessage());
		}
	}

	/**
	 * The handler for key 104 is added on the caller's thread before the subscribe call starts on
	 * its own thread.
	 */
	public void register() {
		ConnectViwiMananger.getInstantiation().addWebsocketResonse(104, this);

		new Thread() {
			@Override
			public void run() {
				super.run();
				ConnectViwiMananger.getInstantiation().subsribeWebsocket(JsonMake.getRetryReuest(), 0, 0);
			}
		}.start();
	}


	/**
	 * Malformed JSON is only printed. A message whose "type" is missing or null is logged and
	 * ignored.
	 */
	@Override
	public void log(String message) {
		Logger.logDebug(tag, "webWlanDividiceServerMessage" + message);
		try {
			JSONObject obj = new JSONObject(message);
			if (!obj.isNull("type")) {
				handleState(obj.getInt("type"));
			} else {
				Log.d(tag, "type is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
