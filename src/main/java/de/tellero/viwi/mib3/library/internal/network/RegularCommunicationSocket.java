/*
 * Opens the socket for normal traffic. After the base connect it runs a TLS handshake through
 * CustomTlsClientProtocol with a RegularCommunicationTlsClient built from the stored credentials.
 * The resulting plaintext streams are wrapped with the socket id and returned by the stream
 * getters, which stay null until connect succeeds.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.security.SecureRandom;

import org.spongycastle.crypto.tls.TlsClientProtocol;

class RegularCommunicationSocket extends BaseSocket {

  private final Credentials credentials;
  private InputStream securedInputStream;
  private OutputStream securedOutputStream;

  RegularCommunicationSocket(final Credentials credentials) {
    super();
    this.credentials = credentials;
  }

  @Override
  public void connect(final SocketAddress remoteAddress, final int timeout) throws IOException {
    L.d("[SOCKET %s] Connect regular communication socket using timeout %s", socketId, timeout);
    super.connect(remoteAddress, timeout);
    // Uses the superclass streams, because this class's getters would return the still-null
    // secured streams.
    final TlsClientProtocol clientProtocol = new CustomTlsClientProtocol(super.getInputStream(),
        super.getOutputStream(), new SecureRandom());
    clientProtocol.connect(new RegularCommunicationTlsClient(credentials));

    securedInputStream = new InputStreamWrapper(clientProtocol.getInputStream(), socketId);
    securedOutputStream = new OutputStreamWrapper(clientProtocol.getOutputStream(), socketId);
  }

  @Override
  public InputStream getInputStream() {
    return securedInputStream;
  }

  @Override
  public OutputStream getOutputStream() {
    return securedOutputStream;
  }

  /**
   * Flushes pending output through the wrapper before the socket itself closes; this step is
   * skipped when connect never completed.
   */
  @Override
  public synchronized void close() throws IOException {
    L.d("[SOCKET %s] Close regular communication socket", socketId);
    final OutputStream outputStream = getOutputStream();
    if (outputStream != null) {
      outputStream.flush();
    }

    super.close();
  }

}
