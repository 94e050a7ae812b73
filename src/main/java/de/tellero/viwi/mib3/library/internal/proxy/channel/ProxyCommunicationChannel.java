/*
 * Frames a proxy protocol over an abstract byte transport and parses the messages coming back.
 * Subclasses supply connect, close, write, read and the maximum data chunk size. The public
 * connect, close and send methods drive a four-state machine guarded by stateLock. Each send
 * builds a header of two port bytes and one type byte, then type-specific fields, in a reused
 * per-type buffer. After a subclass calls onConnected, a new read thread reads into a 4096-byte
 * array and reassembles whole messages in its own buffer. It then hands data, close and heartbeat
 * events to the listener.
 */
package de.tellero.viwi.mib3.library.internal.proxy.channel;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.diagnostic.InternalDiagnosticFacility;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.proxy.ProxyConnectHeader;
import de.tellero.viwi.mib3.library.internal.proxy.ProxyMessageType;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class ProxyCommunicationChannel {

    /**
     * One reused buffer per message kind, sized to that kind's maximum. They are filled and sent
     * only inside stateLock, so two threads never interleave writes into the same buffer.
     */
    private final ByteBuffer dataMessageBuffer = ByteBuffer.allocate(ProxyMessageType.DATA.getMaxMessageSize());
    /**
     * Connect messages of all three kinds share this buffer, sized by IPV6_CONNECT.
     */
    private final ByteBuffer connectMessageBuffer = ByteBuffer.allocate(ProxyMessageType.IPV6_CONNECT.getMaxMessageSize());
    private final ByteBuffer closeMessageBuffer = ByteBuffer.allocate(ProxyMessageType.CLOSE.getMaxMessageSize());
    private final ByteBuffer heartbeatMessageBuffer = ByteBuffer.allocate(ProxyMessageType.HEARTBEAT.getMaxMessageSize());

    private final Object stateLock = new Object();
    /**
     * Replaced by a new thread on each onConnected, because a Java Thread cannot be started twice.
     */
    private ProxyCommunicationChannelReadLoop communicationChannelReadLoop = new ProxyCommunicationChannelReadLoop();
    /**
     * connect moves DISCONNECTED to CONNECTING. onConnected then sets CONNECTED, or onConnectError
     * goes back to DISCONNECTED. close moves CONNECTED through DISCONNECTING to DISCONNECTED.
     * Sends are allowed only while CONNECTED.
     */
    private State state = State.DISCONNECTED;
    private ProxyCommunicationChannelListener proxyCommunicationChannelListener;

    enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Starts the transport and runs with stateLock held. Within this class the state leaves
     * CONNECTING only when onConnected or onConnectError is called.
     */
    protected abstract void connect();

    protected abstract void closeCommunicationChannel();

    protected abstract void write(final byte[] buffer) throws IOException;

    /**
     * Fills buffer and returns the byte count, or -1 at end of stream, which the read loop reports
     * as an error.
     */
    protected abstract int read(final byte[] buffer) throws IOException;

    /**
     * Upper bound on payload bytes per DATA message. sendDataMessage splits larger payloads by it.
     */
    protected abstract int getMaxDataChunkSize();


    public void connect(final ProxyCommunicationChannelListener proxyCommunicationChannelListener) throws ProxyCommunicationChannelStateException {
        synchronized (stateLock) {
            L.i("Start proxy communication channel connection setup.");
            // The listener is stored before the state check, so even a rejected call replaces it.
            this.proxyCommunicationChannelListener = proxyCommunicationChannelListener;

            if (State.DISCONNECTED != this.state) {
                String errorMessage = String.format("Current state %s does not allow to connect a new communication channel.",
                        this.state);
                throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
            }

            this.state = State.CONNECTING;

            // The subclass connect runs under stateLock, so sends and state changes from other
            // threads wait until it returns.
            connect();
        }
    }

    public void close() throws ProxyCommunicationChannelStateException {
        L.i("Close proxy communication channel.");

        // Only a CONNECTED channel can be closed. While the transport closes, the state is
        // DISCONNECTING, so the read thread does not report the IOException this may cause.
        if (State.CONNECTED != this.state) {
            String errorMessage = String.format("Current state %s does not allow to close the proxy communication channel.",
                    this.state);
            throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
        }

        synchronized (stateLock) {
            this.state = State.DISCONNECTING;
        }

        closeCommunicationChannel();

        synchronized (stateLock) {
            this.state = State.DISCONNECTED;
        }

        // The listener hears of the disconnect only after the state is already DISCONNECTED.
        if (this.proxyCommunicationChannelListener != null)
            this.proxyCommunicationChannelListener.onProxyCommunicationChannelDisconnected();
    }

    public void sendConnectMessage(final int port, final ProxyConnectHeader proxyConnectHeader) throws ProxyCommunicationChannelStateException, IOException {
        synchronized (stateLock) {
            if (State.CONNECTED != this.state) {


                String errorMessage = String.format("Current state %s does not allow to send data.",
                        this.state);
                throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
            }

            connectMessageBuffer.clear();
            // Layout: client port, then type byte, then the target address unless it is localhost,
            // then the target port, with 16-bit values low byte first. A localhost target uses the
            // plain CONNECT type and no address bytes. Other targets use the IPv4 or IPv6 type
            // that matches the header.
            connectMessageBuffer.put(Utils.getUInt16Bytes(port));

            if (proxyConnectHeader.isLocalhostAddress()) {
                if (isMessageDumpEnabled()) L.d("Client-->MIB (type=1, port=%s)", port);
                connectMessageBuffer.put(ProxyMessageType.CONNECT.getTypeValue());
            } else {
                if (proxyConnectHeader.getType() == ProxyConnectHeader.Type.IPv4) {
                    if (isMessageDumpEnabled()) L.d("Client-->MIB (type=4, port=%s)", port);
                    connectMessageBuffer.put(ProxyMessageType.IPV4_CONNECT.getTypeValue());
                } else if (proxyConnectHeader.getType() == ProxyConnectHeader.Type.IPv6) {
                    if (isMessageDumpEnabled()) L.d("Client-->MIB (type=6, port=%s)", port);
                    connectMessageBuffer.put(ProxyMessageType.IPV6_CONNECT.getTypeValue());
                }
            }

            if (!proxyConnectHeader.isLocalhostAddress())
                connectMessageBuffer.put(proxyConnectHeader.getAddress());

            L.d("Connect to port: %s", proxyConnectHeader.getPort());
            connectMessageBuffer.put(Utils.getUInt16Bytes(proxyConnectHeader.getPort()));

            sendProxyMessage(connectMessageBuffer);
        }
    }

    public void sendCloseMessage(final int port) throws ProxyCommunicationChannelStateException, IOException {
        if (isMessageDumpEnabled()) L.d("Client-->MIB (type=2, port=%s)", port);

        synchronized (stateLock) {
            if (State.CONNECTED != this.state) {
                String errorMessage = String.format("Current state %s does not allow to send data.",
                        this.state);
                throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
            }

            closeMessageBuffer.clear();
            // A close message is just the three header bytes: port and CLOSE type.
            closeMessageBuffer.put(Utils.getUInt16Bytes(port));
            closeMessageBuffer.put(ProxyMessageType.CLOSE.getTypeValue());

            sendProxyMessage(closeMessageBuffer);
        }
    }

    public void sendDataMessage(final int port, final byte[] dataBuffer, final int dataBufferLength) throws ProxyCommunicationChannelStateException, IOException {
        if (isMessageDumpEnabled()) {
            L.d("Client-->MIB (type=0, port=%s, length=%s)", port, dataBufferLength);
            L.v("Data: %s", CommonUtils.bytesToHex(dataBuffer, dataBufferLength));
        }

        // The lock is held across all chunks, so no other message is written between chunks of the
        // same payload.
        synchronized (stateLock) {
            if (State.CONNECTED != this.state) {
                String errorMessage = String.format("Current state %s does not allow to send data.",
                        this.state);
                throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
            }

            int length = 0;

            int maxDataChunkSize = getMaxDataChunkSize();
            int offset = 0;

            // Example: 1000 bytes with a chunk size of 400 go out as three messages carrying 400,
            // 400 and 200 bytes, each with its own header. A length of 0 sends nothing.
            while (length != dataBufferLength) {
                int chunkSize = Math.min(dataBufferLength - length, maxDataChunkSize);
                byte[] dataChunkBuffer = new byte[chunkSize];
                System.arraycopy(dataBuffer, offset, dataChunkBuffer, 0, chunkSize);

                dataMessageBuffer.clear();
                dataMessageBuffer.put(Utils.getUInt16Bytes(port));

                dataMessageBuffer.put(ProxyMessageType.DATA.getTypeValue());
                // Chunk length, low byte first, lets the receiver find where each message ends in
                // the stream.
                dataMessageBuffer.put(Utils.getUInt16Bytes(chunkSize));
                dataMessageBuffer.put(dataChunkBuffer);

                sendProxyMessage(dataMessageBuffer);

                length += chunkSize;
                offset = length;
            }
        }
    }

    public void sendHeartbeatMessage() throws ProxyCommunicationChannelStateException, IOException {
        if (isHeartbeatMessageDumpEnabled()) L.d("Client-->MIB (type=3, port=%s)", 0);

        synchronized (stateLock) {
            if (State.CONNECTED != this.state) {
                String errorMessage = String.format("Current state %s does not allow to send heartbeat.",
                        this.state);
                throw new ProxyCommunicationChannelStateException(errorMessage, this.state);
            }

            heartbeatMessageBuffer.clear();
            // Heartbeats carry port 0 and no body.
            heartbeatMessageBuffer.put(Utils.getUInt16Bytes(0));
            heartbeatMessageBuffer.put(ProxyMessageType.HEARTBEAT.getTypeValue());

            sendProxyMessage(heartbeatMessageBuffer);
        }
    }

    private void sendProxyMessage(final ByteBuffer dataBuffer) throws IOException {
        // flip turns the write position into the limit, so exactly the bytes put since clear are
        // copied and written.
        dataBuffer.flip();
        byte[] sendBuffer = new byte[dataBuffer.remaining()];
        dataBuffer.get(sendBuffer);
        write(sendBuffer);
    }

    protected void onConnected() {
        synchronized (stateLock) {
            L.i("Proxy communication channel connected.");
            this.state = State.CONNECTED;
            communicationChannelReadLoop = new ProxyCommunicationChannelReadLoop();
            communicationChannelReadLoop.start();
        }

        // The listener is called outside stateLock, after the read thread has started.
        if (this.proxyCommunicationChannelListener != null) {
            this.proxyCommunicationChannelListener.onProxyCommunicationChannelConnected();
        }
    }

    protected void onConnectError(final Exception e) {
        synchronized (stateLock) {
            // A failed setup returns to DISCONNECTED, so connect can be called again.
            this.state = State.DISCONNECTED;
        }

        if (this.proxyCommunicationChannelListener != null)
            this.proxyCommunicationChannelListener.onProxyCommunicationChannelError("Error during proxy communication channel setup.", e);
    }

    private boolean isMessageDumpEnabled() {
        return ((InternalDiagnosticFacility) ClientLibrary.getInstance().getDiagnosticFacility()).isDumpProxyMessages();
    }

    /**
     * Heartbeat dumps need both the general message dump switch and the heartbeat switch.
     */
    private boolean isHeartbeatMessageDumpEnabled() {
        return isMessageDumpEnabled() && ((InternalDiagnosticFacility) ClientLibrary.getInstance().getDiagnosticFacility()).isDumpProxyHeartbeatMessages();
    }

    private class ProxyCommunicationChannelReadLoop extends Thread {

        /**
         * Holds bytes across reads until a whole message has arrived. It is sized for the largest
         * DATA message and stays in write mode between calls to handleDataReceived.
         */
        private final ByteBuffer messagesBuffer = ByteBuffer.allocate(ProxyMessageType.DATA.getMaxMessageSize());

        ProxyCommunicationChannelReadLoop() {
            super("ProxyCommunicationChannel-ReadLoop");
        }

        @Override
        public void run() {
            int read = 0;
            byte[] fifoBuffer = new byte[4096];
            try {
                // Runs until the transport returns -1 or throws. End of stream is reported as an
                // error with no exception.
                while ((read = read(fifoBuffer)) != -1) {
                    if (read > 3 && isMessageDumpEnabled()) {
                        L.d("Received %s bytes from MIB", read);
                    }

                    handleDataReceived(fifoBuffer, read);
                }

                if (proxyCommunicationChannelListener != null)
                    proxyCommunicationChannelListener.onProxyCommunicationChannelError("The read operation on the proxy communication channel returned with [-1].", null);

            } catch (final IOException e) {
                L.v("Got Exception in state: " + state.name());
                // An IOException while DISCONNECTING or DISCONNECTED follows a close and is not
                // passed on. In any other state the listener gets an error, including when
                // handleDataReceived throws for unparseable bytes.
                if (ProxyCommunicationChannel.State.DISCONNECTING == state || ProxyCommunicationChannel.State.DISCONNECTED == state) {
                    L.v("We are disconnecting, don't notify error.");
                } else {
                    L.v("Notify error");
                    String errorMessage = "Error during read operation on proxy communication channel in state " + state.name();
                    if (proxyCommunicationChannelListener != null)
                        proxyCommunicationChannelListener.onProxyCommunicationChannelError(errorMessage, e);
                }
            }
        }

        private void handleDataReceived(final byte[] dataBuffer, final int dataBufferLength) throws IOException {
            boolean processingDataBuffer = true;
            ByteBuffer dataBufferWrapper = ByteBuffer.wrap(dataBuffer, 0, dataBufferLength);

            // Copies as much new data as fits. The rest stays in dataBufferWrapper and is added
            // after handled messages are removed below.
            if (messagesBuffer.remaining() >= dataBufferWrapper.remaining()) {
                messagesBuffer.put(dataBufferWrapper);
            } else {
                int remaining = messagesBuffer.remaining();
                for (int i = 0; i < remaining; i++) {
                    messagesBuffer.put(dataBufferWrapper.get());
                }
            }

            // Each pass parses at most one message, compacts away handled bytes and tops up from
            // the leftover input. It repeats until a message cannot be completed. Example: a
            // 10-byte read holds a 3-byte heartbeat and the first 7 bytes of a DATA message whose
            // length field says 20. The heartbeat is handled, the DATA attempt fails and is
            // rewound, and those 7 bytes wait for the next read.
            do {
                messagesBuffer.flip();

                boolean success = tryHandleNextMessageInBuffer();

                // compact moves unread bytes to the front and returns to write mode. After a
                // failed attempt the position was rewound to 0, so the whole incomplete message is
                // kept.
                messagesBuffer.compact();

                if (dataBufferWrapper.hasRemaining()) {
                    if (messagesBuffer.remaining() >= dataBufferWrapper.remaining()) {
                        messagesBuffer.put(dataBufferWrapper);
                    } else {
                        L.w("This should not occur!");

                        int remaining = messagesBuffer.remaining();
                        for (int i = 0; i < remaining; i++) {
                            messagesBuffer.put(dataBufferWrapper.get());
                        }
                    }
                }

                processingDataBuffer = success;

            } while (processingDataBuffer);

            // Input left over here means the buffer is full but its first message still cannot be
            // parsed. The bytes are logged and an IOException ends the read loop.
            if (dataBufferWrapper.hasRemaining()) {
                byte[] messagesBufferDump = bufferToByteArray(messagesBuffer);
                byte[] dataBufferDump = bufferToByteArray(dataBufferWrapper);

                String errorMessage = String.format("The received data buffer contains %s unhandled bytes. " +
                        "Bytes in messages buffer: %s", dataBufferWrapper.remaining(), messagesBuffer.position());
                L.e(errorMessage);
                messagesBuffer.flip();
                L.e("Messages buffer dump: " + CommonUtils.bytesToHex(messagesBufferDump));
                L.e("Remaining buffer dump: " + CommonUtils.bytesToHex(dataBufferDump));
                throw new IOException(errorMessage);
            }
        }

        private boolean tryHandleNextMessageInBuffer() {
            boolean success = true;

            // Needs the three header bytes. A DATA message also needs its two length bytes and
            // that many payload bytes before anything is kept as consumed.
            if (messagesBuffer.remaining() >= 3) {
                byte[] port = new byte[2];
                messagesBuffer.get(port);
                int portValue = Utils.getUInt16Value(port);
                byte type = messagesBuffer.get();

                ProxyMessageType proxyMessageType = ProxyMessageType.forTypeValue(type);

                // An unknown type byte matches none of the branches below, so the final else fails
                // the attempt and the bytes stay in the buffer.
                if (proxyMessageType == null) {
                    L.w("MIB-->Client (type=unkown[%s], port=%s)", type, portValue);
                }

                if (ProxyMessageType.DATA == proxyMessageType) {
                    // Remaining must exceed 2, so a length field with no byte after it waits for
                    // more data.
                    if (messagesBuffer.remaining() > 2) {
                        byte[] length = new byte[2];
                        messagesBuffer.get(length);
                        int lengthValue = Utils.getUInt16Value(length);

                        if (lengthValue <= messagesBuffer.remaining()) {
                            byte[] dataBuffer = new byte[lengthValue];
                            messagesBuffer.get(dataBuffer);

                            if (isMessageDumpEnabled()) {
                                L.d("MIB-->Client (type=0, port=%s, length=%s)", portValue, lengthValue);
                                L.v("Data: %s", CommonUtils.bytesToHex(dataBuffer, lengthValue));
                            }

                            proxyCommunicationChannelListener.onProxyDataReceived(portValue, dataBuffer);
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else if (ProxyMessageType.CLOSE == proxyMessageType) {
                    if (isMessageDumpEnabled()) L.d("MIB-->Client (type=2, port=%s)", portValue);
                    proxyCommunicationChannelListener.onProxyConnectionClose(portValue);
                } else if (ProxyMessageType.CONNECT == proxyMessageType) {
                    if (isMessageDumpEnabled()) L.d("MIB-->Client (type=1, port=%s)", portValue);
                    L.w("Received connect message for client with port %s", portValue);
                } else if (ProxyMessageType.IPV4_CONNECT == proxyMessageType) {
                    if (isMessageDumpEnabled()) L.d("MIB-->Client (type=4, port=%s)", portValue);
                    L.w("Received IPv4 connect message for client with port %s", portValue);
                } else if (ProxyMessageType.IPV6_CONNECT == proxyMessageType) {
                    if (isMessageDumpEnabled()) L.d("MIB-->Client (type=6, port=%s)", portValue);
                    L.w("Received IPv6 connect message for client with port %s", portValue);
                } else if (ProxyMessageType.HEARTBEAT == proxyMessageType) {
                    if (isHeartbeatMessageDumpEnabled()) L.d("MIB-->Client (type=3, port=%s)", portValue);
                    proxyCommunicationChannelListener.onProxyHeartbeat();
                } else {
                    L.e("Received proxy message with unknown message type '%s'",
                            CommonUtils.bytesToHex(new byte[]{type}));
                    success = false;
                }
            } else {
                success = false;
            }

            // Sets the position of the flipped buffer back to 0, undoing any partial reads of this
            // attempt.
            if (!success) {
                messagesBuffer.rewind();
            }

            return success;
        }

        /**
         * Copies the remaining bytes for the log dumps, then rewinds to position 0.
         */
        private byte[] bufferToByteArray(ByteBuffer byteBuffer) {
            byte[] buffer = new byte[byteBuffer.remaining()];
            byteBuffer.get(buffer);
            byteBuffer.rewind();
            return buffer;
        }
    }
}
