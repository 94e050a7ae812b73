package de.tellero.viwi.mib3.library.core.http.diagnostic;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

/**
 * Pairs a response with the id the request interceptor stored in the same context.
 */
public class HttpCorrelationResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // Uses the same key the request interceptor stores the id under; null when no id was
        // stored for this context.
        Object o = context.a(Constants.REQUEST_ID_HEADER);
        if (o != null) {
            response.a(Constants.REQUEST_ID_HEADER, o.toString());
            // Runs only after the id has been copied, so it is never lost before use.
            context.b(Constants.REQUEST_ID_HEADER);
        } else {
            L.w("Could not find request id in http context");
        }
    }
}
