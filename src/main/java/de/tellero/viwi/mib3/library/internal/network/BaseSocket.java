/*
 * Provides the plain TCP layer shared by the registration and regular communication sockets,
 * giving each instance a random id that is passed into every L call. connect either goes straight
 * to the requested endpoint or, when the client configuration enables Bluetooth, connects to a
 * fixed loopback endpoint and first writes a ProxyConnectHeader naming the real destination.
 * Subclasses call super.connect and only then start TLS over the superclass streams, so the header
 * always travels unencrypted ahead of any handshake bytes.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.proxy.ProxyConnectHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.UUID;

class BaseSocket extends Socket {

  /**
   * Random per-instance id, also handed to the stream wrappers, so every L call for one connection
   * carries the same id.
   */
  final String socketId = UUID.randomUUID().toString();

  BaseSocket() {
    L.d("[SOCKET %s] New socket created", socketId);
  }

  @Override
  public void connect(final SocketAddress remote, final int timeout) throws IOException {
    // The flag is read on every connect, so a configuration change affects only sockets connected
    // afterwards.
    if (connectUsingBluetooth()) {
      L.d("[SOCKET %s] Connect to local proxy server using timeout %d", socketId, timeout);
      final InetSocketAddress address = new InetSocketAddress("127.0.0.1", 8498);
      super.connect(address, timeout);
      // The cast requires an InetSocketAddress; the header must be written right after the
      // loopback connect and before anything else uses the stream.
      setupInternalProxyConnection((InetSocketAddress) remote);
    } else {
      L.d("[SOCKET %s] Directly connect to MIB server using timeout %d", socketId, timeout);
      super.connect(remote, timeout);
    }
  }

  @Override
  public void bind(final SocketAddress local) throws IOException {
    L.d("[SOCKET %s] Bind socket", socketId);
    super.bind(local);
  }

  private boolean connectUsingBluetooth() {
    return ClientLibrary.getInstance().getClientConfiguration().isUseBluetooth();
  }

  private void setupInternalProxyConnection(final InetSocketAddress remote) throws IOException {
    L.d("[SOCKET %s] Setup internal proxy connection", socketId);

    final ProxyConnectHeader proxyConnectHeader;

    final InetAddress remoteAddress = remote.getAddress();
    if (remoteAddress instanceof Inet4Address) {
      proxyConnectHeader = new ProxyConnectHeader((Inet4Address) remoteAddress, remote.getPort());
    } else if (remoteAddress instanceof Inet6Address) {
      proxyConnectHeader = new ProxyConnectHeader((Inet6Address) remoteAddress, remote.getPort());
    } else {
      throw new IOException(String.format("[SOCKET %s] Could not setup internal proxy connection. Unknown endpoint address"
          + " type: %s", socketId, remoteAddress.getClass()));
    }

    // super.getOutputStream is used because subclasses override getOutputStream to return their
    // TLS stream, which does not exist yet at this point.
    final OutputStream outputStream = super.getOutputStream();
    outputStream.write(proxyConnectHeader.asByteArray());
    outputStream.flush();

  }

  @Override
  public synchronized void setSoTimeout(final int timeout) throws SocketException {
    L.d("[SOCKET %s] Change socket timeout to %s", socketId, timeout);
    // This branch only reaches L.e; the call still goes on to Socket.setSoTimeout.
    if (isClosed()) {
      L.e("[SOCKET %s] Could not change socket timeout. Socket is already closed.", socketId);
    }

    super.setSoTimeout(timeout);
  }

}
