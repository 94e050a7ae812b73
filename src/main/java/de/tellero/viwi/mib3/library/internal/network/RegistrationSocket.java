/*
 * Opens the socket used for registration. After the base connect it runs a TLS handshake through
 * RegistrationTlsClientProtocol and RegistrationTlsClient with the given client certificate and
 * key, then exposes only the protocol's secured streams. The VIN, the non-Vkms flag and the
 * pairing number all come from the finished handshake, so those getters work only once connect has
 * returned.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.security.PrivateKey;
import java.security.SecureRandom;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.crypto.tls.RegistrationTlsClientProtocol;

public class RegistrationSocket extends BaseSocket {

  private final PrivateKey clientKey;
  private final X509CertificateHolder clientCertificate;
  private RegistrationTlsClient tlsClient;
  private RegistrationTlsClientProtocol tlsClientProtocol;
  private InputStream securedInputStream;
  private OutputStream securedOutputStream;

  public RegistrationSocket(final X509CertificateHolder clientCertificate, final PrivateKey clientKey) {
    super();
    this.clientCertificate = clientCertificate;
    this.clientKey = clientKey;
  }

  @Override
  public void connect(final SocketAddress remote, final int timeout) throws IOException {
    L.d("[SOCKET %s] Connect registration socket using timeout %s", socketId, timeout);
    super.connect(remote, timeout);

    // Built on the superclass's raw streams, because this class's own getters return the secured
    // streams, which are still null here.
    tlsClientProtocol = new RegistrationTlsClientProtocol(super.getInputStream(), super.getOutputStream(), new SecureRandom());
    tlsClient = new RegistrationTlsClient(clientCertificate, clientKey);
    tlsClientProtocol.connect(tlsClient);

    securedInputStream = tlsClientProtocol.getInputStream();
    securedOutputStream = tlsClientProtocol.getOutputStream();
  }

  /**
   * Returns null until connect has completed the handshake.
   */
  @Override
  public InputStream getInputStream() {
    return securedInputStream;
  }

  @Override
  public OutputStream getOutputStream() {
    return securedOutputStream;
  }

  /**
   * Flushes buffered secured data before the underlying socket closes; if connect never finished,
   * the stream is null and only the socket is closed.
   */
  @Override
  public synchronized void close() throws IOException {
    L.d("[SOCKET %s] Close registration socket", socketId);
    final OutputStream outputStream = getOutputStream();
    if (outputStream != null) {
      outputStream.flush();
    }
    super.close();
  }

  public String getVin() {
    return tlsClient.getVin();
  }

  public boolean isNonVkmsRegistration() {
    return tlsClient.isNonVkmsRegistration();
  }

  /**
   * The PIN comes from this session's write keys, so it differs with every new handshake.
   */
  public String getPairingNumber() {
    return RegistrationPinUtils.computeRegistrationPin(tlsClientProtocol.getClientWriteKey(),
        tlsClientProtocol.getServerWriteKey());
  }

}
