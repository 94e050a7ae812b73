/*
 * Receiver of LogMessage entries, registered through DiagnosticFacility.addDiagnosticListener.
 */
package de.tellero.viwi.mib3.library.api.diagnostic;

public interface DiagnosticListener {

    void log(LogMessage message);
}
