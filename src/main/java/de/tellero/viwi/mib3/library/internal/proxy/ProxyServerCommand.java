/*
 * Immutable message handed from channel callbacks and the heartbeat timer to the server main loop,
 * built only through the three factory methods.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

public class ProxyServerCommand {

    private final CommandType commandType;
    private final int clientSocketPort;
    private final byte[] data;

    /**
     * The data array is kept as given and later wrapped without copying, so callers must not
     * change it afterwards.
     */
    private ProxyServerCommand(CommandType commandType, int clientSocketPort, byte[] data) {
        this.commandType = commandType;
        this.clientSocketPort = clientSocketPort;
        this.data = data;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public int getClientSocketPort() {
        return clientSocketPort;
    }

    public byte[] getData() {
        return data;
    }

    public static ProxyServerCommand closeConnectionCommand(final int clientSocketPort) {
        return new ProxyServerCommand(CommandType.CLOSE_CONNECTION, clientSocketPort, null);
    }

    public static ProxyServerCommand writeDataCommand(final int clientSocketPort, final byte[] data) {
        return new ProxyServerCommand(CommandType.FORWARD_DATA, clientSocketPort, data);
    }

    public static ProxyServerCommand sendHeartbeatCommand() {
        // Heartbeats target no client, so the port is -1 and the data null.
        return new ProxyServerCommand(CommandType.SEND_HEARTBEAT, -1, null);
    }

    /**
     * SPP proxy server main loop command types.
     */
    static enum CommandType {
        FORWARD_DATA, CLOSE_CONNECTION, SEND_HEARTBEAT
    }
}
