/*
 * Connects as a TCP client to the given host and port on its own thread and passes each received
 * chunk, decoded as UTF-8 text, to a registered callback. startThread clears the stop flag and
 * starts the thread, and run keeps calling receiveTcp until stopThread or setFlag(true) sets the
 * flag. The socket is opened on the first pass and reused on later passes. setThreadNull closes
 * the streams and the socket and drops the callback.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * @description:接受TCP信息
 */

public class ServerReceiveTCPThread extends Thread {
	private Socket tcpSocket;
	private String ip;
	private int port;
	private Context context;
	/**
	 * True means stop; run checks it before each receiveTcp call.
	 */
	private boolean flag = false;
	private SerReceiveTCPCallBack serReveiveTCPCallBack;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private ServerReceiveTCPThread serverReceiveThread;
	
	public interface SerReceiveTCPCallBack {
		void getTCPData(String data);
	}

	public ServerReceiveTCPThread(Context context, String ip, int port) {
		this.context = context;
		this.ip = ip;
		this.port = port;
	}

	public void setSerReceiveListener(SerReceiveTCPCallBack serReveiveTCPCallBack) {
		this.serReveiveTCPCallBack = serReveiveTCPCallBack;
	}

	public Socket getSocket(){
		if(tcpSocket != null){
			return tcpSocket;
		}else{
			return null;
		}
	}
	public void stopThread() {
		flag = true;
	}

	public ServerReceiveTCPThread startThread() {
		flag = false;
		// Thread.start can be called only once per object, so a finished thread cannot be started
		// again and a new instance is needed.
		this.start();
		return this;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return this.flag;
	}

	public void  setThreadNull() {
		
		if (tcpSocket != null){
			try{				
			    tcpSocket.close();				
				if (mInputStream != null){
	                  mInputStream.close();                  
				      mInputStream = null;				      
					}
				if (mOutputStream != null) {
                    mOutputStream.close();
                    mOutputStream = null;
                }				
				if (tcpSocket != null) {
                    tcpSocket.close();
                    tcpSocket = null;
                }
			} catch (IOException e) {
			    e.printStackTrace();
			}
		}
		
		serReveiveTCPCallBack = null;
		serverReceiveThread = null;
	}

	@Override
	public void run() {
		super.run();
		while (!flag) {
			receiveTcp();
		}
	}

	public void receiveTcp() {
		try {
			if (tcpSocket == null) {
				Log.e("tcp", ip+" -"+port);
				tcpSocket = new Socket(ip, port);
				// Reads block for at most 300 ms and then throw SocketTimeoutException, an
				// IOException caught below, so control returns to run and the flag is checked
				// again.
				tcpSocket.setSoTimeout(300);
			}
			if (tcpSocket != null){
				mInputStream = tcpSocket.getInputStream();               
				mOutputStream = tcpSocket.getOutputStream();				
				// Reading starts only when bytes are already waiting; otherwise the call returns
				// at once and run loops again.
				if(mInputStream != null && mInputStream.available() != 0 && mOutputStream != null){
					byte[] buffer = new byte[1024];
					while(mInputStream != null){
						
						int length = mInputStream.read(buffer);	
						// A -1 means the peer has closed its side; returning ends this pass, and
						// the next pass reuses the same socket object.
						if (length == -1 || !tcpSocket.isConnected())
						    return;							
						if (length > 0) {
							// Only the bytes from this read are decoded: a 5-byte read into the
							// 1024-byte buffer gives a 5-byte copy. A multibyte character split
							// across two reads is decoded in two parts.
							String str = new String(subBytes(buffer, 0, length), "UTF-8").trim();	
						    Log.d("tcp", str);
							if (str != null) {
								// The callback must be registered before data arrives.
								serReveiveTCPCallBack.getTCPData(str);
							}
						}
					}					
				}
            }
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d("tcp", "SocketException异常;"+ e.toString());
		} catch (IOException e) {
			e.printStackTrace();
            Log.d("tcp", "IOException异常;"+ e.toString());
		}
	}

	/**
	 * Copies count bytes starting at begin into a new array; begin + count must not exceed
	 * src.length.
	 */
	public byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];
		return bs;
	}

}
