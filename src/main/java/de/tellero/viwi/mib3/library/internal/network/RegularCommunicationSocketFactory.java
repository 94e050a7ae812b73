/*
 * Plugs into the HTTP client as a ConnectionSocketFactory that produces RegularCommunicationSocket
 * instances for one MIB identifier. createSocket looks up credentials on every call. connectSocket
 * binds and connects the socket, and that connect also performs the TLS handshake.
 */
package de.tellero.viwi.mib3.library.internal.network;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RegularCommunicationSocketFactory implements ConnectionSocketFactory {

  private final MIBIdentifier mibIdentifier;

  public RegularCommunicationSocketFactory(final MIBIdentifier mibIdentifier) {
    this.mibIdentifier = mibIdentifier;
  }

  @Override
  public Socket createSocket(final HttpContext context) throws IOException {
    L.d("Create new socket for http context");
    // Credentials are looked up per socket, so later connections use whatever the provider holds
    // at that moment.
    final Credentials credentials = CredentialsProvider.getInstance().findCredentials(mibIdentifier);
    if (credentials == null) {
      throw new IOException("No credentials for MIB identifier '" + mibIdentifier.getId() + "'");
    }
    return new RegularCommunicationSocket(credentials);
  }

  @Override
  public Socket connectSocket(final int connectTimeout,
                              final Socket socket,
                              final HttpHost host,
                              final InetSocketAddress remoteAddress,
                              final InetSocketAddress localAddress,
                              final HttpContext context) throws IOException {
    Socket sock;
    // Reuses a socket handed in by the caller, otherwise creates one.
    if (socket != null) {
      sock = socket;
    } else {
      sock = createSocket(context);
    }
    if (localAddress != null) {
      sock.bind(localAddress);
    }
    try {
      // For a RegularCommunicationSocket, connectTimeout reaches only the TCP connect in
      // BaseSocket; the TLS handshake that follows inside connect is not bound by it.
      sock.connect(remoteAddress, connectTimeout);
    } catch (final IOException exception) {
      // Closes the socket before rethrowing, so a failed connect or handshake leaves no open
      // socket behind.
      sock.close();
      throw exception;
    }
    return sock;
  }

}
