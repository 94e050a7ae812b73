/*
 * Describes one event subscription for a ServiceResource and turns it into the JSON text of a
 * subscribe or unsubscribe request. The constructor copies the resource's ServiceInfo and URI, and
 * setters can then adjust the event, interval and update limit. Each JSON method builds a fresh
 * SubscriptionRequest, so setter calls affect only requests built afterwards.
 */
package de.tellero.viwi.mib3.library.api.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.tellero.viwi.mib3.library.api.lookup.ServiceInfo;
import de.tellero.viwi.mib3.library.api.lookup.ServiceResource;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

@SuppressWarnings("WeakerAccess")
public class Subscription {

    private ServiceInfo serviceInfo;
    private String event;
    private Integer interval;
    private Integer updateLimit;

    public Subscription(ServiceResource resource) {
        this.serviceInfo = resource.getServiceInfo();
        this.event = resource.getUri();

        // defaults
        this.interval = 1000;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setUpdateLimit(Integer updateLimit) {
        this.updateLimit = updateLimit;
    }

// ------------------------------------------------------------------------
// METHODS
// ------------------------------------------------------------------------

    public boolean isValid() {
        // Checks only that both are present, so a resource with a null URI or ServiceInfo yields
        // an invalid subscription.
        return serviceInfo != null && event != null;
    }

    public String asJsonSubscribeRequest() throws JsonProcessingException {
        // The Subscribe view admits interval and updatelimit, which carry
        // @JsonView(Subscribe.class) in SubscriptionRequest.
        ObjectWriter writer = JsonUtils.objectMapper().writerWithView(SubscriptionRequest.Subscribe.class);
        SubscriptionRequest request = new SubscriptionRequest(event, PayloadType.subscribe);
        request.interval = interval;
        request.updateLimit = updateLimit;
        return writer.writeValueAsString(request);
    }

    public String asJsonUnsubscribeRequest() throws JsonProcessingException {
        // Only type and event are set here, so interval and updateLimit stay null.
        SubscriptionRequest request = new SubscriptionRequest(event, PayloadType.unsubscribe);
        return JsonUtils.objectMapper().writeValueAsString(request);
    }
}
