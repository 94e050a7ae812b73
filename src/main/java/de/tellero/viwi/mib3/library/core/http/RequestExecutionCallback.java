/*
 * Receives the outcome of a request execution: a response on success, or an error code with its
 * cause on failure.
 */
package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.HttpResponse;

public interface RequestExecutionCallback {

    public static enum ErrorCode {
        NOT_CONNECTED,
        INVALID_URI,
        GENERAL
    }

    void onResponse(HttpResponse response);

    void onError(final RequestExecutionCallback.ErrorCode errorCode, final Throwable cause);
}
