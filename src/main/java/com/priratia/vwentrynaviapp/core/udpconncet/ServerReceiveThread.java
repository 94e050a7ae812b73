/*
 * Listens on its own thread for UDP datagrams on a locally bound port and passes each one, cut
 * after its first closing brace, to a registered callback. startThread clears the stop flag and
 * starts the thread, and run calls recive until setThreadNull sets the flag, then closes the
 * socket. The socket is created and bound on the first pass and reused after that. The same
 * 1024-byte buffer backs every packet.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;

import com.priratia.svwentrynaviapp.log.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * @description:接受UDP信息
 */

public class ServerReceiveThread extends Thread {
	private String TAG = "Jdoe_ServerReceiveThread";
	private Context context;
	private byte[] buf;
	private byte[] data;
	private InetAddress add;
	/**
	 * True means stop; it is checked between receives, and with the 1 s receive timeout an idle
	 * loop sees it within about a second.
	 */
	private boolean flag = false;
	private DatagramSocket socketUdp;
	private DatagramPacket mReceiveDatagramPacket = null;
	private UDPThreadCallBack udpThreadCallBack;

	public interface UDPThreadCallBack {
		void getUDPData(String data);
	}

	public ServerReceiveThread(Context context) {
		buf = new byte[1024];
		this.context = context;
	}

	public void setUDPThreadListener(UDPThreadCallBack udpThreadCallBack) {
		this.udpThreadCallBack = udpThreadCallBack;
	}

	public ServerReceiveThread startThread() {
		flag = false;
		this.start();
		return this;
	}

	public void setThreadNull() {
		flag = true;
	}

	@Override
	public void run() {
		super.run();
		Logger.logDebug("ConnectUtil", "isCan receive" + flag);
		while (!flag) {
			Logger.logDebug("ConnectUtil", "wait receive ......");
			recive();
		}
		if (socketUdp != null) {
			socketUdp.close();
			socketUdp = null;
		}

	}

	private void recive() {
		try {
			if (buf != null) {
				Logger.logDebug(TAG, buf.length + "buf is not null");
				// A new packet is built on each pass, which resets its length to the full buffer;
				// receive shrinks a packet's length to the size of the datagram it gets.
				mReceiveDatagramPacket = getReceiveDatagramPacket(buf,
						buf.length);
			}
			if (mReceiveDatagramPacket != null) {
				getDatagramSocket();
				if (socketUdp == null) {
					return;
				}
				Logger.logDebug(TAG, buf.length + "socket is not null");
				// Blocks for up to the 1 s timeout; a timeout throws SocketTimeoutException, which
				// the general Exception handler below catches, ending this pass.
				socketUdp.receive(mReceiveDatagramPacket);
				// getData returns the whole 1024-byte buffer, not only the received bytes, so str
				// holds the datagram followed by whatever older bytes remain in the buffer;
				// makeData removes that tail.
				data = mReceiveDatagramPacket.getData();
			}
			if (data != null) {
				Logger.logDebug(TAG, buf.length + "data is not null");
				String str = new String(data, "UTF-8");
				InetAddress dstAddress = mReceiveDatagramPacket.getAddress();

				Logger.logDebug(TAG, "udp data receive:" + str + " ip "
						+ dstAddress.toString() + " port "
						+ mReceiveDatagramPacket.getPort());
				// Drops the first character of the address text, which is the leading "/" when no
				// host name is set, and parses the rest again.
				add = InetAddress.getByName(dstAddress.toString().substring(1));
				if (udpThreadCallBack != null && str != null) {
					udpThreadCallBack.getUDPData(makeData(str));
				} else {
					Logger.logDebug("ServerReceiveThread",
							"udpThreadCallBack is null");
				}
			}
			Logger.logDebug(TAG, "recive....3");
		} catch (SocketException e2) {
			e2.printStackTrace();
			Logger.logDebug("ServiReceive1", "" + e2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug("ServiReceive2", "" + e);
		}
	}

	private DatagramPacket getReceiveDatagramPacket(byte[] buf, int length) {
		mReceiveDatagramPacket = new DatagramPacket(buf, length);
		mReceiveDatagramPacket.setData(buf);
		mReceiveDatagramPacket.setLength(length);
		return mReceiveDatagramPacket;
	}

	private DatagramSocket getDatagramSocket() throws SocketException {
		if (socketUdp == null) {
			socketUdp = new DatagramSocket(null);
			// Address reuse is set before bind, which is why the socket is created unbound by
			// passing null.
			socketUdp.setReuseAddress(true);
			socketUdp.setSoTimeout(1 * 1000);
			// Integer.getInteger reads a Java system property with that name and falls back to
			// 9002 when the property is unset or not a number.
			SocketAddress socketAddress = new InetSocketAddress(Integer.getInteger(ConnectUtil.DISCOVERY_REPLY_PORT_SETTING, 9002));
			socketUdp.bind(socketAddress);
		}
		return socketUdp;
	}
	// 字符串截取到第一个}为止，丢弃其后的数据
	private String  makeData(String message){
		int rightindex =  message.indexOf("}");
        String lastStr = (String) message.subSequence(0, rightindex+1);
        return lastStr;
	}
}
