/*
 * One resource offered by a service, parsed from the data strings of a successful
 * ServiceResponseObject; each instance is linked back to the ServiceInfo of that response.
 */
package de.tellero.viwi.mib3.library.api.lookup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.tellero.viwi.mib3.library.core.XObject;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ServiceResource extends XObject {

    private String description;

    // mapped manually, not via object mapper
    @JsonIgnore
    private ServiceInfo serviceInfo;

    static ServiceResource[] fromResponseObject(ServiceResponseObject responseObject) {
        final List<ServiceResource> resourcesList = new ArrayList<>();
        if (responseObject.isSuccessful()) {
            // A failed entry is skipped after L.e is called, so the array may be shorter than the
            // data list. An unsuccessful response gives an empty array.
            for (String singleResponse : responseObject.getData()) {
                try {
                    ServiceResource resource = JsonUtils.objectMapper().readValue(singleResponse, ServiceResource.class);
                    // Every resource shares the same ServiceInfo instance, and ServiceRegistry
                    // later hands this resource array to that instance, linking the two both ways.
                    resource.serviceInfo = responseObject.getServiceInfo();
                    resourcesList.add(resource);
                } catch (IOException e) {
                    L.e(e, "Could not extract service resource from backend response.");
                }
            }
        } else {
            L.e("Received error response with code '%s'. Details: %s", responseObject.getErrorCode(), responseObject.getErrorMessage());
        }
        return resourcesList.toArray(new ServiceResource[resourcesList.size()]);
    }

    public String getDescription() {
        return description;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }
}
