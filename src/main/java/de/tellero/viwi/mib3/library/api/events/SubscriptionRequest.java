/*
 * JSON payload of a subscribe or unsubscribe message, built and serialized by Subscription.
 */
package de.tellero.viwi.mib3.library.api.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

class SubscriptionRequest {

    PayloadType type;
    String event;

    /**
     * Written under the JSON key updatelimit; this field and interval are tagged with the
     * Subscribe view.
     */
    @JsonProperty("updatelimit")
    @JsonView(Subscribe.class)
    Integer updateLimit;

    @JsonView(Subscribe.class)
    Integer interval;


    SubscriptionRequest(String event, PayloadType type) {
        this.event = event;
        this.type = type;
    }

    //--------------------------------------------------------------
    // VIEWS
    //--------------------------------------------------------------

    class Subscribe {
    }
}
