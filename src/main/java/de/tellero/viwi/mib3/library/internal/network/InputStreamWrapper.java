/*
 * Wraps the decrypted TLS input stream of a regular communication socket and delegates every call
 * unchanged. Each failing operation hands its exception and the socket id to L.d, then rethrows
 * that same exception, so callers see the original error. Bulk reads skip the L.d call when the
 * failure came from the HTTP client's BHttpConnectionBase.isStale check.
 */
package de.tellero.viwi.mib3.library.internal.network;

import android.support.annotation.NonNull;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.io.InputStream;

class InputStreamWrapper extends InputStream {

  private final String socketId;
  private final InputStream wrappedInputStream;

  InputStreamWrapper(final InputStream wrappedInputStream, final String socketId) {
    this.socketId = socketId;
    this.wrappedInputStream = wrappedInputStream;
  }

  @Override
  public int read(@NonNull final byte[] buffer, final int offset, final int length) throws IOException {
    try {
      return wrappedInputStream.read(buffer, offset, length);
    } catch (IOException ex) {
      // Only the bulk read applies this filter; the single-byte read below hands every failure to
      // L.d.
      if (notCausedByStaleCheck(ex)) {
        L.d(ex, "[InputStream %s] Read operation failed", socketId);
      }

      throw ex;
    }
  }

  @Override
  public long skip(final long byteCount) throws IOException {
    try {
      return wrappedInputStream.skip(byteCount);
    } catch (IOException exception) {
      L.d(exception, "[InputStream %s] Skip operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public int available() throws IOException {
    try {
      return wrappedInputStream.available();
    } catch (IOException exception) {
      L.d(exception, "[InputStream %s] Available operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      wrappedInputStream.close();
    } catch (IOException exception) {
      L.d(exception, "[InputStream %s] Close operation failed", socketId);
      throw exception;
    }
  }

  /**
   * No try block here, because InputStream.mark declares no exception.
   */
  @Override
  public synchronized void mark(final int readLimit) {
    wrappedInputStream.mark(readLimit);
  }

  @Override
  public synchronized void reset() throws IOException {
    try {
      wrappedInputStream.reset();
    } catch (IOException exception) {
      L.d(exception, "[InputStream %s] Reset operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public boolean markSupported() {
    return wrappedInputStream.markSupported();
  }

  @Override
  public int read() throws IOException {
    try {
      return wrappedInputStream.read();
    } catch (IOException exception) {
      L.d(exception, "[InputStream %s] Read operation failed", socketId);
      throw exception;
    }
  }

  /**
   * Returns false only when some stack frame matches BHttpConnectionBase.isStale by both method
   * and class name; a null or empty stack trace counts as not stale, so the failure still goes to
   * L.d.
   */
  private boolean notCausedByStaleCheck(final IOException ex) {
    final StackTraceElement[] stackTrace = ex.getStackTrace();
    if (stackTrace == null || stackTrace.length == 0) {
      return true;
    }

    for (StackTraceElement stackTraceElement : stackTrace) {
      if ("isStale".equals(stackTraceElement.getMethodName()) &&
          "cz.msebera.android.httpclient.impl.BHttpConnectionBase".equals(stackTraceElement.getClassName())) {
        return false;
      }
    }

    return true;
  }

}
