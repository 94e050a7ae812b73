/*
 * Builds the JSON text sent to the head unit and holds the upload addresses. All subscription
 * helpers go through getSubscribe with an event path and two timing numbers. beginLastMailHttpJosn
 * gives the body of the first last-mile request, and jsonReserveLast turns a last-mile reply into
 * a RouteSegment.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;

import com.google.gson.Gson;
import com.priratia.message.RouteSegment;
import com.priratia.svwentrynaviapp.about.etm.FeedbackUrls;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:车机订阅及请求的json，用户行为上传地址
 */
public class JsonMake {
	private static String TAG = "Jdoe_JsonMake";

	/**
	 * 用户行为统计地址，服务器地址为设置项app_server_url（FeedbackUrls）
	 */
	private static final String FVW_SERVER_URL = FeedbackUrls.httpBase(MyApp.getAppContext());
	/**
	 * The server base is read once when the class loads, so the app context must exist by then,
	 * and later changes to the setting do not reach these three URLs.
	 */
	public static final String FVW_POI_URL = FVW_SERVER_URL + "/userbehavior/poi";
	public static final String FVW_MAPUP_URL = FVW_SERVER_URL + "/userbehavior/mapup";
	public static final String FVW_WALK_URL = FVW_SERVER_URL + "/userbehavior/walk";

	public static final String HEART_SUBSCRIBE = "ping";

	//订阅手机设备状态
	public static String webSocketDividDing(Context context) {
		return getSubscribe("/lcnsnavigation/phoneDevices", 1000, 1000);
	}

	//订阅心跳
	public static String getPingJsonSubscribe(Context context) {
		return getSubscribe("/lcnsnavigation/" + HEART_SUBSCRIBE, 2000, 0);
	}

	//订阅最后一公里
	public static String webSocketDing(Context context) {
		return getSubscribe("/lcnsnavigation/lastmile", 1000, 1000);
	}

	//订阅车机重发请求
	public static String getRetryReuest() {
		return getSubscribe("/lcnsnavigation/exceptionRetry", 0, 0);
	}

	private static String getSubscribe(String event, int interval, int updatelimit) {
		JSONObject object = new JSONObject();
		// Every message has the same four keys. The ping subscription, for example, carries
		// interval 2000 and updatelimit 0, while the retry subscription carries 0 and 0.
		try {
			object.put("type", "subscribe");
			object.put("event", event + "#<uniqueid-per-session>");
			object.put("interval", interval);
			object.put("updatelimit", updatelimit);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	//最后一公里第一次http请求
	public static String beginLastMailHttpJosn(Context context) {
		JSONObject object = new JSONObject();
		try {
			object.put("name", "drivingContexts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	//解析车机发来的最后一公里数据，不能解析时返回null
	public static RouteSegment jsonReserveLast(String json) {
		try {
			// Gson also gives null for a null or empty string, so callers have to check for null
			// either way.
			return new Gson().fromJson(json, RouteSegment.class);
		} catch (Exception e) {
			Logger.logDebug(TAG, "lastmile json erro:" + e);
			return null;
		}
	}
}
