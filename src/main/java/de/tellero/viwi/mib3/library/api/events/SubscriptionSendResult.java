/*
 * Outcome of sending a subscription message. A success carries neither a code nor a cause, while a
 * failure carries an ErrorCode and optionally the Throwable behind it. Instances come only from
 * the static factories because the constructor is private.
 */
package de.tellero.viwi.mib3.library.api.events;

public class SubscriptionSendResult {

    private ErrorCode errorCode;
    private Throwable cause;

    private SubscriptionSendResult(ErrorCode errorCode, Throwable cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public static SubscriptionSendResult success() {
        // success() stores null in both fields, so getErrorCode() and getCause() both return null.
        return new SubscriptionSendResult(null, null);
    }

    public static SubscriptionSendResult error(ErrorCode errorCode) {
        return new SubscriptionSendResult(errorCode, null);
    }

    public static SubscriptionSendResult error(ErrorCode errorCode, Throwable cause) {
        return new SubscriptionSendResult(errorCode, cause);
    }

    public boolean isSuccess() {
        // Success is decided by errorCode alone; cause is not consulted.
        return errorCode == null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "SubscriptionResult{" +
                "cause=" + cause +
                ", errorCode=" + errorCode +
                '}';
    }

    //--------------------------------------------------------------
    // ENUMS
    //--------------------------------------------------------------

    public enum ErrorCode {
        VIWI_CLIENT_NOT_CONNECTED,
        WEBSOCKET_NOT_OPEN,
        SUBSCRIPTION_INVALID
    }
}
