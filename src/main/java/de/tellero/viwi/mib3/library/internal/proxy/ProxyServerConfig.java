/*
 * Mutable heartbeat settings read by ProxyServer: whether heartbeats are sent and after how many
 * idle milliseconds, whether incoming ones are checked, how long each check period lasts, and how
 * many missed periods in a row stop the server.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

public class ProxyServerConfig {

    /**
     * Defaults in milliseconds: a heartbeat after 500 ms idle, a check every 700 ms, and a stop
     * after 8 missed checks, about 5600 ms of silence.
     */
    private static final long DEFAULT_HEARTBEAT_DELAY = 500L;
    private static final long DEFAULT_HEARTBEAT_TIMEOUT = 700L;
    private static final int DEFAULT_HEARTBEAT_MAX_TIMEOUT_COUNTER = 8;

    private boolean heartbeatVerificationEnabled = true;
    private boolean heartbeatSendingEnabled = true;
    private long heartbeatDelay = DEFAULT_HEARTBEAT_DELAY;
    private long heartbeatTimeout = DEFAULT_HEARTBEAT_TIMEOUT;
    private int heartbeatMaxTimeoutCounter = DEFAULT_HEARTBEAT_MAX_TIMEOUT_COUNTER;

    public boolean isHeartbeatSendingEnabled() {
        return heartbeatSendingEnabled;
    }

    public void setHeartbeatSendingEnabled(boolean keepAliveEnabled) {
        this.heartbeatSendingEnabled = keepAliveEnabled;
    }

    public boolean isHeartbeatVerificationEnabled() {
        return heartbeatVerificationEnabled;
    }

    public void setHeartbeatVerificationEnabled(boolean keepAliveVerificationEnabled) {
        this.heartbeatVerificationEnabled = keepAliveVerificationEnabled;
    }

    public long getHeartbeatDelay() {
        return heartbeatDelay;
    }

    public void setHeartbeatDelay(long heartbeatDelay) {
        this.heartbeatDelay = heartbeatDelay;
    }

    public long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(long heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public void setHeartbeatMaxTimeoutCounter(final int heartbeatMaxTimeoutCounter) {
        this.heartbeatMaxTimeoutCounter = heartbeatMaxTimeoutCounter;
    }

    public int getHeartbeatMaxTimeoutCounter() {
        return heartbeatMaxTimeoutCounter;
    }
}
