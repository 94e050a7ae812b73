/*
 * Acknowledgement of a subscribe or unsubscribe request, carrying the event, its raw type text and
 * a ResponseObject.Status.
 */
package de.tellero.viwi.mib3.library.api.events;

import de.tellero.viwi.mib3.library.core.ResponseObject;

public class WebsocketSubscriptionResult {

    private String event;
    private String type;
    private ResponseObject.Status status;

    public String getEvent() {
        return event;
    }

    public ResponseObject.Status getStatus() {
        return status;
    }

    public Type getType() {
        // valueOf matches exactly and is case-sensitive: "subscribe" maps to subscribe, while
        // "Subscribe", "data" or a null type throw and fall back to unknown.
        final Type result;
        try {
            result = Type.valueOf(type);
        } catch (Exception e) {
            return Type.unknown;
        }
        return result;
    }

// --------------------------------------------------------------
// Object METHODS
// --------------------------------------------------------------


    @Override
    public String toString() {
        return "WebsocketSubscriptionResult{\n" +
                "       event='" + event + "'\n" +
                "       type='" + type + "'\n" +
                "       status=" + status + "}";
    }

//--------------------------------------------------------------
// ENUMS
//--------------------------------------------------------------

    public enum Type {
        /**
         * unknown also stands for any type text that matches no other constant.
         */
        subscribe, unsubscribe, unknown
    }
}
