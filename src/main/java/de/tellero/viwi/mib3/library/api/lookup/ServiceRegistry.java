/*
 * Queries a connection over HTTP GET, either for the service listing at "/" or for the details of
 * one service at "/name". Both lookups go through executeRequest, which accepts only status 200
 * and binds the body to a ResponseObject subtype. Each lookup wraps its outcome in a
 * ServiceLookupResult instead of throwing, and each call blocks on network I/O.
 */
package de.tellero.viwi.mib3.library.api.lookup;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.core.ResponseObject;
import de.tellero.viwi.mib3.library.core.connection.Connection;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.net.URISyntaxException;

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
        // A response marked unsuccessful still ends in ok with an empty array, because
        // fromResponseObject then returns no entries.
        HttpGet request = new HttpGet("/");
        try {
            ResponseObject response = executeRequest(request, ResponseObject.class);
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
        // The path is built as "/" + serviceName, so "media" requests "/media", and a leading
        // slash would yield "//media".
        if (serviceName.startsWith("/")) {
            throw new IllegalArgumentException("Service name must not start with a slash");
        }
        HttpGet request = new HttpGet("/" + serviceName);
        try {
            ServiceResponseObject response = executeRequest(request, ServiceResponseObject.class);
            if (response.isSuccessful()) {
                ServiceInfo serviceInfo = response.getServiceInfo();
                final ServiceResource[] resources = ServiceResource.fromResponseObject(response);
                // Resources parsed from this response's data are attached to the ServiceInfo taken
                // from its service member. If the service member is missing, this line throws
                // NullPointerException, and the catch below turns that into an error result.
                serviceInfo.setResources(resources);
                return ServiceLookupResult.ok(serviceInfo);
            } else {
                L.e("Response from MIB contains error: %s", response.getErrorCode());
            }
        } catch (Exception e) {
            L.e(e, "Error loading service info");
            return ServiceLookupResult.error();
        }
        return ServiceLookupResult.error();
    }

    // -----------------------------------------------------------------------
    // INTERNALS
    // -----------------------------------------------------------------------

    private <T extends ResponseObject> T executeRequest(HttpRequestBase request, Class<T> responseType) throws IOException, URISyntaxException {
        L.d("Execute service lookup: %s", request.getRequestLine());
        HttpResponse httpResponse = connection.getSecuredHttpExecutor().executeRequestInternal(request);
        if (200 != httpResponse.getStatusLine().getStatusCode()) {
            L.e("Received error response during service lookup. Response status '%s'", httpResponse.getStatusLine());
            // The body is drained before throwing so the underlying HTTP connection can be
            // released; a 404, for example, ends here as an IOException.
            EntityUtils.consume(httpResponse.getEntity());
            throw new IOException("Received error response from MIB. Response status '" + httpResponse.getStatusLine() + "'");
        }
        // The whole body is read into a string before Jackson maps it to responseType.
        final String response = EntityUtils.toString(httpResponse.getEntity());
        return JsonUtils.objectMapper().readValue(response, responseType);
    }
}
