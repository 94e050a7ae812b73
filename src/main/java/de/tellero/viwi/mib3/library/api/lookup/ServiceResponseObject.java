/*
 * ResponseObject variant for a single-service lookup that also binds the JSON "service" member to
 * a ServiceInfo.
 */
package de.tellero.viwi.mib3.library.api.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.tellero.viwi.mib3.library.core.ResponseObject;

class ServiceResponseObject extends ResponseObject {

    @JsonProperty("service")
    private ServiceInfo serviceInfo;

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }
}
