/*
 * Callbacks a VexConnection uses to report connection, disconnection with a cause, and received
 * data.
 */
package de.tellero.viwi.mib3.library.internal.vex.channel;

public interface VexConnectionListener {

    void onVexConnected();

    void onVexDisconnected(Exception e);

    void onVexData(byte[] bytes);
}
