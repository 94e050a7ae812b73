package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.client.protocol.RequestAcceptEncoding;
import cz.msebera.android.httpclient.client.protocol.ResponseContentEncoding;
import cz.msebera.android.httpclient.protocol.HttpProcessor;
import cz.msebera.android.httpclient.protocol.HttpProcessorBuilder;
import cz.msebera.android.httpclient.protocol.RequestConnControl;
import cz.msebera.android.httpclient.protocol.RequestContent;
import cz.msebera.android.httpclient.protocol.RequestTargetHost;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpRequestBodyLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpRequestHeaderLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpResponseBodyLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpResponseHeaderLogInterceptor;

public class HttpProcessorFactory {

    /**
     * Creates a http processor with following behaviour:
     *
     * <h2>Request</h2>
     * <ul>
     * <li>Log request headers</li>
     * <li>Log request body</li>
     * </ul>
     *
     * <h2>Response</h2>
     * <ul>
     * <li>Log response body</li>
     * <li>Decode compressed content, if content compression is enabled</li>
     * <li>Log message headers for response</li>
     * </ul>
     *
     * @return the {@link HttpProcessor}
     */
    public static HttpProcessor createHttpProcessor() {
        // Entries are registered in this order, with the log interceptors after the three protocol ones.
        HttpProcessorBuilder builder = HttpProcessorBuilder.create()
                .add(new RequestContent())
                .add(new RequestTargetHost())
                .add(new RequestConnControl())
                .add(new HttpRequestHeaderLogInterceptor())
                .add(new HttpRequestBodyLogInterceptor())
                .add(new HttpResponseBodyLogInterceptor());

        // Decoding is registered only when content compression is enabled. The setting is read
        // when the processor is created, so a processor built earlier keeps its behaviour if the
        // setting changes later.
        if (ClientLibrary.getInstance().getClientConfiguration().isContentCompressionEnabled()) {
            builder.addFirst(new RequestAcceptEncoding())
                    .addFirst(new ResponseContentEncoding(InputStreamFactories.inputStreamFactoryRegistry()));
        }

        // Registered last but put at the front, so response headers are logged before decoding and
        // the body log.
        builder.addFirst(new HttpResponseHeaderLogInterceptor());

        return builder.build();
    }
}
