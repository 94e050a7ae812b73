/*
 * Mutable, builder-style description of a websocket connection failure: create() returns an empty
 * instance and each setter returns this so calls can be chained.
 */
package de.tellero.viwi.mib3.library.api.events;

public class WebsocketConnectionError {

    private Exception cause;
    private ErrorCode errorCode;

    /**
     * Both fields stay null until setCause or setErrorCode is called.
     */
    public static WebsocketConnectionError create() {
        return new WebsocketConnectionError();
    }

    public WebsocketConnectionError setCause(Exception cause) {
        this.cause = cause;
        return this;
    }

    public WebsocketConnectionError setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Exception getCause() {
        return cause;
    }

    //--------------------------------------------------------------
    // ENUMS
    //--------------------------------------------------------------

    public enum ErrorCode {
        /**
         * CONNECTION_ERROR is the only code defined.
         */
        CONNECTION_ERROR
    }
}
