package de.tellero.viwi.mib3.library.core.websocket;

/**
 * Identifies a websocket service by its IP and port.
 */
public class WebSocketIdentifier {
    private final String ip;
    private final int port;

    /**
     * Creates a new WebSocketIdentifier instance.
     * @param ip The IP of the websocket service
     * @param port The port of the websocket service
     */
    public WebSocketIdentifier(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * Retrieves the IP attached to this Identifier
     * @return IP of the service
     */
    public String getIp() {
        return ip;
    }

    /**
     * Retrieves the port attached to this identifier
     * @return Port of the service
     */
    public int getPort() {
        return port;
    }

    /**
     * Equality uses both ip and port, so instances can serve as map keys. A null ip equals only
     * another null ip.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebSocketIdentifier that = (WebSocketIdentifier) o;

        if (port != that.port) return false;
        return ip != null ? ip.equals(that.ip) : that.ip == null;
    }

    @Override
    public int hashCode() {
        // A null ip hashes as 0. For example, ip null with port 8080 gives 31 * 0 + 8080 = 8080.
        int result = ip != null ? ip.hashCode() : 0;
        result = 31 * result + port;
        return result;
    }
}
