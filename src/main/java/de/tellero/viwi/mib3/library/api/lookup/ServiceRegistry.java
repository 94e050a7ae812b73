package de.tellero.viwi.mib3.library.api.lookup;

import a.a.a.a.b.c.f;
import a.a.a.a.b.c.i;
import a.a.a.a.p.g;
import a.a.a.a.s;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.core.ResponseObject;
import de.tellero.viwi.mib3.library.core.connection.Connection;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Blocking lookups over the connection's secured executor. Any failure except an invalid argument
 * comes back as an error result, not an exception.
 */
public class ServiceRegistry {

    private Connection connection;

    public ServiceRegistry(Connection connection) {
        this.connection = connection;
    }

    /**
     * Reads a list of services which are available on the MIB
     * FYI: This is a blocking method which should only be executed in a worker thread.
     */
    @WorkerThread
    public ServiceLookupResult<ServiceInfo[]> lookupServices() {
        f request = new f("/");
        try {
            ResponseObject response = executeRequest(request, ResponseObject.class);
            // An error body from the MIB still yields ok with an empty array, because
            // fromResponseObject does not throw on it.
            final ServiceInfo[] serviceInfos = ServiceInfo.fromResponseObject(response);
            return ServiceLookupResult.ok(serviceInfos);
        } catch (Exception e) {
            L.e(e, "Error loading root services");
            return ServiceLookupResult.error();
        }
    }

    @WorkerThread
    public ServiceLookupResult<ServiceInfo> lookupServiceInfo(String serviceName) {
        if (serviceName == null) {
            throw new IllegalArgumentException("Service name must not be null");
        }
        // The leading slash is added below, so "abc" is requested as "/abc".
        if (serviceName.startsWith("/")) {
            throw new IllegalArgumentException("Service name must not start with a slash");
        }
        f request = new f("/" + serviceName);
        try {
            // ServiceResponseObject also reads the 'service' object next to the resource data.
            ServiceResponseObject response = executeRequest(request, ServiceResponseObject.class);
            if (response.isSuccessful()) {
                ServiceInfo serviceInfo = response.getServiceInfo();
                final ServiceResource[] resources = ServiceResource.fromResponseObject(response);
                serviceInfo.setResources(resources);
                return ServiceLookupResult.ok(serviceInfo);
            } else {
                L.e("Response from MIB contains error: %s", response.getErrorCode());
            }
        } catch (Exception e) {
            L.e(e, "Error loading service info");
            return ServiceLookupResult.error();
        }
        // Reached when the MIB answers with status 200 but an unsuccessful body.
        return ServiceLookupResult.error();
    }

    // -----------------------------------------------------------------------
    // INTERNALS
    // -----------------------------------------------------------------------

    private <T extends ResponseObject> T executeRequest(i request, Class<T> responseType) throws IOException, URISyntaxException {
        L.d("Execute service lookup: %s", request.g());
        s httpResponse = connection.getSecuredHttpExecutor().executeRequestInternal(request);
        // Any status other than 200 becomes an IOException, which the public lookups turn into an
        // error result.
        if (200 != httpResponse.a().getStatusCode()) {
            L.e("Received error response during service lookup. Response status '%s'", httpResponse.a());
            throw new IOException("Received error response from MIB. Response status '" + httpResponse.a() + "'");
        }
        final String response = g.c(httpResponse.b());
        // The body is mapped onto the requested ResponseObject subtype.
        return JsonUtils.objectMapper().readValue(response, responseType);
    }
}
