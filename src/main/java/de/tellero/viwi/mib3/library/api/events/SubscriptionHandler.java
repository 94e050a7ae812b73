/*
 * Callback receiving subscribe and unsubscribe results, data events and errors of a subscription.
 */
package de.tellero.viwi.mib3.library.api.events;

public interface SubscriptionHandler {

    void onSubscriptionResult(WebsocketSubscriptionResult result);

    void onData(WebsocketDataEvent dataEvent);

    void onError(WebsocketError error);
}
