package de.tellero.viwi.mib3.library.core.http.diagnostic;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;

/**
 * Buffers a request body so it can be output and still be sent afterwards.
 */
public class HttpRequestBodyLogInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws IOException {
        // Only entity-enclosing requests carry a body; all others take the empty branch.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity originalEntity = ((HttpEntityEnclosingRequest) request).b();
            // Buffering lets a one-shot stream be read here without leaving nothing to send.
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(originalEntity);
            try {
                L.d("[out] BODY (%s)\n%s", bufferedEntity.c(), EntityUtils.c(bufferedEntity));
            } catch (UnsupportedOperationException ex) {
                L.d("[out] BODY (%s)\n%s", bufferedEntity.c(), "Content extraction not supported");
            }
            ((HttpEntityEnclosingRequest) request).setEntity(bufferedEntity);
        } else {
            L.d("[out] BODY (empty)");
        }
    }


}
