/*
 * Switches for proxy heartbeat sending, heartbeat verification and message dumping, plus
 * registration and removal of DiagnosticListener instances that receive LogMessage objects.
 */
package de.tellero.viwi.mib3.library.api.diagnostic;

public interface DiagnosticFacility {

    void setDisableProxyHeartbeatSending(boolean disableProxyHeartbeatSending);

    void setDisableProxyHeartbeatVerification(boolean disableProxyHeartbeatVerification);

    void setDumpProxyHeartbeatMessages(boolean dumpProxyHeartbeatMessages);

    void setDumpProxyMessages(boolean dumpProxyMessages);

    void addDiagnosticListener(DiagnosticListener listener);

    void removeDiagnosticListener(DiagnosticListener listener);
}
