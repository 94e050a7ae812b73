/*
 * Parses a raw HTTP response held in a byte array and extracts its body text. Apache HttpCore 5's
 * blocking client connection is bound to a StreamSocket that wraps in-memory streams. The header
 * and entity are therefore read from the array instead of from a network socket. The connection is
 * closed in every case, and errors are printed instead of thrown.
 */
package com.priratia.usbaccessarylibrary.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hc.core5.http.impl.io.DefaultBHttpClientConnection;
import org.apache.hc.core5.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.hc.core5.http.impl.io.DefaultHttpResponseParserFactory;

public class HttpResponseUtil {


    /**
     * Returns the entity text only when getCode() is 200; otherwise, or after an IOException or
     * HttpException, returns null.
     */
    public static String parseResponse(byte[] response) {
        String data=null;
            // Logs the whole response as text decoded with the platform default charset.
            Log.d("viwi","HttpResponseUtil = "+new String(response));
            InputStream in = new ByteArrayInputStream(response);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Copies the response into the output buffer handed to the socket; a failure here
                // is only printed.
                out.write(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Buffer sizes and message constraints are fixed. The default strategies and factories
            // handle content length and response parsing.
            DefaultBHttpClientConnection conn = new DefaultBHttpClientConnection(65533, 1024, null, null, org.apache.hc.core5.http.config.MessageConstraints.DEFAULT, org.apache.hc.core5.http.impl.DefaultContentLengthStrategy.INSTANCE,
                org.apache.hc.core5.http.impl.DefaultContentLengthStrategy.INSTANCE, DefaultHttpRequestWriterFactory.INSTANCE, DefaultHttpResponseParserFactory.INSTANCE);
            try {
                org.apache.hc.core5.http.HttpResponse request = null;
                conn.bind(new StreamSocket(in, out));
                // The header must be received first; receiveResponseEntity then attaches the body,
                // so getEntity below has content to read.
                request = conn.receiveResponseHeader();
                conn.receiveResponseEntity(request);
                if (request.getCode() == 200) {
                    data = org.apache.hc.core5.http.entity.EntityUtils.toString(request.getEntity());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (org.apache.hc.core5.http.HttpException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // Runs in finally, so the connection is closed whether parsing succeeded or
                    // threw.
                    conn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return data;

    }


}
