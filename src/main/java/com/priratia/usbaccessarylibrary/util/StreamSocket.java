/*
 * A Socket that never opens a network connection. It hands out the streams given to its
 * constructor and reports itself as both connected and closed. Socket-based code can therefore
 * work on in-memory streams.
 */
package com.priratia.usbaccessarylibrary.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class StreamSocket extends Socket {

    InputStream inputStream;
    OutputStream outputStream;


    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    public StreamSocket(InputStream inputStream,OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }


    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

}
