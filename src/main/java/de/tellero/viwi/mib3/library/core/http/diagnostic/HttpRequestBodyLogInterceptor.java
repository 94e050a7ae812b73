package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.ContentTooLongException;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;

/**
 * Buffers a request body so it can be output and still be sent afterwards.
 */
public class HttpRequestBodyLogInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws IOException {
        // Only entity-enclosing requests with an entity carry a body; all others take the empty
        // branch.
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            HttpEntity originalEntity = ((HttpEntityEnclosingRequest) request).getEntity();
            // Buffering lets a one-shot stream be read here without leaving nothing to send.
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(originalEntity);
            try {
                // httpmime 4.5 reads a small multipart body by writing it out, which would use up
                // a one-shot file stream before it is sent; it is left unread, as large ones are.
                if (originalEntity.getContentType() != null && originalEntity.getContentType().getValue().startsWith("multipart/")) {
                    throw new UnsupportedOperationException();
                }
                L.d("[out] BODY (%s)\n%s", bufferedEntity.getContentLength(), EntityUtils.toString(bufferedEntity));
            } catch (UnsupportedOperationException | ContentTooLongException ex) {
                L.d("[out] BODY (%s)\n%s", bufferedEntity.getContentLength(), "Content extraction not supported");
            }
            ((HttpEntityEnclosingRequest) request).setEntity(bufferedEntity);
        } else {
            L.d("[out] BODY (empty)");
        }
    }


}
