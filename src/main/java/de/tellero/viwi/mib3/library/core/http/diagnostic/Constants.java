package de.tellero.viwi.mib3.library.core.http.diagnostic;

/**
 * Shared by both correlation interceptors, so the header name and the context attribute key always
 * match.
 */
interface Constants {
    /**
     * The request id header field.
     */
    String REQUEST_ID_HEADER = "X-Viwi-Request-Id";
}
