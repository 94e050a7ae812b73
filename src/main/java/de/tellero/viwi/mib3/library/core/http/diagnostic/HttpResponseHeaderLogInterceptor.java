/*
 * Logs each incoming response at debug level without changing it: a marker line, then the status
 * line, then every header as name and value, all prefixed with [in].
 */
package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class HttpResponseHeaderLogInterceptor implements HttpResponseInterceptor {

    public HttpResponseHeaderLogInterceptor() {
        super();
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        L.d("Receive HTTP response");
        L.d("[in] %s", response.getStatusLine());
        for (Header header : response.getAllHeaders()) {
            L.d("[in] %s: %s", header.getName(), header.getValue());
        }
    }

}
