/*
 * Builds trip-reminder payloads as JSON strings and sends them through the ViwiService binder's
 * sendSchedule. sendAllTrips and sendTrips store the binder and context in shared fields.
 * sendTripData then builds either a full list (reset 3, trimmed to 100 entries by filterUpcoming)
 * or the records matching one creation time. sendSingleTrip sends one record through SendTask. The
 * repeat, stop-repeat and advance-reminder texts are rendered for the device language, and
 * getRepeatText and getStopRepeatText read the stored context field, so an entry point must have
 * set it first. A response with code 1 goes to the HTTP callback. Code 0 on a single send looks
 * the record up by creation time and shows it in DialogActivity.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;
import android.content.Intent;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.calendar.CalendarUtils;
import com.priratia.svwentrynaviapp.calendar.DialogActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.wlan.PoiScheCallBack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

   //发送所有日程管理类
public class TripSendManager {
	private static TripSendManager instance = null;
	private String tag = "Jdoe_TRIPSendtoCarManager";
	/**
	 * Set by every send entry point and overwritten by the next one. While it is null,
	 * sendTripData and SendTask.send return without sending.
	 */
	public ViwiService.LocalBinder callback = null;
	private Context context;
	private ExpiredListCallback expiredCallback;
	/**
	 * Set through setHttpCallback. It is invoked directly with the response value whenever a send
	 * reports code 1.
	 */
	private HttpResponseCallback httpCallback;


	private TripSendManager() {

	}

	public static TripSendManager getInstance() {
		if (instance == null) {
			instance = new TripSendManager();
		}
		return instance;
	}

	//同步发送所有的行程
	public void sendAllTrips(Context context, ViwiService.LocalBinder binder) {
		callback = binder;
		this.context = context;
		sendTripData(0, 3, 0);
	}

	//类型加时间戳
	public void sendTrips(Context context, ViwiService.LocalBinder binder, int type, int reset, long create) {
		callback = binder;
		this.context = context;
		sendTripData(type, reset, create);
	}

	//单个行程发送
	public void sendSingleTrip(Context context, ViwiService.LocalBinder binder, int type, ReminderModel reminderModel) {

		callback = binder;
		this.context = context;

		sendCreate(type, reminderModel);

	}

	public void setHttpCallback(HttpResponseCallback httpCallback) {
		this.httpCallback = httpCallback;
	}

	public interface HttpResponseCallback {
		void schledHttpResponse(String response);
	}

	public void setExpiredCallback(ExpiredListCallback expiredCallback) {
		this.expiredCallback = expiredCallback;
	}

	public interface ExpiredListCallback {
		void showExpiredDialog(List<ReminderModel> list);
	}


	/**
	 * The lock covers only creating and running the task. SendTask reads the shared callback and
	 * context fields when it sends.
	 */
	public void sendCreate(final int type,final ReminderModel model) {
		synchronized (this) {
			Logger.logDebug(tag, "sended create time:2222" + model.getCreatTime());
			new SendTask(type,model).send();
		}
	}

	/**
	 * Unlike SendTask, a code 0 response here is only logged and no dialog is opened.
	 */
	public void sendTripData(int type,int reset, final long timeStamp) {
		Logger.logDebug(tag,"update trip data1");
		String data = getScheduledDataJson(context,type,reset,timeStamp);
		if (callback == null || "".equals(data)) {
			Logger.logDebug(tag,"no trip data or erro");
			return;
		}
		Logger.logDebug(tag,"update trip data2");
		callback.sendSchedule(context, data,type, new PoiScheCallBack() {
			@Override
			public void PoiMessageResponse(int what, String value) {
				switch (what) {
					case 1:
						httpCallback.schledHttpResponse(value);
						break;
					case 0:
						Logger.logDebug(tag, "trip remind time out");
						break;
				}
			}
		});
	}

	public class SendTask {
		private int type = 0;
		private ReminderModel event = null;

		public SendTask(int type,ReminderModel event) {
			this.type = type;
			this.event = event;
		}

		public void send() {
			Logger.logDebug(tag,"send:" + callback);
			// The payload is built twice, once for this emptiness check and again for the send. It
			// is "" unless type is 1 and event is non-null, so only type 1 single sends go out.
			if (callback == null || "".equals(getSingleScheduledRemindJson(context,type,event))) {
				Logger.logDebug(tag,"no trip data or erro");
				return;
			}
			callback.sendSchedule(context, getSingleScheduledRemindJson(context, type,event),type,
					new PoiScheCallBack() {

				@Override
				public void PoiMessageResponse(int what, String value) {
					Logger.logDebug(tag, "sended create time:" + value);
					switch (what) {
						case 1:
							httpCallback.schledHttpResponse(value);
							break;
						case 0:
							Logger.logDebug(tag, "trip remind timeout");
							// The response value is read as a creation time. A non-numeric value
							// makes parseLong throw inside this callback.
							List<ReminderModel> list = NaviDatabaseHelper.getInstance(context).queryScheduleByCreateTime(Long.parseLong(value));
							if (list.size() == 0)
								return;
							// If the dialog is already up, the records go to expiredCallback to be
							// shown there. Otherwise a new DialogActivity is started with the list
							// as a Serializable extra.
							if (DialogActivity.isShowing) {  //弹窗已经弹起
								Logger.logDebug(tag, "dialog had show");
								expiredCallback.showExpiredDialog(list);
							} else {
								Logger.logDebug(tag, "dialog had not show");
								//启动dialog的activity
								Intent intent = new Intent(context, DialogActivity.class);
								// The activity is started from the application context rather than
								// an activity, which Android permits only with
								// FLAG_ACTIVITY_NEW_TASK.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("CalendarList", (Serializable) (list));
								intent.putExtra("origin", 22);
								context.getApplicationContext().startActivity(intent);
							}

							break;
					}
				}
			});
		}
	}

	/**
	 * Produces {"id": creation time, "data": [one event object]}. The array is attached to data
	 * before the event is added. org.json keeps the array object itself, so the later put still
	 * shows up in toString. On a JSONException the partly filled object is still returned.
	 */
	public String getSingleScheduledRemindJson(Context context,int type,ReminderModel model) {
		Logger.logDebug(tag,"getSingleScheduledRemindJson begin send");
		String scheduledData = "";
		if(type != 1 || model == null)
			return scheduledData;
		//添加data头部
			JSONArray dataList = new JSONArray(); //hu依据id索引
			JSONObject data = new JSONObject();
		//添加创建时间id
			try {
				data.put("id", model.getCreatTime());
				data.put("data", dataList);
				//添加json
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("notification", DateUtil.formatMillis(model.getStarttime(), "yyyy-MM-dd HH:mm"));
				jsonObject.put("poi", getPoiArray(model));
				jsonObject.put("eventid", "eventid");

				// A repeat value of 0 means no repetition, so stoptime is sent empty. Any other
				// value gets the text from getStopRepeatText.
				if (model.getRepeatNum() == 0) {  //只有当重复选项并非为“永不”时  才会显示结束重复
							jsonObject.put("stoptime", "");
				} else {
							jsonObject.put("stoptime", getStopRepeatText(model));
				}

				jsonObject.put("eventname", model.getTitle());          //行程名字
				jsonObject.put("description", model.getNote());        //行程描述
				jsonObject.put("advancetime", getRemindText(context, model));
				jsonObject.put("repeat", getRepeatText(model));                //repet
				jsonObject.put("type", type);
				dataList.put(jsonObject);

			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logDebug(tag, "JSONException " + e.toString());
			}

		Logger.logDebug(tag,data.toString());
		return data.toString();
	}

	/**
	 * Reset 3 takes all due calendar events. Any other value takes only the records whose creation
	 * time equals timeStamp. The given type is copied into every item.
	 */
	public String getScheduledDataJson(Context context,int type,int reset,long timeStamp) {
		Logger.logDebug(tag,"getScheduledDataJson begin list update 1");
		List<ReminderModel> europiScheList = null;
		//如果reset为3全量同步
		if(reset == 3) {
			europiScheList = CalendarUtils.getInstance().getDueCalendarEvents(context);
			Logger.logDebug(tag,"getScheduledDataJson begin list update 2" + europiScheList.size());
			//filter if total trips > 100
			if(europiScheList != null && europiScheList.size() > 100) {
				europiScheList = filterUpcoming(europiScheList);
				Logger.logDebug(tag,"getScheduledDataJson begin list update 3" + europiScheList.size());
			}
		}else { //发指定行程
			europiScheList = NaviDatabaseHelper.getInstance(context).queryScheduleByCreateTime(timeStamp);

		}

		//send data：
		String scheduledData = "";
		if (europiScheList != null && europiScheList.size() != 0) {            //所有循环后的list

			// Sorting happens after any filtering, so the payload lists events in start-time
			// order.
			CommonUtils2.sortByStartTime(europiScheList);

			//添加data头部
			scheduledData = "{\"count\": " + europiScheList.size() + ", \"data\": [";
			String listString = "";

			for (int i = 0; i < europiScheList.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				try {

					//添加json
					jsonObject.put("notification", DateUtil.formatMillis(europiScheList.get(i).getStarttime(), "yyyy-MM-dd HH:mm"));
					jsonObject.put("poi", getPoiArray(europiScheList.get(i)));
					jsonObject.put("eventid", "eventid");


					if(europiScheList.get(i).getRepeatNum()  == 0){  //只有当重复选项并非为“永不”时  才会显示结束重复
						jsonObject.put("stoptime", "");
					}else{
						jsonObject.put("stoptime", getStopRepeatText(europiScheList.get(i)));
					}

					jsonObject.put("eventname", europiScheList.get(i).getTitle());          //行程名字
					jsonObject.put("description", europiScheList.get(i).getNote());        //行程描述
					jsonObject.put("advancetime", getRemindText(context,europiScheList.get(i)));
					jsonObject.put("repeat",getRepeatText(europiScheList.get(i)));                //repet
					jsonObject.put("type",type);
					} catch (JSONException e) {
					e.printStackTrace();
				}
				//拼装
				if (i == (europiScheList.size() - 1)) {   //最后一项没有‘，’
					listString = listString + jsonObject.toString();
				} else {
					listString = listString + jsonObject.toString() + ",";
				}
			}

			Logger.logDebug(tag, "make send data: " + scheduledData + listString + "]}");
			scheduledData += listString + "]}";
		} else {
			// An empty or null list yields {"count":0,"data":[]}, so this method never returns an
			// empty string.
			JSONObject dataNullJson = new JSONObject();
			JSONArray recordNotificationArray = new JSONArray();
			try {
				dataNullJson.put("count", 0);
				dataNullJson.put("data", recordNotificationArray);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logDebug(tag, "JSONException " + e.toString());
			}
			scheduledData = dataNullJson.toString();
			Logger.logDebug(tag, "database no trip data" + scheduledData);
		}
		return scheduledData;
	}


	//提醒数据表的提醒部分
	public String getRemindText(Context context,ReminderModel model) {
		Logger.logDebug(tag, model.getRemindNum() + "");
		if (model.getRemindNum() == 0) {   //为不提醒字样
			return CommonUtils2.getString2(context, R.string.LANG_REMIND_NO);
		} else if (model.getRemindNum() == 10) {	//为自定义字样
			String oldRemindText = CalendarUtils.getSelfDefinedRemindText(model.getSelfRemindString(), context);
			return String.format(CommonUtils2.getString2(context, R.string.LANG_BEGINTIME_before), oldRemindText);
		} else {			//opters里面
			String oldRemindText = MyApp.reminderOptions[model.getRemindNum()];
			return String.format(CommonUtils2.getString2(context, R.string.LANG_BEGINTIME_before), oldRemindText);
		}
	}

	//提醒数据表的重复部分
	public String getRepeatText(ReminderModel model) {

		String reminderRepeatText = "";
		// The cases below split this text on spaces and read tokens 1 to 4, so formatDateDetail
		// must supply at least five tokens. Token 4 goes to the weekday lookup, token 3 to the
		// ordinal lookup, token 2 is the day number and token 1 is the month.
		String start_time_string = DateUtil.formatDateDetail(DateUtil.formatMillis(model.getStarttime(), "yyyy-MM-dd"), context);
		int repeatNum = model.getRepeatNum();
		// 0 uses the plain option text. 1 to 3 add the Repeat word, in front for non-Chinese
		// locales and after it otherwise. 4 to 7 build text from the start date. 8 and above use
		// the custom repeat data.
		if (repeatNum < 4) {                        //不重复   每天  每周

			if (repeatNum == 0) {    //不重复
				reminderRepeatText = MyApp.repeatOptions[repeatNum];
			} else {
				//添加人文判断
				if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
					reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat) + " " + MyApp.repeatOptions[repeatNum];
				} else {
					reminderRepeatText = MyApp.repeatOptions[repeatNum] + " " + context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);
				}
			}

		} else if (repeatNum > 3 && repeatNum < 8) {    //每月  每周  每年
			switch (repeatNum) {

				case 4:

					String mString = DateUtil.getRepeatWeekdayName(context, start_time_string.split(" ")[4]);

					if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
						reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)
								+ " " +
								String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Weekly), mString);

					} else {
						reminderRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Weekly), mString)
								+ " " +
								context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);
					}
					break;


				case 5:
					String ordinalMonth = DateUtil.getRepeatOrdinal(context, start_time_string.split(" ")[3]);

					String weekName = DateUtil.getRepeatWeekdayName(context, start_time_string.split(" ")[4]);

					//添加人文判断
					if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
						reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)
								+ " " +
								String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Monthly_week), ordinalMonth, weekName);

					} else {
						reminderRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Monthly_week), ordinalMonth, weekName)
								+ " " +
								context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);
					}

					break;
				case 6:

					String date = start_time_string.split(" ")[2];

					//添加人文判断
					//format函数是Integer的。。。，
					if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
						reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)
								+ " " +
								String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(date));

					} else {
						reminderRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Monthly_date), date)
								+ " " +
								context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);
					}

					break;
				case 7:

					//添加人文判断
					if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
						reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat)
								+ " " +
								String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Yearly),
										CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(start_time_string.split(" ")[1])),
										Integer.parseInt(start_time_string.split(" ")[2]));
					} else {
						reminderRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_REPEAT2_Yearly),
								start_time_string.split(" ")[1], start_time_string.split(" ")[2])
								+ " " +
								context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);

					}


					break;
				default:
					reminderRepeatText = "";
					break;
			}


		} else {//自定义

			//自定义重复的描述
			String customStr = CalendarUtils.getRepeatDescription(Integer.parseInt(model.getSelfdefinedData().split(",")[0]), Integer.parseInt(model.getSelfdefinedData().split(",")[1]), context);

			//添加人文判断
			if (CommonUtils2.isNotChineseLocale(context)) {                                //其他语言 都是  repeat+提醒方式
				reminderRepeatText = context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat) + " " + CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined)
						+ "("
						+ customStr
						+ ")";
			} else {
				reminderRepeatText =
						CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined)
								+ "("
								+ customStr
								+ ")" + " " + context.getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat);
			}

		}
		return reminderRepeatText;
	}

	//提醒数据表的结束重复部分
	public String getStopRepeatText(ReminderModel model) {
		int stopRepeatNum = model.getStoprepeatNum();
		String stopRepeatText = "";
		switch (stopRepeatNum) {

			case 0:


				//添加人文判断
				if (CommonUtils2.isNotChineseLocale(context)) {

					stopRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_STOP_REPEAT_NEVER_Never_tostop), CommonUtils2.getString2(context, R.string.LANG_STOP_REPEAT_NEVER_Never));
				} else {

					stopRepeatText = CommonUtils2.getString2(context, R.string.LANG_STOP_REPEAT_NEVER_Never);
				}

				break;
			case 1:
				stopRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_STOP_REPEAT_NEVER_Headline),
						model.getStoprepeatTime());

				break;
			case 2:
				stopRepeatText = String.format(CommonUtils2.getString2(context, R.string.LANG_STOP_REPEAT_NEVER_Headline_count),
						model.getStoprepeatCount());


				break;

		}
		return stopRepeatText;
	}


	//取今天起最多90项及之前最多10项提醒数据
	public List<ReminderModel> filterUpcoming(List<ReminderModel> orgList) {

		List<ReminderModel> futureList = new ArrayList<>();
		List<ReminderModel> previousList = new ArrayList<>();
		List<ReminderModel> upcomeList = new ArrayList<>();

		Calendar current = Calendar.getInstance();
		int index = 0;
		for(int i=0;i<orgList.size();i++) {
			long temp = CalendarUtils.getInstance().truncateToDay(orgList.get(i).getStarttime());
			long temp1 = CalendarUtils.getInstance().truncateToDay(current.getTimeInMillis());
			// Both sides are truncated to the day, so an event earlier today still counts as
			// upcoming.
			if(temp >= temp1) {
				index = i;
				break;
			}
		}
		//skip if event time < currentTime
		for (int i = index; i < orgList.size(); i++) {

			if (futureList.size() < 90) {
				futureList.add(orgList.get(i));
			}
		}
		for (int i = index - 1; i >= 0; i--) {
			if (previousList.size() < 10) {
				previousList.add(orgList.get(i));
			}
		}
		upcomeList.addAll(futureList);
		upcomeList.addAll(previousList);

		Logger.logDebug(tag, "begin list update：" + upcomeList.size() + "A:" + futureList.size() + "B" + previousList.size());
		return upcomeList;
	}

	//poi数据表的路线点数据
	public JSONArray getPoiArray(ReminderModel reminderModel) {
		JSONArray recordNotificationArray = null;
		try {
			JSONObject recordJson = new JSONObject(MapUtil.createSendRecordFromRecord(reminderModel).toJSONString());
			recordNotificationArray = recordJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recordNotificationArray;
	}




}
