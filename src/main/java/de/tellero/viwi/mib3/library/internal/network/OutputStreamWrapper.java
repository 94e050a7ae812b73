/*
 * Wraps the TLS output stream of a regular communication socket, delegating each write, flush and
 * close unchanged. A failing call hands its exception and the socket id to L.d and then rethrows
 * that same exception, so callers keep the original error type and message.
 */
package de.tellero.viwi.mib3.library.internal.network;

import android.support.annotation.NonNull;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.io.OutputStream;

class OutputStreamWrapper extends OutputStream {

  private final String socketId;
  private final OutputStream wrappedOutputStream;

  OutputStreamWrapper(final OutputStream wrappedOutputStream, final String socketId) {
    this.socketId = socketId;
    this.wrappedOutputStream = wrappedOutputStream;
  }

  /**
   * Forwards the whole array to the wrapped stream's own write(byte[]) rather than through the
   * three-argument override, so the wrapped stream decides how to split it.
   */
  @Override
  public void write(@NonNull final byte[] bytes) throws IOException {
    try {
      wrappedOutputStream.write(bytes);
    } catch (IOException exception) {
      L.d(exception, "[OutputStream %s] Write operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public void write(@NonNull final byte[] buffer, final int offset, final int count) throws IOException {
    try {
      wrappedOutputStream.write(buffer, offset, count);
    } catch (IOException exception) {
      L.d(exception, "[OutputStream %s] Write operation failed", socketId);
      throw exception;
    }
  }

  /**
   * RegularCommunicationSocket.close calls this flush before it closes the socket.
   */
  @Override
  public void flush() throws IOException {
    try {
      wrappedOutputStream.flush();
    } catch (IOException exception) {
      L.d(exception, "[OutputStream %s] Flush operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      wrappedOutputStream.close();
    } catch (IOException exception) {
      L.d(exception, "[OutputStream %s] Close operation failed", socketId);
      throw exception;
    }
  }

  @Override
  public void write(final int oneByte) throws IOException {
    try {
      wrappedOutputStream.write(oneByte);
    } catch (IOException exception) {
      L.d(exception, "[OutputStream %s] Write operation failed", socketId);
      throw exception;
    }
  }
}
