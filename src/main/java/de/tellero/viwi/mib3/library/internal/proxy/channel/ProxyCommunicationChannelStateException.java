/*
 * Thrown when a channel operation is not allowed in the current state, carrying that state for the
 * caller.
 */
package de.tellero.viwi.mib3.library.internal.proxy.channel;

public class ProxyCommunicationChannelStateException extends Exception {
    private final ProxyCommunicationChannel.State state;

    public ProxyCommunicationChannelStateException(final String errorMessage, final ProxyCommunicationChannel.State state) {
        super(errorMessage);
        this.state = state;
    }

    public ProxyCommunicationChannel.State getState() {
        return state;
    }
}
