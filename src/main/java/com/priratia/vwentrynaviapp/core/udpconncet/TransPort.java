/*
 * Handles UDP discovery replies through one shared instance, which owns a ServerReceiveThread and
 * gets its datagrams through getUDPData. getUDPData parses each datagram as JSON and keeps only
 * replies whose appname matches. An accept reply is posted to a Handler, which on its own thread
 * reads the host's address and ports through receiveRight and stops ConnectUtil's timer and UDP
 * receive. A reject reply is reported directly with its reason code. Results reach the
 * TransResultListener either as code 0 with a colon-joined string or as codes 1 to 3 with
 * "reject", and static helpers pick the local broadcast or IPv4 address.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TransPort implements ServerReceiveThread.UDPThreadCallBack {

	/**
	 * Message code for an accept reply handed from the receiving thread to the Handler.
	 */
	public static final int MSG_STOPUDP = 3;
	private String TAG = "Jdoe_TransPort";
	/**
	 * Only replies whose appname equals this exact text are handled.
	 */
	public static String appName = "android_fvw";
	private static Context context;
	private int portHttp, portSocket,portTCP;
	private String add;
	public interface TransResultListener {
		void getResult(int code, Object result);
	}
	private TransResultListener transResultListener;

	public void setTransResultListener(TransResultListener transResultListener) {
		this.transResultListener = transResultListener;
	}

	private static TransPort transPort;

	public static TransPort getInstanceOrigin() {
		return transPort;
	}

	/**
	 * Every call stores the given context, even when the instance already exists, and the next
	 * beginReceiveUdp passes that context to its thread.
	 */
	public static TransPort getInstance(Context context) {
		TransPort.context = context;
		if (transPort == null) {
			transPort = new TransPort();
		}
		return transPort;
	}

	private ServerReceiveThread serverReceiveThread;

	public void beginReceiveUdp() {
		if(serverReceiveThread!=null){
			// The old thread is only asked to stop and closes its socket after its current receive
			// ends; the new thread binds the same port, and address reuse is enabled on both.
			serverReceiveThread.setThreadNull();
		}

		serverReceiveThread = new ServerReceiveThread(context);
		serverReceiveThread.setUDPThreadListener(this);
		serverReceiveThread.startThread();
	}

	public void setUDPNull(){
		if(serverReceiveThread!=null){
			serverReceiveThread.setThreadNull();
			serverReceiveThread = null;
		}
	}
	private Handler handler;
	{
		// The Handler is built with no Looper argument, so it uses the looper of the thread that
		// creates the TransPort, and accept replies are handled there rather than on the UDP
		// thread.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_STOPUDP:
						// receiveRight runs only while ConnectUtil.isCanSendUdp is false; the
						// timer and the UDP receive are stopped either way.
						if(!ConnectUtil.isCanSendUdp){
							receiveRight((JSONObject) msg.obj);
						}
						ConnectUtil.getInstance().stopTimer();
						ConnectUtil.getInstance().stopUdpReceive();
						break;
					default:
						break;
				}
			}
		};
	}

	public void sendMessage(int what , Object obj){
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	@Override
	public void getUDPData(String data) {
		// Called on the UDP receiving thread, so a reject result reaches the listener on that
		// thread, not through the Handler.
		Logger.logDebug(TAG, "getUDPData:" + data);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			// isNull is true both for a missing key and for a JSON null, so both cases end in the
			// "appname is null" branch.
			if (!jsonObject.isNull("appname")) {
				// 如果当前udp返回的是匹配的应用发送消息
				if (jsonObject.getString("appname").equals(appName)) {
					if (!jsonObject.isNull("type")
							&& !jsonObject.isNull("result")) {
						// 如果返回的是hu,并且是接受字段
						if (jsonObject.getString("type").equals("hu")&& jsonObject.getString("result").equals("accept")) {
							if (jsonObject != null) {
								sendMessage(MSG_STOPUDP, jsonObject);
							}
						}else if (jsonObject.getString("type").equals("hu")&& jsonObject.getString("result").equals("reject")) {
							// 如果返回的是hu,并且是拒绝字段
							Logger.logDebug(TAG, "reject data");
							if (transResultListener != null
									&& jsonObject != null) {
								// A missing reasonID, or a reason other than 1, 2 or 3, produces
								// no callback.
								if(!jsonObject.isNull("reasonID")){
									int reason = jsonObject.getInt("reasonID");
									switch (reason) {
									case 1:
										transResultListener.getResult(1,
												"reject");
										break;
									case 2:
										transResultListener.getResult(2,
												"reject");
										break;
									case 3:
										transResultListener.getResult(3,
												"reject");
										break;
									default:
										break;
									}
								}
							}
						}
					} else {
						Logger.logDebug(TAG, "erro");
					}
				} else {
					// 别的app返回的消息
					Logger.logDebug(TAG, "not my app message");
				}
			} else {
				Logger.logDebug(TAG, "appname is null");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void receiveRight(JSONObject jsonObject) {
		// ip, port1 and port2 must be present. A missing key throws JSONException, caught below,
		// and a port that is not a number throws NumberFormatException, which this method does not
		// catch.
		try {
			if (jsonObject != null) {
				add = jsonObject.getString("ip");
				portHttp = Integer.parseInt(jsonObject.getString("port1"));
				portSocket = Integer.parseInt(jsonObject.getString("port2"));
				if(!jsonObject.isNull("port3")){
					portTCP = Integer.parseInt(jsonObject.getString("port3"));
				}
				if (transResultListener != null) {
					if(!jsonObject.isNull("CodingValue")&&!jsonObject.isNull("HUBluetoothName")&&!jsonObject.isNull("HUBluetoothVisible")){
						transResultListener.getResult(0, add + ":" + portHttp + ":" + portSocket+":"+jsonObject.getString("CodingValue")+":"+jsonObject.getString("HUBluetoothName")+":"+jsonObject.getString("HUBluetoothVisible"));
					}else{
						transResultListener.getResult(0, add + ":" + portHttp + ":" + portSocket);
					}

					Logger.logDebug(TAG, "receve data:" + add + "---" + portSocket + "--" + portHttp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the broadcast address, with "/" removed from its text, and otherwise falls back to
	 * the first non-loopback IPv4 address, or "" if there is none.
	 */
	public static String getAddress() {
		InetAddress address;
		try {
			address = getBroadcastAddress();
			if (address != null) {
				return address.toString().replace("/", "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getLocalHostIp();
	}

	public static String getLocalHostIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first match in interface enumeration order.
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	public static InetAddress getBroadcastAddress() throws UnknownHostException {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				Enumeration ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					if (ia.isLoopbackAddress()) {
						continue;
					} else {
						InetAddress inetAddress = ia;
						String ip = inetAddress.getHostAddress().toString();

						// Skips addresses that are not dotted IPv4, such as IPv6 ones, and those
						// that start with "10.".
						if (isValidIpAddress(ip) && !ip.startsWith("10.")) {
							byte[] ipAddress1 = inetAddress.getAddress();
							ipAddress1[3] = (byte) 255;
							return InetAddress.getByAddress(ipAddress1);
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isValidIpAddress(String value) {
		String s = "(([1-9])|([1-9]\\d)|([1]\\d{2})|([2][0-4]\\d)|([2][5][0-5]))(\\.((\\d)|([1-9]\\d)|([1]\\d{2})|([2][0-4]\\d)|([2][5][0-5]))){3}";
		Pattern p = Pattern.compile(s);
		Matcher m = p.matcher(value);
		return m.matches();
	}

}
