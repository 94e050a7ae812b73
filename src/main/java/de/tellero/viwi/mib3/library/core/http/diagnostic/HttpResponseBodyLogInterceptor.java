/*
 * Logs the incoming response body at debug level and puts a buffered copy of the entity back on
 * the response, so the content can still be read after logging has consumed it.
 */
package de.tellero.viwi.mib3.library.core.http.diagnostic;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class HttpResponseBodyLogInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        HttpEntity originalEntity = response.getEntity();
        if (originalEntity != null) {
            try {
                // Buffering reads a streamed entity fully into memory. If this or the string
                // conversion throws, the original entity stays on the response and only its
                // declared length is logged.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(originalEntity);
                L.d("[in] BODY (%s)\n%s", bufferedEntity.getContentLength(), EntityUtils.toString(bufferedEntity));
                response.setEntity(bufferedEntity);
            } catch (Exception ex) {
                L.d("[in] BODY (%s)\n%s", originalEntity.getContentLength(), "Content extraction not supported");
            }
        } else {
            L.d("[in] BODY (empty)");
        }
    }
}
