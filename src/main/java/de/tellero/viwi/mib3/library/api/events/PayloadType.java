/*
 * Lower-case constants serialize by name, such as subscribe, in SubscriptionRequest JSON.
 */
package de.tellero.viwi.mib3.library.api.events;

public enum PayloadType {

    subscribe, unsubscribe, data, error, unknown
}
