package de.tellero.viwi.mib3.library.core.http.diagnostic;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

/**
 * Outputs the request line and every header before sending.
 */
public class HttpRequestHeaderLogInterceptor implements HttpRequestInterceptor {

    public HttpRequestHeaderLogInterceptor() {
        super();
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        L.d("Perform HTTP request");
        L.d("[out] %s", request.g());
        // One line per header, in order; a repeated header name gives several lines.
        for (Header header : request.d()) {
            L.d("[out] %s: %s", header.getName(), header.getValue());
        }
    }
}
