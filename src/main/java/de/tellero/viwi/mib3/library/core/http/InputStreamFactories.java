package de.tellero.viwi.mib3.library.core.http;

import a.a.a.a.b.b.c;
import a.a.a.a.d.d;
import a.a.a.a.d.e;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Maps content-encoding names to stream wrappers. Both accessors offer the same two lower-case
 * keys, "gzip" and "deflate".
 */
public class InputStreamFactories {

    private static final c GZIP = new c() {
        @Override
        public InputStream create(final InputStream instream) throws IOException {
            return new GZIPInputStream(instream);
        }
    };

    private static final c DEFLATE = new c() {
        @Override
        public InputStream create(final InputStream instream) throws IOException {
            // Deflate bodies go through PatchedDeflateInputStream, which accepts both zlib-wrapped
            // and raw deflate data.
            return new PatchedDeflateInputStream(instream);
        }
    };

    public static d<c> inputStreamFactoryRegistry() {
        return e.<c>a()
                .a("gzip", GZIP)
                .a("deflate", DEFLATE)
                .b();
    }

    /**
     * Builds a new mutable map on every call, so callers may change it without affecting others.
     */
    static Map<String, c> inputStreamFactoriesAsMap() {
        Map<String, c> inputStreamFactories = new HashMap<String, c>();
        inputStreamFactories.put("gzip", GZIP);
        inputStreamFactories.put("deflate", DEFLATE);

        return inputStreamFactories;
    }
}
