/*
 * Runs the TLS client protocol for regular communication sockets but reshapes fatal errors: a
 * SocketTimeoutException cause is rethrown unchanged, skipping the superclass error handling, so
 * callers can still tell a timeout apart.
 */
package de.tellero.viwi.mib3.library.internal.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import org.spongycastle.crypto.tls.TlsClientProtocol;

class CustomTlsClientProtocol extends TlsClientProtocol {

  CustomTlsClientProtocol(final InputStream is, final OutputStream os, final SecureRandom secureRandom) {
    super(is, os, secureRandom);
  }

  @Override
  protected void failWithError(final short alertLevel, final short alertDescription, final String message, final Throwable cause)
      throws IOException {

    if (cause instanceof SocketTimeoutException) {
      throw (SocketTimeoutException) cause;
    }

    try {
      super.failWithError(alertLevel, alertDescription, message, cause);
    } catch (IOException exception) {
      // Keeps the superclass message but attaches the original cause.
      throw new IOException(exception.getMessage(), cause);
    }
  }

}
