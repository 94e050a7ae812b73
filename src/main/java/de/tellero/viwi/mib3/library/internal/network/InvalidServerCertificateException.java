/*
 * IOException with a fixed message that signals a rejected server certificate chain, with or
 * without a cause.
 */
package de.tellero.viwi.mib3.library.internal.network;

import java.io.IOException;

public class InvalidServerCertificateException extends IOException {

  public InvalidServerCertificateException() {
    this(null);
  }

  public InvalidServerCertificateException(Throwable cause) {
    super("Invalid server certificate chain", cause);
  }

}
