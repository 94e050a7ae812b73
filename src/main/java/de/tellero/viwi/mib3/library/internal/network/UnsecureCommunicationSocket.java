/*
 * Subclass of BaseSocket that adds no members and inherits everything.
 */
package de.tellero.viwi.mib3.library.internal.network;

public class UnsecureCommunicationSocket extends BaseSocket {

}
