package de.tellero.viwi.mib3.library.internal.proxy;

/**
 * Exception which gets thrown when a method gets called which is only allowed for proxy server states
 * that does not match to the current {@link ProxyServer} state.
 */
public class ProxyServerStateException extends Exception {

    /**
     * No message is passed to the superclass, so getMessage() returns null; the states carry the
     * details.
     */
    private final ProxyServer.State currentState;
    private final ProxyServer.State expectedState;

    /**
     * Constructor
     * @param currentState  current proxy server state
     * @param expectedState expected proxy server state
     */
    public ProxyServerStateException(final ProxyServer.State currentState, final ProxyServer.State expectedState) {
        // In this package only startServer throws it, with expected state STOPPED.
        this.currentState = currentState;
        this.expectedState = expectedState;
    }

    /**
     * @return current state of {@link ProxyServer}
     */
    public ProxyServer.State getCurrentState() {
        return currentState;
    }

    /**
     * @return expected state of {@link ProxyServer}
     */
    public ProxyServer.State getExpectedState() {
        return expectedState;
    }
}
