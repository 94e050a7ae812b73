/*
 * Collects a proxy connect header from a socket channel whose bytes may arrive over several reads.
 * The caller passes each read buffer to handleRead, checks isConnectHeaderCompletelyRead, and then
 * takes the parsed header from getConnectHeader. The type byte seen first fixes how many bytes are
 * needed.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class ProxyConnectHeaderReader {

    private final SocketChannel socketChannel;
    private final ByteBuffer connectHeaderBuffer;

    private ProxyConnectHeader.Type connectHeaderType;

    ProxyConnectHeaderReader(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
        // Sized for the longer IPv6 header of 19 bytes, so either type fits without reallocation.
        this.connectHeaderBuffer = ByteBuffer.allocate(ProxyConnectHeader.Type.IPv6.getHeaderLength());
    }

    SocketChannel getSocketChannel() {
        return socketChannel;
    }

    void handleRead(ByteBuffer readBuffer) throws IOException {
        if (readBuffer.position() < readBuffer.limit()) {
            // The first byte ever received selects IPv4 or IPv6; later calls skip this block
            // because the type is already set.
            if (connectHeaderType == null) {
                byte ipAddressTypeIdentifier = readBuffer.get();
                connectHeaderBuffer.put(ipAddressTypeIdentifier);

                if (ipAddressTypeIdentifier == ProxyConnectHeader.Type.IPv4.getIpAddressTypeIdentifier()) {
                    connectHeaderType = ProxyConnectHeader.Type.IPv4;
                } else if (ipAddressTypeIdentifier == ProxyConnectHeader.Type.IPv6.getIpAddressTypeIdentifier()) {
                    connectHeaderType = ProxyConnectHeader.Type.IPv6;
                } else {
                    // An unknown identifier fails at once instead of waiting for more bytes.
                    throw new IOException("Unknown ip address type identifier: " + ipAddressTypeIdentifier);
                }
            }

            while (readBuffer.position() < readBuffer.limit()) {
                if (!isConnectHeaderCompletelyRead()) {
                    connectHeaderBuffer.put(readBuffer.get());
                } else {
                    // Stops at exactly the header length and leaves the readBuffer position on the
                    // first byte after the header, so the caller can still handle any data that
                    // follows.
                    break;
                }
            }
        }
    }

    ProxyConnectHeader getConnectHeader() throws IOException {
        ProxyConnectHeader connectHeader = null;
        // Returns null until all 7 or 19 bytes are buffered; flip sets the limit to the bytes
        // written, so exactly the header is parsed.
        if (isConnectHeaderCompletelyRead()) {
            ((Buffer) connectHeaderBuffer).flip();
            byte[] connectHeaderBytes = new byte[connectHeaderBuffer.limit()];
            connectHeaderBuffer.get(connectHeaderBytes, 0, connectHeaderBytes.length);
            connectHeader = ProxyConnectHeader.from(connectHeaderBytes);
        }
        return connectHeader;
    }

    boolean isConnectHeaderCompletelyRead() {
        boolean isConnectHeaderCompletelyRead = false;
        // Before the first byte arrives the type is null, so the header counts as incomplete.
        if (connectHeaderType != null) {
            switch (connectHeaderType) {
                case IPv4:
                    if (connectHeaderBuffer.position() == ProxyConnectHeader.Type.IPv4.getHeaderLength()) {
                        isConnectHeaderCompletelyRead = true;
                    }
                    break;

                case IPv6:
                    if (connectHeaderBuffer.position() == ProxyConnectHeader.Type.IPv6.getHeaderLength()) {
                        isConnectHeaderCompletelyRead = true;
                    }
                    break;
            }
        }
        return isConnectHeaderCompletelyRead;
    }

}
