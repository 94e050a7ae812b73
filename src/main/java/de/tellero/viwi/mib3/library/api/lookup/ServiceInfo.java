/*
 * Metadata of one service, read from JSON both for the service root listing and for a
 * single-service lookup. fromResponseObject turns each data string of a successful ResponseObject
 * into an instance. Resources are not bound from JSON; ServiceRegistry.lookupServiceInfo attaches
 * them afterwards through the package-private setResources, using the resources parsed from the
 * same response.
 */
package de.tellero.viwi.mib3.library.api.lookup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.tellero.viwi.mib3.library.core.ResponseObject;
import de.tellero.viwi.mib3.library.core.XObject;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class ServiceInfo extends XObject {

    private String description;
    private int port;
    private String[] serviceCategories;
    private String[] privileges;
    private String[] versions;

    // mapped manually, not via object mapper
    @JsonIgnore
    private ServiceResource[] resources;

    static ServiceInfo[] fromResponseObject(ResponseObject responseObject) {
        final List<ServiceInfo> serviceInfos = new ArrayList<>();
        if (responseObject.isSuccessful()) {
            // Each entry is parsed on its own, and one that fails is skipped after L.e is called.
            // For example, three entries with one malformed give a two-element array.
            for (String singleResponse : responseObject.getData()) {
                try {
                    ServiceInfo info = JsonUtils.objectMapper().readValue(singleResponse, ServiceInfo.class);
                    serviceInfos.add(info);
                } catch (IOException e) {
                    L.e(e, "Could not extract service info from backend response.");
                }
            }
        } else {
            // An unsuccessful response produces an empty array, not null.
            L.e("Received error response with code '%s'. Details: %s", responseObject.getErrorCode(), responseObject.getErrorMessage());
        }
        return serviceInfos.toArray(new ServiceInfo[serviceInfos.size()]);
    }

    public String getDescription() {
        return description;
    }

    public int getPort() {
        return port;
    }

    public String[] getPrivileges() {
        return privileges;
    }

    public String[] getServiceCategories() {
        return serviceCategories;
    }

    public String[] getVersions() {
        return versions;
    }

    public ServiceResource[] getResources() {
        // Returns an empty array when resources were never attached, so callers need no null
        // check.
        return resources != null ? resources : new ServiceResource[0];
    }

    void setResources(ServiceResource[] resources) {
        this.resources = resources;
    }

    // --------------------------------------------------------------
    // Object METHODS
    // --------------------------------------------------------------

    @Override
    public String toString() {
        // Arrays.toString prints "null" for array fields that are absent.
        return "ServiceInfo{" +
                "description='" + description + '\'' +
                ", port=" + port +
                ", serviceCategories=" + Arrays.toString(serviceCategories) +
                ", privileges=" + Arrays.toString(privileges) +
                ", versions=" + Arrays.toString(versions) +
                ", resources=" + Arrays.toString(resources) +
                '}';
    }
}
