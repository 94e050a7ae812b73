/*
 * Callback for websocket disconnects, flagged as expected or not, and for connection errors.
 */
package de.tellero.viwi.mib3.library.api.events;

public interface WebsocketConnectionListener {

    void onDisconnected(boolean expected);

    void onError(WebsocketConnectionError error);
}
