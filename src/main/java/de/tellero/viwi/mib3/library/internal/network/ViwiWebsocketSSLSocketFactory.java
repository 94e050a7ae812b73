/*
 * Supplies TLS sockets to the websocket library for one head unit. Every creation path ends in
 * createSocket(), which looks up the stored credentials for mibIdentifier and returns an
 * unconnected RegularCommunicationSocket. The address overloads wrap their arguments in
 * InetSocketAddress and go through the private helper, which binds an optional local address and
 * then connects.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Websocket twin of {@link RegularCommunicationSocketFactory}: the websocket library creates an
 * unconnected socket and connects it itself, so the TLS handshake with the client credentials runs
 * inside {@link RegularCommunicationSocket#connect}.
 */
public class ViwiWebsocketSSLSocketFactory extends SSLSocketFactory {

  private final MIBIdentifier mibIdentifier;

  public ViwiWebsocketSSLSocketFactory(final MIBIdentifier mibIdentifier) {
    this.mibIdentifier = mibIdentifier;
  }

  @Override
  public Socket createSocket() throws IOException {
    L.d("Create new socket for websocket");
    // Credentials are looked up anew for every socket, so credentials stored after this factory
    // was made are used by the next connection.
    final Credentials credentials = CredentialsProvider.getInstance().findCredentials(mibIdentifier);
    if (credentials == null) {
      // Throwing an IOException here stops the connection before any network traffic.
      throw new IOException("No credentials for MIB identifier '" + mibIdentifier.getId() + "'");
    }
    return new RegularCommunicationSocket(credentials);
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException {
    // The host name is resolved when the InetSocketAddress is built.
    return createSocket(new InetSocketAddress(host, port), null);
  }

  @Override
  public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
    return createSocket(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException {
    return createSocket(new InetSocketAddress(host, port), null);
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
    return createSocket(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
  }

  /**
   * The TLS layer belongs to the socket itself, so it cannot be put on top of an existing one.
   */
  @Override
  public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
    throw new IOException("Layering over an existing socket is not supported");
  }

  /**
   * The cipher suite is chosen by the TLS client, not by this factory.
   */
  @Override
  public String[] getDefaultCipherSuites() {
    return new String[0];
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return new String[0];
  }

  private Socket createSocket(final InetSocketAddress remote, final InetSocketAddress local) throws IOException {
    final Socket socket = createSocket();
    if (local != null) {
      socket.bind(local);
    }
    // The socket's own connect runs the TLS handshake, so an IOException here can come from either
    // the network or the handshake.
    socket.connect(remote);
    return socket;
  }
}
