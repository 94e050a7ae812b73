package de.tellero.viwi.mib3.library.internal.proxy;

/**
 * Listener used to notify about {@link ProxyServer} events.
 */
public interface ProxyServerListener {

    /**
     * Called when proxy server changes the internal state.
     * @param oldState state before change
     * @param newState state after change
     */
    void onProxyServerStateChanged(final ProxyServer.State oldState, final ProxyServer.State newState);

    /**
     * Called when the proxy sever detects an error (bluetooth problems, read/write problems ...).
     * @param errorMsg error message
     * @param e occurred exception
     */
    void onProxyServerError(final String errorMsg, final Exception e);

}
