package de.tellero.viwi.mib3.library.core.http;

import a.a.a.a.b.e.b_2;
import a.a.a.a.b.e.h;
import a.a.a.a.n.f;
import a.a.a.a.n.g;
import a.a.a.a.n.j;
import a.a.a.a.n.k;
import a.a.a.a.n.l;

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
     * @return the {@link f}
     */
    public static f createHttpProcessor() {
        // Entries are registered in this order, with the log interceptors after k, l and j.
        g builder = g.a()
                .c(new k())
                .c(new l())
                .c(new j())
                .c(new HttpRequestHeaderLogInterceptor())
                .c(new HttpRequestBodyLogInterceptor())
                .c(new HttpResponseBodyLogInterceptor());

        // Decoding is registered only when content compression is enabled. The setting is read
        // when the processor is created, so a processor built earlier keeps its behaviour if the
        // setting changes later.
        if (ClientLibrary.getInstance().getClientConfiguration().isContentCompressionEnabled()) {
            builder.a(new b_2())
                    .a(new h(InputStreamFactories.inputStreamFactoryRegistry()));
        }

        // Registered last, after the optional decoding entries, matching the order listed above.
        builder.a(new HttpResponseHeaderLogInterceptor());

        return builder.b();
    }
}
