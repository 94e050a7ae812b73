/*
 * Callbacks through which ProxyCommunicationChannel reports connection changes and errors. Data,
 * close and heartbeat callbacks come from its read thread.
 */
package de.tellero.viwi.mib3.library.internal.proxy.channel;

public interface ProxyCommunicationChannelListener {
	void onProxyCommunicationChannelConnected();

	void onProxyCommunicationChannelDisconnected();

	void onProxyCommunicationChannelError(String errorMessage, Exception exception);

	void onProxyDataReceived(int port, byte[] data);

	void onProxyConnectionClose(int port);

	void onProxyHeartbeat();
}
