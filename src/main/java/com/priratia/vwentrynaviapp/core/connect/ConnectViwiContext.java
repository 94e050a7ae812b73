/*
 * Extends the ViWi ClientContext while keeping its own references to the four collaborators passed
 * to the constructor. Package-private helpers in this package can therefore call them directly.
 * The notify methods forward client connect and disconnect events to the client listener. They
 * forward websocket errors and disconnects to the websocket listener.
 */
package com.priratia.vwentrynaviapp.core.connect;

import de.tellero.viwi.mib3.library.api.ClientContext;
import de.tellero.viwi.mib3.library.api.ClientListener;
import de.tellero.viwi.mib3.library.api.ViwiClient;
import de.tellero.viwi.mib3.library.api.events.SubscriptionHandler;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionError;
import de.tellero.viwi.mib3.library.api.events.WebsocketConnectionListener;
import de.tellero.viwi.mib3.library.core.registration.RegistrationProcessCallback;

public class ConnectViwiContext extends ClientContext{

    private final ClientListener clientListener;
    private final RegistrationProcessCallback registrationProcessCallback;
    private final WebsocketConnectionListener websocketConnectionListener;
    private final SubscriptionHandler subscriptionHandler;

    public ConnectViwiContext(ClientListener clientListener, RegistrationProcessCallback registrationProcessCallback,
                              WebsocketConnectionListener websocketConnectionListener, SubscriptionHandler subscriptionHandler) {
        // Each collaborator goes to the superclass and is also stored here, so the getters below
        // return the same objects.
        super(clientListener, registrationProcessCallback, websocketConnectionListener, subscriptionHandler);
        this.clientListener = clientListener;
        this.registrationProcessCallback = registrationProcessCallback;
        this.websocketConnectionListener = websocketConnectionListener;
        this.subscriptionHandler = subscriptionHandler;
    }

    @Override
    public RegistrationProcessCallback getRegistrationProcessCallback() {
        return registrationProcessCallback;
    }

    /**
     * Package-private, so only classes in the core.connect package can reach the handler.
     */
    SubscriptionHandler getSubscriptionHandler() {
        return subscriptionHandler;
    }


    /**
     * Does nothing when clientListener is null; the disconnect notification below behaves the same
     * way.
     */
    void notifiyClientConnected(ViwiClient client) {
        if (clientListener!=null) {
            clientListener.connected(client);
        }
    }

    void notifiyClientDisconnected(ViwiClient client) {
        if (clientListener!=null) {
            clientListener.disconnected(client);
        }
    }

    /**
     * Wraps the exception as a WebsocketConnectionError with code CONNECTION_ERROR. There is no
     * null check here, so websocketConnectionListener must be non-null.
     */
    void notifyWebsocketConnectionError(Exception e) {
        websocketConnectionListener.onError(WebsocketConnectionError.create()
                .setCause(e).setErrorCode(WebsocketConnectionError.ErrorCode.CONNECTION_ERROR));
    }

    /**
     * Passes byLocal through unchanged; websocketConnectionListener must be non-null here too.
     */
    void notifyWebsocketDisconnect(boolean byLocal) {
        websocketConnectionListener.onDisconnected(byLocal);
    }
}
