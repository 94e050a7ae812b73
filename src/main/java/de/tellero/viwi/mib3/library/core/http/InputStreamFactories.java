/*
 * Supplies decoders for the gzip and deflate content encodings as shared, stateless factories that
 * each wrap a response body stream. The same two factories come in two shapes: a Registry that
 * HttpProcessorFactory uses for the unsecure path, and a plain map that SecuredHttpExecutor passes
 * to its HttpClientBuilder.
 */
package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.client.entity.InputStreamFactory;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class InputStreamFactories {

    private static final InputStreamFactory GZIP = new InputStreamFactory() {
        @Override
        public InputStream create(final InputStream instream) throws IOException {
            return new GZIPInputStream(instream);
        }
    };

    /**
     * Deflate bodies go through PatchedDeflateInputStream, which accepts both zlib-wrapped and raw
     * deflate data.
     */
    private static final InputStreamFactory DEFLATE = new InputStreamFactory() {
        @Override
        public InputStream create(final InputStream instream) throws IOException {
            return new PatchedDeflateInputStream(instream);
        }
    };

    public static Registry<InputStreamFactory> inputStreamFactoryRegistry() {
        return RegistryBuilder.<InputStreamFactory>create()
                .register("gzip", GZIP)
                .register("deflate", DEFLATE)
                .build();
    }

    /**
     * Each call builds a new mutable HashMap, so a caller changing it does not affect other
     * callers.
     */
    static Map<String, InputStreamFactory> inputStreamFactoriesAsMap() {
        Map<String, InputStreamFactory> inputStreamFactories = new HashMap<String, InputStreamFactory>();
        inputStreamFactories.put("gzip", GZIP);
        inputStreamFactories.put("deflate", DEFLATE);

        return inputStreamFactories;
    }
}
