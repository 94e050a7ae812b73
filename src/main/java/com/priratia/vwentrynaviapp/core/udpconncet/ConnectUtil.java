/*
 * Finds the head unit over UDP and acts on its answer. initUDPALL registers this object with
 * TransPort and starts a timer that sends ask packets, and TransPort reports each answer to
 * getResult. getResult either starts a connection through ConnectViwiMananger or shows a one-time
 * refusal screen. isConnect and disConnect then update ConnectManager as the link comes and goes.
 * One shared instance holds the context, the timer and the values from the last answer.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;
import android.content.Intent;

import com.priratia.svwentrynaviapp.fromhu.CarModeActivity;
import com.priratia.svwentrynaviapp.fromhu.HuReject3Activity;
import com.priratia.svwentrynaviapp.fromhu.HuRejectActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:UDP查找车机，车机应答后连接MIB
 */
public class ConnectUtil implements TransPort.TransResultListener, ViwiConnectListener {
	private String TAG = "Jdoe_ConnectUtil";

	/**
	 * 车机接收询问包的端口，应答发回本机9002端口
	 */
	public static final int UDP_ASK_PORT = 9001;
	/**
	 * Settings (system properties) for runs and tests: hu.discovery.address points the ask at this
	 * machine (127.0.0.1) instead of the broadcast address TransPort derives from the network
	 * interface; hu.discovery.port replaces UDP_ASK_PORT and hu.discovery.reply.port the 9002 the
	 * answer comes back to (ServerReceiveThread).
	 */
	public static final String DISCOVERY_ADDRESS_SETTING = "hu.discovery.address";
	public static final String DISCOVERY_PORT_SETTING = "hu.discovery.port";
	public static final String DISCOVERY_REPLY_PORT_SETTING = "hu.discovery.reply.port";

	public static int dialogPassWord = 0;//断开原因
	public static int WifiConnectState = 0;//1:wifi已连接 2:wifi已断开
	public static int HotPotConnectState = 0;//1:热点已开启 2:热点已关闭
	public static boolean isPermitReconnect = false;//是否允许重连
	public static boolean isCanSendUdp = true;//是否可以发送udp
	public static boolean isPassWordPress = false;//配对码是否已取消

	private static ConnectUtil connectUtil;

	private Context context;
	private Timer timer;
	private TimerTask askTask;
	private String paringNum;
	private String codingValue;
	private String HUBluetoothName;

	/**
	 * Creates the instance on the first call; all callers share it and the context it stores.
	 */
	public static ConnectUtil getInstance() {
		if (connectUtil == null) {
			connectUtil = new ConnectUtil();
		}
		return connectUtil;
	}

	/**
	 * 开始接收udp应答，并每2秒发送一次询问包
	 */
	public void initUDPALL(Context context) {
		Logger.logDebug(TAG, "initUDPALL");
		this.context = context;
		// Cancelling any running timer first keeps repeated calls from stacking two ask loops.
		stopTimer();
		isCanSendUdp = false;
		TransPort transPort = TransPort.getInstance(context);
		transPort.setTransResultListener(this);
		transPort.beginReceiveUdp();
		askTask = new TimerTask() {
			@Override
			public void run() {
				sendAsk();
			}
		};
		// A cancelled Timer cannot be reused, so each call makes a new one.
		timer = new Timer();
		// The first ask goes out at once (delay 0) and then one every 2000 ms, on the Timer's
		// background thread, where network sending is allowed.
		timer.schedule(askTask, 0, 2000);
	}

	//wifi已连接或只开启热点时才查找车机
	public void isConnectWifiOrAPpot(Context context) {
		Logger.logDebug(TAG, "wifi:" + WifiConnectState + "hotpot:" + HotPotConnectState);
		// Searches only when exactly one of the two is on. Wifi 1 with hotspot 2 searches, wifi 1
		// with hotspot 1 does not, and 0 for both does not.
		if ((WifiConnectState == 1 && HotPotConnectState != 1) || (WifiConnectState != 1 && HotPotConnectState == 1)) {
			initUDPALL(context);
		}
	}

	private void sendAsk() {
		DatagramSocket socket = null;
		try {
			JSONObject ask = new JSONObject();
			ask.put("appname", TransPort.appName);
			ask.put("type", "phone");
			ask.put("ip", TransPort.getLocalHostIp());
			byte[] data = ask.toString().getBytes("UTF-8");
			String address = System.getProperty(DISCOVERY_ADDRESS_SETTING, TransPort.getAddress());
			// Each ask uses a fresh socket, which the finally block closes even when sending
			// fails.
			socket = new DatagramSocket();
			// Broadcast must be enabled on the socket, or sending to a broadcast address fails.
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), Integer.getInteger(DISCOVERY_PORT_SETTING, UDP_ASK_PORT)));
			Logger.logDebug(TAG, "udp ask:" + address + " " + ask);
		} catch (Exception e) {
			Logger.logDebug(TAG, "udp ask erro:" + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Can be called any number of times; nulling the fields makes later calls do nothing.
	 */
	public void stopTimer() {
		if (askTask != null) {
			askTask.cancel();
			askTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void stopUdpReceive() {
		if (TransPort.getInstanceOrigin() != null) {
			TransPort.getInstanceOrigin().setUDPNull();
		}
	}

	/**
	 * code 0: "ip:port1:port2[:CodingValue:HUBluetoothName:HUBluetoothVisible]"；code 1-3: 车机拒绝
	 */
	@Override
	public void getResult(int code, Object result) {
		Logger.logDebug(TAG, "getResult:" + code + " " + result);
		if (code == 0) {
			String[] infos = result.toString().split(":");
			if (infos.length >= 5) {
				codingValue = infos[3];
				HUBluetoothName = infos[4];
			}
			// The connection is built to the IP in field 0; the ports in fields 1 and 2 are not
			// read here.
			ConnectViwiMananger.getInstantiation().build(context, infos[0], null);
		} else {
			showReject(code);
		}
		// The context is told the outcome too, after this object has acted on it.
		if (context instanceof TransPort.TransResultListener) {
			((TransPort.TransResultListener) context).getResult(code, result);
		}
	}

	//车机拒绝连接提醒，每次启动只提醒一次
	private void showReject(int reason) {
		Class<?> dialog = null;
		// Each refusal reason has a stored flag. A set flag is cleared and its screen started, so
		// each screen appears once until the flag is set again. Other codes, or cleared flags,
		// start nothing.
		if (reason == 1 && PreferenceStore2.getHureject(context)) {
			PreferenceStore2.setHureject(context, false);
			dialog = HuRejectActivity.class;
		} else if (reason == 2 && PreferenceStore2.isCarCode(context)) {
			PreferenceStore2.setCarCode(context, false);
			dialog = CarModeActivity.class;
		} else if (reason == 3 && PreferenceStore2.isHureject3(context)) {
			PreferenceStore2.setHureject3(context, false);
			dialog = HuReject3Activity.class;
		}
		if (dialog != null) {
			context.startActivity(new Intent(context, dialog));
		}
	}

	//车机已连接
	@Override
	public void isConnect(Context context) {
		Logger.logDebug(TAG, "isConnect");
		ConnectManager.getInstantiation().setWlanConnected(ConnectViwiMananger.CONNECT_STATE_CODE_SUCCEED);
		// The application context is used so that the binding is not tied to the lifetime of the
		// caller's context.
		ConnectManager.getInstantiation().bindViwiService(context.getApplicationContext());
	}

	//车机已断开
	@Override
	public void disConnect(Context context) {
		Logger.logDebug(TAG, "disConnect");
		ConnectManager.getInstantiation().setWlanConnected(ConnectViwiMananger.CONNECT_STATE_CODE_FAILD);
		if (context != null) {
			ConnectManager.getInstantiation().unBindViwiService(context.getApplicationContext());
		}
	}

	public String getParingNum() {
		return paringNum;
	}

	public void setParingNum(String paringNum) {
		this.paringNum = paringNum;
	}

	public String getCodingValue() {
		return codingValue;
	}

	public String getHUBluetoothName() {
		return HUBluetoothName;
	}
}
