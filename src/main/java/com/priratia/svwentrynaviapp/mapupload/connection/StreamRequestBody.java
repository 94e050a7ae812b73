/*
 * Streams an InputStream as an OkHttp request body with a content-type given as a string. The
 * length comes from available(), and writeTo copies the stream into the sink in chunks of at most
 * 2048 bytes, flushing after each, then closes the source.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class StreamRequestBody extends RequestBody {

    private final InputStream stream;
    private final String contentType;

    public StreamRequestBody(InputStream stream, String contentType) {
        this.stream = stream;
        this.contentType = contentType;
    }

    @Override
    public long contentLength() {
        // Any exception from available() leaves the length at 0.
        long length = 0;
        try {
            try {
                length = stream.available();
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        } finally {
        }
        return length;
    }

    @Override
    public MediaType contentType() {
        // OkHttp's parse returns null when the string is not a valid media type.
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        Source source = null;
        try {
            source = Okio.source(stream);

            // read gives the byte count or -1 at end of stream. Flushing each chunk sends data as
            // it is read instead of holding the whole stream in the buffer.
            while (source.read(sink.buffer(), 2048) != -1) {
                sink.flush();
            }
        } finally {
            // Closing the source also closes the wrapped stream, so the body can be written only
            // once.
            Util.closeQuietly(source);
        }
    }
}
