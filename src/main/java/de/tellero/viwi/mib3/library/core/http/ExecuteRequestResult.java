/*
 * Holds the outcome of one HTTP execution: either the response of a call that went through, or an
 * error code with its cause from one that threw. Instances exist only through the two static
 * factories. SecuredHttpExecutor.executeRequest builds one per request, and getResponse is null on
 * a failed result, so isSuccessful is the check to make before reading it.
 */
package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;

import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

public class ExecuteRequestResult {

    private final CloseableHttpResponse response;
    private final RequestExecutionCallback.ErrorCode errorCode;
    private final Throwable cause;

    public static ExecuteRequestResult successfulExecution(CloseableHttpResponse response) {
        return new ExecuteRequestResult(response, null, null);
    }

    public static ExecuteRequestResult failedExecution(RequestExecutionCallback.ErrorCode errorCode, Throwable cause) {
        return new ExecuteRequestResult(null, errorCode, cause);
    }

    private ExecuteRequestResult(CloseableHttpResponse response, RequestExecutionCallback.ErrorCode errorCode, Throwable cause) {
        this.response = response;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public boolean isSuccessful() {
        // Both conditions must hold, so a result built by successfulExecution(null) still reports
        // failure.
        return errorCode == null && response != null;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public RequestExecutionCallback.ErrorCode getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Releases the held response through CommonUtils.closeSilently; a failed result holds no
     * response.
     */
    public void cleanup() {
        CommonUtils.closeSilently(response);
    }
}
