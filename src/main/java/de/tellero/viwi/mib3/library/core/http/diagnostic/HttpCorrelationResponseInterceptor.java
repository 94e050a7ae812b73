/*
 * Copies the request id left in the HTTP context by the correlation request interceptor onto the
 * response headers. It then removes the id, so the next exchange on the same context needs a new
 * one; a missing id only logs a warning.
 */
package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class HttpCorrelationResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        Object o = context.getAttribute(Constants.REQUEST_ID_HEADER);
        if (o != null) {
            response.addHeader(Constants.REQUEST_ID_HEADER, o.toString());
            context.removeAttribute(Constants.REQUEST_ID_HEADER);
        } else {
            L.w("Could not find request id in http context");
        }
    }
}
