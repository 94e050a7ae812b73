package de.tellero.viwi.mib3.library.core.http.diagnostic;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

/**
 * Buffers a response body so it can be output and still be read by the caller.
 */
public class HttpResponseBodyLogInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        HttpEntity originalEntity = response.b();
        // A null entity, as with bodiless responses, is reported as empty.
        if (originalEntity != null) {
            try {
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(originalEntity);
                L.d("[in] BODY (%s)\n%s", bufferedEntity.c(), EntityUtils.c(bufferedEntity));
                // Replaced only after the buffered copy is read; on failure the original entity
                // stays on the response.
                response.setEntity(bufferedEntity);
            } catch (Exception ex) {
                L.d("[in] BODY (%s)\n%s", originalEntity.c(), "Content extraction not supported");
            }
        } else {
            L.d("[in] BODY (empty)");
        }
    }
}
