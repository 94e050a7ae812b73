/*
 * Tags each outgoing request with a fresh random UUID in the request id header. It also stores the
 * same value in the HTTP context, where the correlation response interceptor reads it back after
 * the exchange.
 */
package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.util.UUID;

public class HttpCorrelationRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        String requestId = UUID.randomUUID().toString();

        // add to request
        request.addHeader(Constants.REQUEST_ID_HEADER, requestId);

        // add in context for later use on response interceptor
        context.setAttribute(Constants.REQUEST_ID_HEADER, requestId);
    }
}
