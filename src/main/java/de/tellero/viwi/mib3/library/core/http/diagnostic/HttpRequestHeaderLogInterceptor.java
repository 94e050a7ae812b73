/*
 * Logs each outgoing request at debug level without changing it: a marker line, then the request
 * line, then every header as name and value, all prefixed with [out].
 */
package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class HttpRequestHeaderLogInterceptor implements HttpRequestInterceptor {

    public HttpRequestHeaderLogInterceptor() {
        super();
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        L.d("Perform HTTP request");
        L.d("[out] %s", request.getRequestLine());
        for (Header header : request.getAllHeaders()) {
            L.d("[out] %s: %s", header.getName(), header.getValue());
        }
    }
}
