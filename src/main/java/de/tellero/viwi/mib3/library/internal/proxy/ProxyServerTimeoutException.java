package de.tellero.viwi.mib3.library.internal.proxy;

/**
 * Exception which is passed to {@link ProxyServerListener#onProxyServerError(String, Exception)} when no heartbeat message within a certain time frame was received.
 */
public class ProxyServerTimeoutException extends Exception {

    /**
     * detailMessage is the same text logged when verification times out.
     */
    public ProxyServerTimeoutException(String detailMessage) {
        super(detailMessage);
    }
}
