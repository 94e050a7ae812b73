/*
 * Bundles the four callbacks a client reports to, all fixed at construction. Its package-private
 * notify methods turn client events into listener calls. Connect and disconnect events reach
 * clientListener only when it is non-null. Websocket errors and disconnects call
 * websocketConnectionListener without a check, so that listener must be non-null by the time they
 * fire.
 */
package de.tellero.viwi.mib3.library.api;

import de.tellero.viwi.mib3.library.api.events.SubscriptionHandler;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionError;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionListener;
import de.tellero.viwi.mib3.library.core.registration.RegistrationProcessCallback;

/**
 * The context of a ViWi client.
 */
public class ClientContext {

	private final ClientListener clientListener;

	private final WebsocketConnectionListener websocketConnectionListener;

	private final RegistrationProcessCallback registrationProcessCallback;

	private final SubscriptionHandler subscriptionHandler;
	
	public ClientContext(ClientListener clientListener, 
			RegistrationProcessCallback registrationProcessCallback,
			WebsocketConnectionListener websocketConnectionListener,
			SubscriptionHandler subscriptionHandler) {
		this.clientListener = clientListener;
		this.registrationProcessCallback = registrationProcessCallback;
		this.websocketConnectionListener = websocketConnectionListener;
		this.subscriptionHandler = subscriptionHandler;
	}
	
	public RegistrationProcessCallback getRegistrationProcessCallback() {
		return registrationProcessCallback;
	}

	/**
	 * Package-private, so only code in this package can reach the subscription handler.
	 */
	SubscriptionHandler getSubscriptionHandler() {
		return subscriptionHandler;
	}
	
	/**
	 * A null clientListener makes both client notifications silent no-ops.
	 */
	void notifiyClientConnected(ViwiClient client) {
		if (clientListener != null) {
			clientListener.connected(client);
		}
	}

	void notifiyClientDisconnected(ViwiClient client) {
		if (clientListener != null) {
			clientListener.disconnected(client);
		}
	}

	/**
	 * Every exception is reported with the same CONNECTION_ERROR code, and the original exception
	 * travels as the cause. A null websocketConnectionListener throws NullPointerException here.
	 */
	void notifyWebsocketConnectionError(Exception cause) {
		websocketConnectionListener.onError(
				WebsocketConnectionError.create()
					.setCause(cause)
					.setErrorCode(WebsocketConnectionError.ErrorCode.CONNECTION_ERROR)
				);
	}
	
	void notifyWebsocketDisconnect(boolean wasClean) {
		websocketConnectionListener.onDisconnected(wasClean);
	}
	
}
