/*
 * Manages the phone's websocket session with the car unit through the ViwiClient library. build()
 * creates a client and connects on a worker thread, looks up the "lcnsnavigation" service and
 * subscribes to device, heartbeat and feature events. Library callbacks run off the Handler's
 * thread, so they post MEG_* codes to one Handler, which shows or closes dialogs, runs a 2-second
 * heartbeat timer and drives teardown through mainDisconnect() and clearData(). The static
 * ConnectSate moves from FAILD through CONNECTING, SUBSCRBE_SUCCEED and SUCCEED, then back through
 * CLOSEING to FAILD. The reason for a disconnect is kept in ConnectUtil.dialogPassWord, and it
 * picks the reminder that is shown.
 */
package com.priratia.vwentrynaviapp.core.connect;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.fromhu.CarModeActivity;
import com.priratia.svwentrynaviapp.fromhu.ConnDisconnectActivity;
import com.priratia.svwentrynaviapp.fromhu.HeartStopActivity;
import com.priratia.svwentrynaviapp.fromhu.HuReject3Activity;
import com.priratia.svwentrynaviapp.fromhu.HuRejectActivity;
import com.priratia.svwentrynaviapp.fromhu.MapUpStopActivity;
import com.priratia.svwentrynaviapp.fromhu.TimeErroModeActivity;
import com.priratia.svwentrynaviapp.fromhu.WifiStopActivity;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapUploadClient;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.task.executor.TaskExecutor;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.JsonMake;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;
import com.priratia.vwentrynaviapp.core.wlan.PoiScheCallBack;

import com.priratia.usbaccessarylibrary.io.TransportCallback;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.ClientListener;
import de.tellero.viwi.mib3.library.api.ViwiClient;
import de.tellero.viwi.mib3.library.api.events.Subscription;
import de.tellero.viwi.mib3.library.api.events.SubscriptionHandler;
import de.tellero.viwi.mib3.library.api.events.SubscriptionSendResult;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionError;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionListener;
import de.tellero.viwi.mib3.library.api.events.WebsocketDataEvent;
import de.tellero.viwi.mib3.library.api.events.WebsocketError;
import de.tellero.viwi.mib3.library.api.events.WebsocketSubscriptionResult;
import de.tellero.viwi.mib3.library.api.lookup.ServiceInfo;
import de.tellero.viwi.mib3.library.api.lookup.ServiceLookupResult;
import de.tellero.viwi.mib3.library.api.lookup.ServiceResource;
import de.tellero.viwi.mib3.library.core.connection.ConnectResult;
import de.tellero.viwi.mib3.library.core.http.RequestExecutionCallback;
import de.tellero.viwi.mib3.library.core.registration.RegistrationConfirmation;
import de.tellero.viwi.mib3.library.core.registration.RegistrationProcessCallback;
import de.tellero.viwi.mib3.library.core.registration.RegistrationResult;
import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//连接websocket
public class ConnectViwiMananger {
	
	private String TAG = "Jdoe_ConnectViwiMananger";
	
	/**
	 * Created lazily by getInstantiation; all callers share this one instance and its Handler.
	 */
	private static ConnectViwiMananger connectViwiMananger;
	
	/**
	 * Rebuilt by each createViwiClientContext call, so it holds the listeners of the most recent
	 * build().
	 */
	private ConnectViwiContext clientContext;
	
	/**
	 * Handler message codes. Worker-thread callbacks post these through sendMessage, so the
	 * matching UI and state work runs on the Handler's looper thread.
	 */
	public static final int MEG_WEBSOCKET_CONNECTED = 1;//websocket连接成功
	public static final int MEG_WEBSOCKET_DISCONNECTED = 2;//websocket断开连接
	public static final int MEG_WEBSOCKET_SUBSCRIBE = 3;//绑定车机消息
	
	public static final int MEG_CONNECT_ERRO = 4;//主APP壳提醒 Wifi连接中断
	public static final int MEG_SUBSCRIBE_ERRO = 5;//订阅或连接MIB失败
	public static final int MEG_DOUBLE_WIFIPOT = 6;//主APP壳提醒 双热点模式
	public static final int MEG_CLICK_CANCEL = 7;//用户主动退出
	
	public static final int MEG_REOPEN_UDP = 8;//重新尝试udp广播连接
	public static final int MEG_HEART_START = 9;//开始注册心跳
	public static final int MEG_HEART_STOP = 10;//心跳结束
	
	public static final int MEG_DOUBLE_TIMEERRO = 11;//时间错误
	
	
	/**
	 * Disconnect reasons stored in ConnectUtil.dialogPassWord. clearData and mainDisconnect switch
	 * on them to pick a dialog or toast, and 0 means no reminder.
	 */
	public static final int DISCONNECT_WIFIHOT_STOP = 12;//wifi热点消失
	public static final int DISCONNECT_HEART_STOP = 13;//心跳数据中断
	public static final int DISCONNECT_DOUBLE_WIFIPOT = 14;//双热点
	public static final int DISCONNECT_MAPUP_STOP= 15;//地图上传中断开
	public static final int DISCONNECT_HU_DISCONNECT= 16;//车机断开连接

	
	/**
	 * Keys into webSocketCallBackList that pick which TransportCallback gets forwarded websocket
	 * data. The value 200 is also stored in dialogPassWord as the rejected or cancelled reason.
	 */
	public static final int WEBSOCKET_RESPONSE_CODE_MAPUPDATE = 101;
	public static final int WEBSOCKET_RESPONSE_CODE_LASTMILE = 102;
	public static final int WEBSOCKET_RESPONSE_CODE_REFRESHTOKEN = 103;
	public static final int WEBSOCKET_RESPONSE_CODE_RETRY = 104;
	
	public static final int WEBSOCKET_RESPONSE_CODE_REJECTCONNECT = 200;
	
	/**
	 * Set by the MEG_WEBSOCKET_SUBSCRIBE case and answered later by
	 * registrationProcessStartedConfirm or registrationProcessStartedCancel when the user acts on
	 * the pairing screen.
	 */
	private RegistrationConfirmation registrationConfirmation;
	private ServiceInfo carServiceInfo;
	
	/**
	 * Only the first callback added for a code is kept; addWebsocketResonse ignores later ones for
	 * the same key.
	 */
	private Map<Integer,TransportCallback> webSocketCallBackList = new HashMap<Integer,TransportCallback>();
	
	/**
	 * Connection progress values for ConnectSate. They reuse the numbers 101 to 104 of the
	 * response codes above, but the two sets are never compared with each other.
	 */
	public static final int CONNECT_STATE_CODE_CONNECTING = 101;//连接MIB
	public static final int CONNECT_STATE_CODE_SUCCEED = 102;//连接MIB成功
	public static final int CONNECT_STATE_CODE_CLOSEING = 103;//断开MIB
	public static final int CONNECT_STATE_CODE_FAILD = 104;//失败MIB
	public static final int CONNECT_STATE_CODE_SUBSCRBE_SUCCEED = 105;//订阅到MIB
	
	/**
	 * Static, and written both from worker threads and from the Handler. build() starts only from
	 * FAILD, and disConnectViwi drops the client only in CLOSEING.
	 */
	public static int ConnectSate = CONNECT_STATE_CODE_FAILD;//连接状态

	public static boolean isNeedSubscribe = true;//是否需要订阅
	
	private Context context;//连接MIB的壳app
	
	private static final String CONTENT_TYPE_TEXT_JSON = "text/plain; charset=utf-8";
	
	/**
	 * HTTP posts in flight. getServiceInfos adds them and removes them on reply; clearAllHttp
	 * aborts whatever is left during mainDisconnect.
	 */
	private List<HttpPost> mListCall = null;
	
	/**
	 * Filled after a successful connect. getServiceInfos sends nothing until this holds a
	 * successful lookup.
	 */
	private ServiceLookupResult<ServiceInfo> serviceLookupResult;//获取车机信息
	
	private String Vin = null;//大Vin码
	
	public String getVin() {
		return Vin;
	}
	
	/**
	 * Only read and written through the two accessors below; nothing in this class sets it.
	 */
	private boolean isRemindShow;//断开提醒是否显示了
	
	public boolean isRemindShow() {
		return isRemindShow;
	}

	public void setRemindShow(boolean isRemindShow) {
		this.isRemindShow = isRemindShow;
	}

	/**
	 * Registers the map-update and token callbacks only if MapConnectionManager already has an
	 * instance; otherwise the map is left empty until addWebsocketResonse is called.
	 */
	public ConnectViwiMananger() {
		if(MapConnectionManager.isInstanceCreated()){
			addWebsocketResonse(WEBSOCKET_RESPONSE_CODE_MAPUPDATE, MapConnectionManager.getInstance(context));
			addWebsocketResonse(WEBSOCKET_RESPONSE_CODE_REFRESHTOKEN, MapTokenManager.getInstance());
		}
	}
	
	private ViwiClient viwiClient;//客户端对象
	
	private Subscription subscription;//订阅
	
	private SubscriptionSendResult subscribeResult;//订阅结果

	/**
	 * Counts heartbeat timer ticks since the last pong. It is reset by resetHeart, by a pong in
	 * onData, and by a service-registry pong set up in build().
	 */
	public static int heartNum = 0;//心跳包数
	
	/**
	 * Wraps what/obj in a pooled Message and queues it on the Handler, so callers on any thread
	 * hand work to the Handler's thread.
	 */
	public void sendMessage(int what,Object obj){
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		handler.sendMessage(message);
	}
	
	/**
	 * Bound to the looper of the thread that first builds this instance. Every state change posted
	 * from library threads is handled here in queue order.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Logger.logDebug(TAG, "divice sub begin handler what");
			switch(msg.what){
				case MEG_WEBSOCKET_CONNECTED:
					Logger.logDebug(TAG, "divice sub begin");
					// obj is the first data string of a phoneDevices event, which diviceDing
					// parses.
					diviceDing(msg.obj.toString());
					break;
				case MEG_WEBSOCKET_DISCONNECTED:
					Logger.logDebug(TAG, "clear data 1");
					clearData();
					break;
				case MEG_WEBSOCKET_SUBSCRIBE:
					Logger.logDebug(TAG, "show pass word window");
					closeAllDialog();
					// The confirmation is kept so the pairing screen can confirm or cancel it. If
					// the main activity is in the background, the pairing is cancelled at once and
					// the state falls back to FAILD.
					registrationConfirmation = (RegistrationConfirmation) msg.obj;
					if(MainActivity.isForeground){
						Intent intent = new Intent(context,PassWordActivity.class);
						context.startActivity(intent);
					}else{
						registrationProcessStartedCancel();
						ConnectSate = CONNECT_STATE_CODE_FAILD;
					}
					break;
				case MEG_CONNECT_ERRO:
					Logger.logDebug(TAG, "ready to show broken window");
					// Reacts only once the session is fully connected and no Wi-Fi reminder is
					// already open, so repeated errors do not stack dialogs.
					if(!WifiStopActivity.active && ConnectSate == CONNECT_STATE_CODE_SUCCEED){
						Logger.logDebug(TAG, "had show broken window");
						closeAllDialog();
						Logger.logDebug(TAG, "clear data 3");
						ConnectUtil.dialogPassWord = DISCONNECT_WIFIHOT_STOP;
						clearData();
					}
					break;
				case MEG_SUBSCRIBE_ERRO:
					Logger.logDebug(TAG, "is can show connect faild window  ConnectSate：" +ConnectSate);
					ConnectUtil.isPermitReconnect = true;
					// Both branches clear the session. The connecting or subscribed branch first
					// sets reason 200, so clearData shows the connect-failed toast; other states
					// clear with whatever reason is already set.
					if(ConnectSate != CONNECT_STATE_CODE_CONNECTING && ConnectSate != CONNECT_STATE_CODE_SUBSCRBE_SUCCEED){
						Logger.logDebug(TAG, "clear data 6");
						clearData();
					}else{
						ConnectUtil.dialogPassWord = WEBSOCKET_RESPONSE_CODE_REJECTCONNECT;
						Logger.logDebug(TAG, "reconnect once clear data 5"+ConnectSate);
						clearData();
					}
					break;
				case MEG_DOUBLE_WIFIPOT:
					ConnectUtil.dialogPassWord = DISCONNECT_DOUBLE_WIFIPOT;//双热点错误先记录 然后 取消按钮再显示
					ConnectUtil.isPermitReconnect = false;
					clearData();
					break;
				case MEG_CLICK_CANCEL:
					Logger.logDebug(TAG, "click cancel not reconnect");
					// isPassWordPress lets only the first cancel set the reject reason and clear;
					// later cancels just close the pairing screen.
					if(PassWordActivity.isPassWordActivity){
						PassWordActivity.instance.finish();
					}
					if(!ConnectUtil.isPassWordPress){
						ConnectUtil.isPassWordPress = true;
						ConnectUtil.dialogPassWord = WEBSOCKET_RESPONSE_CODE_REJECTCONNECT;
						ConnectUtil.isPermitReconnect = false;
						Logger.logDebug(TAG, "clear data 4");
						clearData();
					}
					break;
				case MEG_REOPEN_UDP:
					Logger.logDebug(TAG, "is can reopen connect udp isPermitReconnect:"+ConnectUtil.isPermitReconnect+"MainActivity:"+MainActivity.isForeground);
					// A new discovery attempt starts only when reconnecting is allowed and the
					// main activity is visible; every clearData ends by posting this code.
					if(ConnectUtil.isPermitReconnect && MainActivity.isForeground){
						Logger.logDebug(TAG, "begin reconnect udp");
						ConnectSate = CONNECT_STATE_CODE_FAILD;
						ConnectUtil.getInstance().isConnectWifiOrAPpot(context);
					}
					break;
				case MEG_HEART_START:
					Logger.logDebug(TAG, "begin heart");
					// Sends the ping subscription, zeroes the counter, then restarts the timer.
					// The reset comes before initHeart because the first tick fires immediately.
					subscribeHeart();
					resetHeart();
					initHeart();
					break;
				case MEG_HEART_STOP:
					Logger.logDebug(TAG, "heart stop"+MapConnectionManager.getInstance(context).isTransfering());
					// The timer is stopped first so no further stop messages come while
					// disconnecting.
					cancelHeart();
					ConnectUtil.isPermitReconnect = true;
					// Picks the reason: an active map transfer gives MAPUP_STOP; a session still
					// connecting or subscribing counts as rejected; otherwise the heartbeat was
					// lost.
					if(MapConnectionManager.getInstance(context).isTransfering()){
						ConnectUtil.dialogPassWord = DISCONNECT_MAPUP_STOP;
						mainDisconnect(context);
					}else{
						if(ConnectSate == CONNECT_STATE_CODE_CONNECTING || ConnectSate == CONNECT_STATE_CODE_SUBSCRBE_SUCCEED){
							ConnectUtil.dialogPassWord = WEBSOCKET_RESPONSE_CODE_REJECTCONNECT;
						}else{
							ConnectUtil.dialogPassWord = DISCONNECT_HEART_STOP;
						}
						mainDisconnect(context);
					}
					break;
				case MEG_DOUBLE_TIMEERRO:
					// Disconnects, then opens the time-error screen; deleteCredentials is what
					// posts this code.
					if(context != null){
						ConnectUtil.getInstance().disConnect(context);
					    Intent intent = new Intent(context,TimeErroModeActivity.class);
						context.startActivity(intent);
					}
						
					
					break;
			}
		}
	};
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static ConnectViwiMananger getInstantiation(){
		if(connectViwiMananger == null){
			connectViwiMananger = new ConnectViwiMananger();
		}
		return connectViwiMananger;
	}
	
	public ViwiClient getViwiClient() {
		return viwiClient;
	}

	/**
	 * Returns null until a lookup has been stored, even if the connection is up.
	 */
	public ServiceInfo getServiceInfo(){
		return serviceLookupResult == null ? null:serviceLookupResult.getResult();
	}
	
	/**
	 * Finishes each reminder or rejection screen whose static flag and instance are both set, so
	 * it can be called whether or not any dialog is open.
	 */
	public void closeAllDialog(){
		Logger.logDebug(TAG, "close all  dialog");
		//车机拒绝连接
		if(HuRejectActivity.isShowing && HuRejectActivity.instance != null){
			HuRejectActivity.instance.finish();
		}
		if(HuReject3Activity.isShowing && HuReject3Activity.instance != null){
			HuReject3Activity.instance.finish();
		}
		
		//Wifi提醒
		if(WifiStopActivity.active && WifiStopActivity.instance != null){
			WifiStopActivity.instance.finish();
		}
		
		//心跳数据中断
		if(HeartStopActivity.isShowing && HeartStopActivity.instance != null){
			HeartStopActivity.instance.finish();
		}
		
		//地图上传中断
		if(MapUpStopActivity.active && MapUpStopActivity.instance != null){
			MapUpStopActivity.instance.finish();
		}
		
		if(CarModeActivity.isShowing && CarModeActivity.instance != null){
			CarModeActivity.instance.finish();
		}
		
		//时间错误
		if(TimeErroModeActivity.active && TimeErroModeActivity.instance != null){
			TimeErroModeActivity.instance.finish();
		}
		
		//车机断开连接
		if(ConnDisconnectActivity.isShowing && ConnDisconnectActivity.instance != null){
			ConnDisconnectActivity.instance.finish();
		}
	}
	
	//打开websocket返回消息
	private void openWebsocketResponse(int code){
		// Calls onClosed on the callback for code; it is called with the map-update code when the
		// car reports the wlan mode as ON.
		if(webSocketCallBackList == null || webSocketCallBackList.size() == 0)return;
		if(webSocketCallBackList.containsKey(code))
			webSocketCallBackList.get(code).onClosed();
	}
	
	//关闭websocket返回消息
	private void closeWebsocketResponse(int code){
		// Calls onReset on the callback for code; clearData calls it for map update when a session
		// is torn down.
		if(webSocketCallBackList == null || webSocketCallBackList.size() == 0)return;
		if(webSocketCallBackList.containsKey(code))
			webSocketCallBackList.get(code).onReset();
	}
	
	/**
	 * 发送消息给指定code
	 * @param code 发送指定code
	 * @param response 消息
	 */
	private void messageWebsocketResponse(int code,String response){
		// Passes the raw response text to the callback's log method; codes with no registered
		// callback are silently dropped.
		if(webSocketCallBackList == null || webSocketCallBackList.size() == 0)return;
		if(webSocketCallBackList.containsKey(code))
			webSocketCallBackList.get(code).log(response);
	}
	
	/**
	 * 发起订阅消息
	 * @param msg 订阅内容
	 * @param interval websocket连接间隔
	 * @param updateLimit 订阅更新限制
	 */
	public synchronized void subsribeWebsocket(String msg,int interval,int updateLimit){
		// msg must be JSON with a string "event". If parsing fails, the subscription keeps its
		// previous event and limits and is still sent. Callers on several threads share the one
		// subscription, so setting its event and sending it must not interleave.
		try {
			JSONObject sendData = new JSONObject(msg);
			if(subscription != null ){
				subscription.setEvent(sendData.getString("event"));
				subscription.setUpdateLimit(updateLimit);
				subscription.setInterval(interval);
				Logger.logDebug(TAG, "josn send data:"+sendData.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logDebug(TAG, "erro"+e.toString());
		}
		
		// Nothing is sent until connectViwiClient has created the subscription from the service's
		// first resource and the client still exists.
		if(subscription != null && viwiClient != null){
			subscribeResult =  viwiClient.subscribe(subscription);
		}
		
		// If nothing was sent here, subscribeResult still holds the result of an earlier subscribe
		// or unsubscribe, and that result is checked.
		if(subscribeResult != null){
			if (subscribeResult.isSuccess()) {
				Logger.logDebug(TAG, "subsribeWebsocket subscription successfully send to MIB");
            } else {
            	if(subscribeResult.getErrorCode() != null){
            		Logger.logDebug(TAG, "subsribeWebsocket handle error situation"+subscribeResult.getErrorCode().toString());
            	}
            	// A failed send posts MEG_SUBSCRIBE_ERRO only while connecting or subscribed; see
            	// reconnectAlways.
            	reconnectAlways();
            }	
		}else{
			Logger.logDebug(TAG, "subscribeResult return null");
		}
	}

	//连接websocket
	public void build(Context context,String remoteIp,String Vin){
		Logger.logDebug(TAG, "websocket begin connect ..." + ConnectSate);
		// Any other state means a session exists or is still being torn down, so a second build is
		// ignored until clearData sets FAILD again.
		if(ConnectSate == CONNECT_STATE_CODE_FAILD){
			Logger.logDebug(TAG, "viwiClient is not null");
			if(viwiClient != null){
				viwiClient = null;
			}
			this.context = context;
			// Marked CONNECTING before the client exists, so onDisconnected and reconnectAlways
			// treat early failures as connection failures.
			ConnectSate = CONNECT_STATE_CODE_CONNECTING;//正在连接mib
			ConnectManager.getInstantiation().setWlanConnected(CONNECT_STATE_CODE_CONNECTING);
			viwiClient = new MyViwiClient(createViwiClientContext());
			//服务注册中心的pong也说明车机在线
			((MyViwiClient) viwiClient).getServiceRegistryPingPong().setPingPongListener(new MyViwiClient.ServiceRegistryPingPongListener() {
				@Override
				public void pongReceived(byte[] payload) {
					resetHeart();
				}
			});
			connectViwiClient(context,remoteIp);
		}else{
			Logger.logDebug(TAG, "websocket is already connect or  had not disconnect... ");
		}
	}
	
	private void connectViwiClient(final Context context,String remoteIp){
		// The remote host is set on the shared library configuration, so it applies to every
		// client the library creates after this.
		ClientLibrary.getInstance().getClientConfiguration().setRemoteHost(remoteIp);
		new Thread(){
			@Override
			public void run() {
				super.run();
				if(viwiClient != null){
					Logger.logDebug(TAG, "websocket begin connecting .....");
					// connect() blocks, which is why this runs on its own thread; registration
					// callbacks may fire during it.
					ConnectResult connResult = viwiClient.connect();
					if (connResult.isSuccessful()) {
						Logger.logDebug(TAG, "Connecting viwi client with MIB successful");
						if(viwiClient != null && viwiClient.getServiceRegistry() != null){
							// Only the "lcnsnavigation" service is looked up; its info is reused
							// for subscriptions and for getServiceInfos.
							serviceLookupResult = viwiClient.getServiceRegistry().lookupServiceInfo("lcnsnavigation");
						}else{
							Logger.logDebug(TAG, "viwiClient is null");
						}
						//获取车机信息
						if (serviceLookupResult != null && serviceLookupResult.isSuccessful()) {
							ServiceInfo serviceInfo = serviceLookupResult.getResult();
							// With no resources, subscription keeps its previous value, which is
							// null on the first connect, and the subscribe call below then sends
							// nothing.
							if(serviceInfo.getResources().length != 0){
								ServiceResource serviceResource = serviceInfo.getResources()[0]; 
								subscription = new Subscription(serviceResource);//初始化订阅
							}else{
								Logger.logDebug(TAG, "subsribeWebsocket handle error situation");
							}
							// Subscribes to the device-state event with a 1000 interval and 1000
							// update limit; a successful result for it starts the heartbeat.
							subsribeWebsocket(JsonMake.webSocketDividDing(context), 1000, 1000);//对车机信息的订阅
						}else {
							if(serviceLookupResult != null && serviceLookupResult.getResult() != null){
								Logger.logDebug(TAG, "serviceLookupResult faild"+serviceLookupResult.getResult().getDescription());
							}
							reconnectAlways();
						}
					} else {
						Logger.logDebug(TAG, "Connecting viwi client with MIB failed." + connResult.getErrorCode().toString() + "details"+ connResult.getDetails());
						// Failures are told apart by the error code's text: one specific TLS
						// detail wipes credentials, user abort posts a cancel, timeout cancels the
						// pairing, and anything else asks for a reconnect.
						if(connResult.getErrorCode().toString().equals("SERVICE_REGISTRY_CONNECTION_ERROR")){
							// Only this exact detail text leads to deleteCredentials; any other
							// registry error goes through reconnectAlways.
							if(connResult.getDetails().equals("Could not check connection to service registry. Reason: Internal TLS error, this could be an attack")){
								deleteCredentials();
							}else{
								reconnectAlways();
							}
						}else if(connResult.getErrorCode().toString().equals("REGISTRATION_ABORT_BY_USER")){
							//用户取消注册操作
							sendMessage(MEG_CLICK_CANCEL, null);
						}else if(connResult.getErrorCode().toString().equals("REGISTRATION_TIMEOUT")){
							//注册超时
							registrationProcessStartedCancel();
						}else{
							reconnectAlways();
						}
					}
				}else{
					Logger.logDebug(TAG, "viwiClient is null");
				}
			}
		}.start();
	}
	
	public void reconnectAlways(){
		// Ignored in FAILD, CLOSEING and SUCCEED, so failures after teardown began, or after full
		// connection, do not start a second clear.
		if(ConnectSate == CONNECT_STATE_CODE_CONNECTING || ConnectSate == CONNECT_STATE_CODE_SUBSCRBE_SUCCEED){
			sendMessage(MEG_SUBSCRIBE_ERRO, false);
		}
	}
	
	public void deleteCredentials(){
		// Runs off the Handler's thread. It removes stored credentials in both stores, forces
		// FAILD so a later build() can start, and then posts the time-error message.
		new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			CommonUtils2.deleteCredentials();
    			CredentialsProvider.getInstance().clearCredentials();
    			Logger.logDebug(TAG, "make ConnectSate 104  2");
    			ConnectSate = CONNECT_STATE_CODE_FAILD;
                sendMessage(MEG_DOUBLE_TIMEERRO, false);
    		}
    	}.start();
	}
	
	
	/**
	 * 发送POI 日历请求
	 * @param route 请求地址
	 * @param data 发送数据包
	 * @param poiScheCallBack 返回数据
	 */
	public void getServiceInfos(final String route,final String data, final String path, final PoiScheCallBack poiScheCallBack){
		// Returns without a callback when no successful lookup exists, so the caller gets no
		// response at all.
		if (serviceLookupResult == null || !serviceLookupResult.isSuccessful()) {
			Logger.logDebug(TAG, "Could not lookup MIB car service.");
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the worker thread because clearData or a reconnect may have
				// changed the lookup since the first check.
				if(serviceLookupResult == null || serviceLookupResult.getResult() == null){
					return;
				}
				carServiceInfo = serviceLookupResult.getResult();
				final HttpPost httpPost  = new HttpPost(route);
				httpPost.addHeader("Connection", "keep-alive");
				
				// A 5000 ms socket timeout keeps a silent car from holding the request; errors
				// reach onError below.
				httpPost.setConfig(RequestConfig.custom().setSocketTimeout(5000).build());
				StringEntity entity = new StringEntity(data, "utf-8");
				// The body is sent with a text/plain UTF-8 content type, whatever the data
				// contains.
				entity.setContentType(CONTENT_TYPE_TEXT_JSON);
				entity.setContentEncoding("utf-8");
				Logger.logDebug(TAG, "getServiceInfos httpPost create over");
				httpPost.setEntity(entity);
				Logger.logDebug(TAG, "send url:"+route+"data:"+data);

				// Tracked before executing, so a disconnect that runs clearAllHttp meanwhile can
				// abort it.
				addCall(httpPost);
				if(viwiClient != null && carServiceInfo != null){
					viwiClient.executeRequest(httpPost, carServiceInfo, new RequestExecutionCallback() {
						
						@Override
						public void onResponse(HttpResponse httpResponse) {
							Logger.logDebug(TAG, "HttpResponse....");
							String result = null;
							// A null response gives no callback. If reading the body fails, result
							// stays null and the callback gets code 1 with null.
							if(httpResponse != null){
								try {
									// The whole body is read into memory; see
									// convertStreamToString.
									result =  convertStreamToString(httpResponse.getEntity().getContent());
								} catch (IOException e) {
									e.printStackTrace();
									Logger.logDebug(TAG, "onResponseIO exception:"+e.toString());
								}
								Logger.logDebug(TAG, "HttpResponse:Code:"+httpResponse.getStatusLine().getStatusCode()+"result" +result);
								// The post is removed from mListCall only when a callback was
								// given; without one it stays until clearAllHttp.
								if(poiScheCallBack != null){
									poiScheCallBack.PoiMessageResponse(1, result);
									removeCall(httpPost);
								}
							}
						}
						
						@Override
						public void onError(ErrorCode code, Throwable arg1) {
							if(poiScheCallBack != null){
								// Failed requests to the type=0 appointments route get no
								// callback. Others get code 0 and the id taken from the sent data.
								if(!route.contains("appointments?type=0")){
									Logger.logDebug(TAG, "请求的数据："+data);
									poiScheCallBack.PoiMessageResponse(0,""+checkCalenderJson(data));
								}
								removeCall(httpPost);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Reads the numeric "id" from the request JSON. For {"id":42} the error callback gets "42";
	 * with no id or bad JSON it gets "0".
	 */
	public long checkCalenderJson(String data){
		long id = 0;
		try {
			JSONObject json = new JSONObject(data);
			id = json.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Creates the list on first use; the same post can be added more than once.
	 */
	public void addCall(HttpPost call) {
		MapConnectionManager.logDebug("addCall()");
        if (mListCall == null) {
        	mListCall = new ArrayList<HttpPost>();
        }
        mListCall.add(call);
	}
	
	/**
	 * List.remove drops only the first equal entry.
	 */
	public void removeCall(HttpPost call){
		if (mListCall!= null && mListCall.contains(call)){
			MapConnectionManager.logDebug("removeCall()");
			mListCall.remove(call);
		}
	}
	
	/**
	 * Aborts every tracked post, skipping null entries, then empties the list; a cleared list is
	 * kept rather than set to null.
	 */
	public void clearAllHttp() {
        if (this.mListCall!= null) {
            int i = 0;
            while (i < mListCall.size()) {
            	final HttpPost call = mListCall.get(i);
            	
                if (call != null) {
                	
                	call.abort();
                }
                i++;
            }
            this.mListCall.clear();
        }
	}
	
	/**
	 *  清楚数据
	 */

	private boolean isClearData = false;
	/**
	 * isClearData makes repeated calls no-ops until the worker thread below finishes, so
	 * overlapping disconnect events clear only once.
	 */
	public void clearData(){
		Logger.logDebug(TAG, "clearData..... " + isClearData);
		if(!isClearData){
			// CLOSEING is set first because disConnectViwi, run on the worker thread, drops the
			// client only in that state.
			ConnectSate = CONNECT_STATE_CODE_CLOSEING;
			isClearData = true;
			ConnectUtil.isCanSendUdp = true;
			Logger.logDebug(TAG, "clearDataing"+ConnectUtil.dialogPassWord+"state:"+ConnectSate);
			
			// When mainDisconnect is already running, it has shown its reminder, so the switch is
			// skipped to avoid showing it twice.
			if(!isDissconnecting){
				// In the background the reason is cleared and reconnecting is forbidden, so no
				// dialog or toast appears and MEG_REOPEN_UDP will not restart discovery.
				if(!MainActivity.isForeground){
					ConnectUtil.dialogPassWord = 0;
					ConnectUtil.isPermitReconnect = false;
				}
       			// Reason 0, or any value not listed, shows nothing; the reason itself is not reset
       			// here.
       			switch(ConnectUtil.dialogPassWord){	
       				case DISCONNECT_WIFIHOT_STOP://Wifi连接中断
       					showDiaState(1);
       					break;
       				case DISCONNECT_HEART_STOP:
       					showDiaState(2);
       					break;
       				case DISCONNECT_DOUBLE_WIFIPOT:
       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text_WlanHotPot));
       					break;
       				case DISCONNECT_MAPUP_STOP:
       					showDiaState(3);
       					break;
       				case DISCONNECT_HU_DISCONNECT:
       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text_Hu_Disconnect));
       					break;
       				case WEBSOCKET_RESPONSE_CODE_REJECTCONNECT://连接MIB失败或用户取消连接
       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text));
       					break;
       			}
       		}
			cancelHeart();
			// Tells the map-update callback, through onReset, that the session is gone.
			closeWebsocketResponse(WEBSOCKET_RESPONSE_CODE_MAPUPDATE);//关闭code=101地图上传
			Logger.logDebug(TAG, "clearing all connect data.....");
			// Disconnecting blocks, so it runs on a thread; the flags and FAILD are set only after
			// the reconnect message is posted, and then build() may start again.
			new Thread(){
				@Override
				public void run() {
					super.run();
					disConnectViwi();
					Logger.logDebug(TAG, "make ConnectSate 104  3");
					ConnectUtil.getInstance().disConnect(context);
					//做尝试重连的首位连接
		                sendMessage(MEG_REOPEN_UDP,0);
					
					// This is the only place isDissconnecting is set back to false after
					// mainDisconnect took its first branch.
					isClearData = false;
		        	isDissconnecting = false;
		        	ConnectSate = CONNECT_STATE_CODE_FAILD;
		        	Logger.logDebug(TAG, "cleared ...");
				}
			}.start();
		}
	}
	/**
	 * Set while mainDisconnect runs its teardown; clearData reads it to skip the reminder switch.
	 */
	private boolean isDissconnecting = false;
	
	//断开连接
	public void mainDisconnect(Context context){
		Logger.logDebug(TAG, "maindisconnecting ... "+ConnectUtil.dialogPassWord+"ConnectSate"+ConnectSate);
		// Skipped while another disconnect is running or clearData is busy.
		if(!isDissconnecting){//如果不在断开过程中
			// Returns without doing anything when the session is fully connected, the app is in
			// the foreground and the reason is not heartbeat loss, dual hotspot or map-upload
			// stop. For example, a heartbeat loss with reason 13 passes this check.
			if(!(ConnectSate == CONNECT_STATE_CODE_SUCCEED && MainActivity.isForeground && ConnectUtil.dialogPassWord != DISCONNECT_HEART_STOP && ConnectUtil.dialogPassWord != DISCONNECT_DOUBLE_WIFIPOT && ConnectUtil.dialogPassWord != DISCONNECT_MAPUP_STOP)){
				if(!isClearData){
					isDissconnecting = true;
					cancelHeart();
					this.context = context;
					if(!isClearData){
						
						Logger.logDebug(TAG, "mainDisconnecting:"+ConnectUtil.dialogPassWord+"state:"+ConnectSate);
						
						// Same background rule as in clearData: no reminder is shown and no
						// automatic reconnect happens.
						if(!MainActivity.isForeground){
							ConnectUtil.dialogPassWord = 0;
							ConnectUtil.isPermitReconnect = false;
						}
						
						switch(ConnectUtil.dialogPassWord){	
		       				case DISCONNECT_HEART_STOP://心跳结束--提醒
		       					showDiaState(2);
		       					break;
		       				case DISCONNECT_DOUBLE_WIFIPOT://双热点--提醒
		       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text_WlanHotPot));
		       					break;
		       				case DISCONNECT_MAPUP_STOP://地图上传中断开--提醒
		       					showDiaState(3);
		       					break;
		       				case WEBSOCKET_RESPONSE_CODE_REJECTCONNECT://用户拒绝连接
		       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text));
		       					break;
		       				case DISCONNECT_HU_DISCONNECT:
		       					CommonUtils2.showShortToast(context,CommonUtils2.getString2(context, R.string.LANG_CONNECT_TOAST_Text_Hu_Disconnect));
		       					break;
						}
						
						// The link-level disconnect through ConnectUtil happens on the calling
						// thread, before the websocket teardown below.
						ConnectUtil.getInstance().disConnect(context);
					}
					///判断是否需要停止地图上传操作，如果正在上传，则停止上传
					
					if(ConnectSate == CONNECT_STATE_CODE_SUCCEED || ConnectSate == CONNECT_STATE_CODE_SUBSCRBE_SUCCEED){
						// Only sessions that reached the subscribed or connected stage get a
						// worker-thread teardown. CLOSEING is set before the thread starts so
						// disConnectViwi will act. Uploads are stopped before unsubscribing, and
						// the client is dropped last.
						ConnectSate = CONNECT_STATE_CODE_CLOSEING;
						new Thread(){
							@Override
							public void run() {
								super.run();
								Logger.logDebug(TAG, "abort.....1");
								clearAllHttp();
								TaskExecutor.getInstance().clearQueue();
								Logger.logDebug(TAG, "abort.....2");
								MapUploadClient.getInstance().stopUpload2();
								Logger.logDebug(TAG, "abort.....3");
								unsubsribe();
								disConnectViwi();
								Logger.logDebug(TAG, "abort.....4");
							}
						}.start();
					}else{
						Logger.logDebug(TAG, "make ConnectSate 104  1");
						// Nothing was connected yet, so the flag is cleared at once and the state
						// is left as it was.
						isDissconnecting = false;
					}
					Logger.logDebug(TAG, "maindisconnected ... ");
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the state is CLOSEING, so calls made at other times keep the client.
	 */
	public void disConnectViwi(){
		Logger.logDebug(TAG, "disConnectViwi..."+viwiClient +"ConnectSate:"+ConnectSate);
		if(viwiClient != null && ConnectSate == CONNECT_STATE_CODE_CLOSEING){
			Logger.logDebug(TAG, "mainDisconnected quit"+viwiClient);
			viwiClient.disconnect();
			viwiClient = null;
		}
	}
	
	private MyTask myTask;
	private Timer timer = null;
	
	//进入APP后添加心跳监听
	private void subscribeHeart(){
		// subsribeWebsocket may block on the library, so the ping subscription is sent from its
		// own thread with a 2000 interval and no update limit.
		new Thread(){
			@Override
			public void run() {
				super.run();
				subsribeWebsocket(JsonMake.getPingJsonSubscribe(context), 2000, 0);
			}
		}.start();
	}
	
	/**
	 * Stops the timer and task; it is safe to call when no heartbeat is running because both are
	 * checked for null.
	 */
	public void cancelHeart(){
		Logger.logDebug(TAG, "cancelHeart");
		if (timer != null) {  
            timer.cancel();  
            timer = null;  
        } 
		
		if(myTask != null){
			myTask.cancel();
			myTask = null;
		}
	}
	
	/**
	 * Any earlier timer is cancelled first, so only one heartbeat timer runs at a time. The new
	 * task runs at once and then every 2000 ms.
	 */
	public void initHeart(){
		if(myTask != null){
			myTask.cancel();
			myTask = null;
		}
		
		if (timer != null) {  
            timer.cancel();  
            timer = null;  
        }
			
    		myTask = new MyTask();
        	timer = new Timer();
        	timer.schedule(myTask, 0, 2000);
	}
	
	public void resetHeart(){
		heartNum = 0;
	}
	
	/**
	 * Each tick adds one to heartNum. After a reset to 0, ticks at 0, 2, 4, 6 and 8 s bring it to
	 * 5, and the tick at 10 s posts MEG_HEART_STOP. The count keeps rising past 5, so the stop
	 * message is posted once per reset.
	 */
	class MyTask extends TimerTask {
	    @Override  
	    public void run() {  
	          
	        if (heartNum == 5) {  
	        	sendMessage(MEG_HEART_STOP, null);
	        }  
	    	heartNum ++;
	    	Logger.logDebug(TAG, "heart:"+heartNum);
	    }
	}

	//获取前APP连接对象应答
	private ConnectViwiContext createViwiClientContext(){
		
		// The four listeners built here are bundled into one ConnectViwiContext, which build()
		// passes to the new client.
		RegistrationProcessCallback registCallBack = new RegistrationProcessCallback() {

			//配对码确认窗口对象
			@Override
			public void registrationProcessStarted(RegistrationConfirmation regConfirmation) {
				String pairCode = regConfirmation.getPairingNumber();
				Logger.logDebug(TAG, "Start registration with MIB. Pairing Code: " + pairCode);
				// The pairing code is kept unless it is null or the literal text "null". Either
				// way, the confirmation is handed to the Handler to show the pairing screen.
				if(pairCode != null && !pairCode.equals("null")){
					ConnectUtil.getInstance().setParingNum(pairCode);
				}else{
					Logger.logDebug(TAG, "Start registration with vin:is null");
				}
				sendMessage(MEG_WEBSOCKET_SUBSCRIBE, regConfirmation);
			}
			
			//请求vin码确认事件
			@Override
			public void registrationProcessStarted(String carVin) {
				Logger.logDebug(TAG, "Start registration with MIB VIN: " + carVin);
			}
			
			@Override
			public String getAppName() {
				Logger.logDebug(TAG, "getAppName....");
				String appNam = "EntryNavi_APP";
				// The device model is offered as the app name, falling back to the fixed name only
				// when the model is null.
				if(Build.MODEL != null){
					appNam = Build.MODEL;
				}
				return appNam;
			}
			
			//注册流程结束
			@Override
			public void registrationProcessDone(RegistrationResult result) {
				Logger.logDebug(TAG, "registrationProcessDone...."+result.getErrorCode());
				if (result.isSuccessful()) {
					Logger.logDebug(TAG, "Registration is successful");
				} else {
					// A user abort cancels the pending confirmation, and that posts
					// MEG_CLICK_CANCEL; other failures are only logged.
					if(result.getErrorCode().toString().equals("ABORTED_BY_USER")){
						//配对码取消触发事件
						registrationProcessStartedCancel();
					}
					Logger.logDebug(TAG, "Registration failed. Reason: " + result.getErrorCode());
				}
			}
		};

		WebsocketConnectionListener websocketConnectionListener = new WebsocketConnectionListener() {
			//车机断开连接
			@Override
			public void onDisconnected(boolean clean) {
				Logger.logDebug(TAG, "onDisconnected "+clean + " dialog:"+ConnectUtil.dialogPassWord+"ConnectSate"+ConnectSate);
				// Ignored once the session is in FAILD or clearData is running, because that
				// teardown already caused this disconnect.
				if(ConnectSate != CONNECT_STATE_CODE_FAILD && !isClearData){
					// With no reason set and the session not yet connected, the drop is treated as
					// a failed connection attempt.
					if((ConnectUtil.dialogPassWord == 0 && ConnectSate == CONNECT_STATE_CODE_CONNECTING) || (ConnectUtil.dialogPassWord == 0 && ConnectSate == CONNECT_STATE_CODE_SUBSCRBE_SUCCEED)){
						reconnectAlways();
					}else{
						 // Otherwise, if no reason was set, the car unit ended the session;
						 // reconnecting is allowed and clearData shows the car-disconnect toast.
						 if(ConnectUtil.dialogPassWord == 0){
							 ConnectUtil.dialogPassWord = DISCONNECT_HU_DISCONNECT;
							 ConnectUtil.isPermitReconnect = true;//模拟车机断开连接
						 }
						 sendMessage(MEG_WEBSOCKET_DISCONNECTED, clean);
					}
				}
			}

			//车机连接错误
			@Override
			public void onError(WebsocketConnectionError error) {
				Logger.logDebug(TAG, "websocketConnectionListener onError: " + error.getErrorCode()+ConnectSate+isWifiBroken+"erro:"+error.getCause().getMessage());
				// An error whose cause message contains "400" disconnects and drops the client at
				// once, without changing ConnectSate.
				if(error.getCause().getMessage().contains("400")){
					if(viwiClient != null){
						viwiClient.disconnect();
						viwiClient = null;
					}
				}
				// isWifiBroken lets a "Broken" error during a full connection post
				// MEG_CONNECT_ERRO only once, until diviceDing clears the flag.
				if(ConnectSate == CONNECT_STATE_CODE_SUCCEED && !isWifiBroken && error.getCause().getMessage().contains("Broken")){
					Logger.logDebug(TAG, "onError send message to");
					sendMessage(MEG_CONNECT_ERRO,0);
					isWifiBroken = true;
				}
			}
		};

		SubscriptionHandler subscriptionHandler = new SubscriptionHandler() {
			//订阅消息回馈结果
			@Override
			public void onSubscriptionResult(WebsocketSubscriptionResult result) {
				Logger.logDebug(TAG, "subscriptionHandler onSubscriptionResult:"+result.getEvent()+","+ result.getStatus()+","+result.getType().toString());
				if(result != null){
					Logger.logDebug(TAG, "event"+result.getEvent()+"state"+result.getStatus());
					// A successful device-state subscription is what moves the state to
					// SUBSCRBE_SUCCEED and starts the heartbeat.
					if(result.getEvent().contains("phoneDevices")
							&& result.getStatus().toString().equals("ok")){//订阅手机状态开启
						Logger.logDebug(TAG, "connect subscribe successful heart subscribing....");
						ConnectSate = CONNECT_STATE_CODE_SUBSCRBE_SUCCEED;
						sendMessage(MEG_HEART_START, null);
					}else if(result.getEvent().contains(JsonMake.HEART_SUBSCRIBE)//订阅心跳
							&& result.getStatus().toString().equals("ok")){
						Logger.logDebug(TAG, "heart subscribe success");
					}else if(result.getEvent().contains("lastmile")//开启最后一米
							&& result.getStatus().toString().equals("ok")){
						Logger.logDebug(TAG, "lastmile divice");
						// The lastmile callback gets the result type's text, not event data.
						messageWebsocketResponse(WEBSOCKET_RESPONSE_CODE_LASTMILE, result.getType().toString());//lastmilecode=102
					}else if(result.getEvent().contains("exceptionRetry") && result.getStatus().toString().equals("ok")){
						Logger.logDebug(TAG, "retry subscribe successed");
					}
				}
			}

			//订阅消息反馈
			@Override
			public void onData(WebsocketDataEvent event) {
				// Events with an empty name are dropped. Event names are matched by substring in
				// this order, so the first match wins.
				if(event != null && !CommonUtils2.isNullOrEmpty(event.getEvent())){
					if(event.getData() != null)
					Logger.logDebug(TAG, "onData receive data event:"+event.getData()[0]);
					if(event.getEvent().contains("phoneDevices")){//开启关闭手机状态返回
						
						if(event.getData() != null){
							Logger.logDebug(TAG, "send websocket data to phonedivice:"+event.getData()[0]);
							// Device-state data goes through the Handler, so diviceDing runs on
							// the Handler's thread.
							sendMessage(MEG_WEBSOCKET_CONNECTED, event.getData()[0]);
						}
					}else if(event.getEvent().contains("lastmile")){//开启lasetmile返回
						if(event.getData() != null){
							Logger.logDebug(TAG, "send websocket data to lastmile:"+dingLastmile(event.getData()));
							// The lastmile data is passed on as re-serialized JSON, or null if the
							// first element is not valid JSON.
							messageWebsocketResponse(WEBSOCKET_RESPONSE_CODE_LASTMILE, dingLastmile(event.getData()));//lastmilecode102
						}
					}else if(event.getEvent().contains("mapupdate")){//开启地图上传返回
						if(event.getData() != null){
							Logger.logDebug(TAG, "send websocket data to mapupdate:"+event.getData()[0]);
							messageWebsocketResponse(WEBSOCKET_RESPONSE_CODE_MAPUPDATE, event.getData()[0]);//mapupdatecode101
						}
					}else if(event.getEvent().contains("refreshToken")){//刷新token返回
						if(event.getData() != null){
							Logger.logDebug(TAG, "send websocket data to refreshToken:"+event.getData()[0]);
							messageWebsocketResponse(WEBSOCKET_RESPONSE_CODE_REFRESHTOKEN, event.getData()[0]);
						}
					}else if(event.getData()[0].contains("pong")){//心跳包返回
						Logger.logDebug(TAG, "receive heart data:"+event.getData()[0]+" send websocket data to: heartNum = "+heartNum);
						heartNum = 0;
					}else if(event.getEvent().contains("exceptionRetry")){//连接异常尝试
						if(event.getData() != null){
							Logger.logDebug(TAG, "retry data:"+event.getData()[0]);
							messageWebsocketResponse(WEBSOCKET_RESPONSE_CODE_RETRY, event.getData()[0]);
						}
					}
				}
			}

			//订阅事件错误反馈
			@Override
			public void onError(WebsocketError websocketError) {
				Logger.logDebug(TAG, "subscriptionHandler onError:"+websocketError.getEvent());
			}

		};

		ClientListener clientListener = new ClientListener() {
			
			@Override
			public void disconnected(ViwiClient client) {
				Logger.logDebug(TAG, "disconnected....");
			}
			
			@Override
			public void connected(ViwiClient client) {
				Logger.logDebug(TAG, "connected....");
			}
		};

		// The context is stored in clientContext as well as returned.
		clientContext = new ConnectViwiContext(clientListener,registCallBack,websocketConnectionListener,subscriptionHandler);
		return clientContext;
	}
	
	//输入配对码
	public void registrationProcessStartedConfirm(){
		Logger.logDebug(TAG, "user choose registrationProcessStartedConfirm:");
		// Does nothing unless a pairing request has been received.
		if(registrationConfirmation != null){
			Logger.logDebug(TAG, "user choose registrationProcessStartedConfirm:2");
			registrationConfirmation.confirmRegistration();
			Logger.logDebug(TAG, "user choose registrationProcessStartedConfirm:3");
		}
	}
	
	//取消输入配对码
	public void registrationProcessStartedCancel(){
		Logger.logDebug(TAG, "user choose registrationProcessStartedCancel:");
		// MEG_CLICK_CANCEL is posted only when a confirmation exists, so a timeout with no pairing
		// request does nothing.
		if(registrationConfirmation != null){
			Logger.logDebug(TAG, "user choose registrationProcessStartedCancel2:");
			registrationConfirmation.cancelRegistration();
			Logger.logDebug(TAG, "user choose registrationProcessStartedCancel4:");
			sendMessage(MEG_CLICK_CANCEL, null);
		}
	}
	
	/**
	 * The first callback for a key stays; adding another for the same key is ignored, not
	 * replaced.
	 */
	public void addWebsocketResonse(int key,TransportCallback callBack){
		if(webSocketCallBackList == null){
			webSocketCallBackList = new HashMap<Integer,TransportCallback>() ;
			Logger.logDebug(TAG, "addWebsocketResonse connectListenerInterfaceList=null");
		}
		if(!webSocketCallBackList.containsKey(key)){
			webSocketCallBackList.put(key, callBack);//添加数据
			Logger.logDebug(TAG, "addWebsocketResonse add connectListenerInterfaceList");
		}
	}
	
	/**
	 * Static, so it stays set across client instances until the car next reports ON.
	 */
	private static boolean isWifiBroken = false;
	
	//处理车机返回的手机设备状态
	public void diviceDing(String data){
		Logger.logDebug(TAG, "strings:"+data);
		// Expects a phoneDevices value holding switch, connectionMode and VIN. A missing key
		// throws, so the change is logged and ignored with no state change.
		if(data != null){
			JSONObject str;
			try {
				str = new JSONObject(data);
				JSONObject infos = new JSONObject(str.getString("phoneDevices"));
	      		String switchs = infos.getString("switch");
	      		String state = infos.getString("connectionMode");
	      		String vin = infos.getString("VIN");
	      		// The VIN is handed to the map manager before the switch is checked, so it is set
	      		// even for OFF.
	      		MapConnectionManager.getInstance(context).setPendingSyncInfo(vin);
	      		if(switchs.equals("ON")){
	      			if(state.equals("usb")){
	      				
	      			}else if(state.equals("wlan")){
	      				// The coding value from ConnectUtil is saved in preferences before the
	      				// connection is marked complete.
	      				new PreferenceStore(context).setCodingValue(ConnectUtil.getInstance().getCodingValue());
	      				ConnectUtil.getInstance().isConnect(context);
	      				openWebsocketResponse(WEBSOCKET_RESPONSE_CODE_MAPUPDATE);//mapupdatecode=101
	      				Logger.logDebug(TAG, "smart phone receive ON!");
	      				// The only place ConnectSate becomes SUCCEED. Any open reminders are
	      				// closed, the Wi-Fi flag and the reason are cleared, and map update is
	      				// opened.
	      				ConnectSate = CONNECT_STATE_CODE_SUCCEED;//标记连接
	      				closeAllDialog();
	      				isWifiBroken = false;
	      				ConnectUtil.dialogPassWord = 0;
	      				// If the app went to the background during the handshake, the new session
	      				// is closed at once, with no reminder because the reason is 0.
	      				if(!MainActivity.isForeground){
	      					mainDisconnect(context);
	      				}
	      			}
	      		}else{
	      			Logger.logDebug("ConnectViwiMananger", "off_quit");
	      			// OFF on a full session is treated as a lost heartbeat, or as an upload stop
	      			// if a map transfer is running. OFF before full connection counts as a
	      			// rejection.
	      			if(ConnectSate == CONNECT_STATE_CODE_SUCCEED ){
	      				ConnectUtil.isPermitReconnect = false;
	      				if(MapConnectionManager.getInstance(context).isTransfering()){
	      					ConnectUtil.dialogPassWord = DISCONNECT_MAPUP_STOP;
	      				}else{
	      					ConnectUtil.dialogPassWord = DISCONNECT_HEART_STOP;
	      				}
	      					mainDisconnect(context);
	      			}else{
	      				// Reconnecting is forbidden on OFF in both branches, so the disconnect
	      				// does not start a new discovery.
	      				ConnectUtil.isPermitReconnect = false;
	      				ConnectUtil.dialogPassWord = WEBSOCKET_RESPONSE_CODE_REJECTCONNECT;
	      				mainDisconnect(context);
	      			}
	      		}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logDebug(TAG, "json erro");
			}
		}
	}
	
	/**
	 * Only the first element is used. Invalid JSON returns null, and an empty array throws.
	 */
	public String dingLastmile(String [] datas){
		JSONObject str = null;
		try {
			str = new JSONObject(datas[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String modeAnswer = null;
		if(str != null){
			Logger.logDebug(TAG, "dingLastmile data："+str.toString());
			modeAnswer = str.toString();
		}
		return modeAnswer;
	}
	
	//http返回数据获取函数
	public String convertStreamToString(InputStream is){
		
		// The reader uses the platform default charset, whatever the response declares.
		BufferedReader bufferedReader =new BufferedReader(new InputStreamReader(is));
		StringBuilder sb =new StringBuilder();
		String line=null;
		try {
			while((line=bufferedReader.readLine())!=null){
				// Every line, including the last, gets "\n", so a body "a\nb" comes back as
				// "a\nb\n".
				sb.append(line+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();}
		finally{
			try {
				// The stream is closed even when reading fails, and whatever text was read before
				// the failure is returned.
				is.close();
				} catch (IOException e){
					e.printStackTrace();

					Logger.logDebug(TAG, "Http read erro:"+e.toString());
							}
		}
		Logger.logDebug(TAG, "convertStreamToString:"+sb.toString());
		return sb.toString();
		}
	
	public void unsubsribe(){
		// Overwrites subscribeResult with the unsubscribe result; it runs as part of
		// mainDisconnect's worker teardown.
		if(subscription != null && viwiClient!= null){
			subscribeResult =  viwiClient.unsubscribe(subscription);
			if (subscribeResult.isSuccess()) {
				Logger.logDebug(TAG, "unsubsribe successful");
            }else{
            	Logger.logDebug(TAG, "unsubsribe faild");
            }
		}
	}
	
	//按状态显示对应的提醒窗口
	public void showDiaState(int state){
    	// Dialogs are shown only with a context and while the app is in the foreground. States 1,
    	// 2 and 3 map to dialog ids 5001, 5002 and 5003, and any other state shows nothing.
    	if(context != null && !CommonUtils2.isAppInBackground(context)){
    		switch(state){
        	case 1:
        		ConnectWindowManager.getInstantiation().showAllDialog(context, 5001);
        		break;
        	case 2:
        		ConnectWindowManager.getInstantiation().showAllDialog(context, 5002);
        		break;
        	case 3:
        		ConnectWindowManager.getInstantiation().showAllDialog(context, 5003);
        		break;
        	}
    	}else{
    		Logger.logDebug(TAG, "context is null or app is background");
    	}
    }
}
