/*
 * Error report for a subscription, passed to SubscriptionHandler.onError, holding string code,
 * event and data fields with getters only. toString puts each field on its own line.
 */
package de.tellero.viwi.mib3.library.api.events;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WebsocketError {

    // code is kept as plain text, not as an enum.
    private String code;
    private String event;
    private String data;

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getEvent() {
        return event;
    }

// --------------------------------------------------------------
// Object METHODS
// --------------------------------------------------------------


    @Override
    public String toString() {
        return "WebsocketError{\n" +
                "code='" + code + "'\n" +
                "event='" + event + "'\n" +
                "data='" + data + "'" +
                "}";
    }
}
