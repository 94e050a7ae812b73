/*
 * Frames a byte stream into messages and delivers them to per-connection listeners on the thread
 * that created the transport. Subclasses supply read and closeStream. startReading launches a
 * ReaderThread that collects bytes into pooled buffers, splits them into messages made of a 2-byte
 * connect id, a 1-byte type and a type-dependent tail, and posts each whole message to
 * ReceiveHandler. The handler unpacks it, returns the buffer to the pool, and for types 0, 2 and 3
 * looks up the listener by connect id; type 0 content arrives as a parsed string. A non-null
 * outputBuffer marks the transport as open, close clears it, and a read failure reaches
 * closeListener through the handler.
 */
package com.priratia.usbaccessarylibrary.transport;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.priratia.usbaccessarylibrary.util.DeviceUtil;
import com.priratia.usbaccessarylibrary.util.HttpResponseUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handles message dispatch.
 */
public abstract class Transport {
    private final Logger logger;
    /**
     * Guards outputBuffer, reader and listener lookups, which are touched from the caller's
     * thread, the reader thread and the handler thread.
     */
    private final Object lock = new Object();
    /**
     * Keyed by connect id; dispatchMessage reads it under the lock.
     */
    private final SparseArray<MessageListener> listeners = new SparseArray<>();
    private final ReceiveHandler handler;
    /**
     * Buffers pass from the reader thread to the handler thread with each message and come back
     * through release in handleMessage.
     */
    private BufferPool bufferPool;
    private final CloseListener closeListener;
    private ReaderThread reader;
    /**
     * In the code here this serves only as the open flag: non-null until close sets it to null.
     */
    private ByteBuffer outputBuffer;

    private int idCounter = 0;

    public Transport(Logger logger, int initialBufferSize,
                     CloseListener closeListener) {
        this.logger = logger;
        // Created in the constructor, so it is bound to the constructing thread's Looper, and
        // every listener callback and the close callback run on that thread.
        handler = new ReceiveHandler();
        outputBuffer = ByteBuffer.allocate(initialBufferSize);
        logger.log("viwi transport mOutputBuffer ="+ outputBuffer + outputBuffer.hashCode() + " user =" + this);
        // At most 8 buffers exist at once and none grows past 65536 bytes. When all 8 are out, the
        // reader blocks in acquire until the handler releases one.
        bufferPool = new BufferPool(initialBufferSize, 65536, 8);
        this.closeListener = closeListener;
    }
    /**
     * A second call finds outputBuffer null and does nothing. With a reader running it only raises
     * the stop flag, and the stream is closed by the reader thread once readLoop returns; a read
     * already blocked sees the flag only after it returns.
     */
    public void close() {
        logger.log("viwi close1 mOutputBuffer" + outputBuffer + " user =" + this);
        synchronized (lock) {
            logger.log("viwi close2" + outputBuffer);
            if (outputBuffer != null) {
                logger.log("viwi close3");
                if (reader == null) {
                    logger.log("viwi close4");
                    closeStream();
                } else {
                    logger.log("viwi close5");
                    reader.requestStop();
                }
                outputBuffer = null;
            }
        }
    }

    /**
     * Opens the transport layer for reading.
     *
     * @throws IllegalStateException if the transport has been closed.
     */
    public void startReading() {
        // Must be called before any data is read. It fails after close, because outputBuffer is
        // then null.
        logger.log("viwi startReading1 user =" + this);
        synchronized (lock) {
            logger.log("viwi startReading2" + outputBuffer + " user =" + this);
            if (outputBuffer == null) {
                logger.log("viwi startReading2.1");
                throw new IllegalStateException("Transport has been closed");
            }
            logger.log("viwi startReading3");
            reader = new ReaderThread();
            reader.start();
        }
    }

    /**
     * Runs on the handler thread and holds the lock only for the lookup, so onMessage runs without
     * the lock.
     */
    private void dispatchMessage(int connectId, int type, byte[] content) {
        MessageListener listener;
        synchronized (lock) {
            listener = listeners.get(connectId);
        }
        if (listener != null) {
            String httpContent = null;
            if (content != null) {
                // Only type 0 carries content; types 2 and 3 reach the listener with null content.
                httpContent = HttpResponseUtil.parseResponse(content);
                logger.log("httpContent = " + httpContent);
            }
            listener.onMessage(connectId, type, httpContent);
        } else {
            logger.log("Discarding message " + type
                    + " for unregistered connectID " + connectId);
        }
    }


    /**
     * Reads data from the opened connection as a stream of bytes.
     *
     * @param buffer The buffer to receive bytes read from the connection.
     * @param offset The offset in the buffer to start writing bytes.
     * @param length The maximum length of data to write to the buffer.
     * @return The number of bytes read.
     * @throws IOException on failure to read.
     */
    protected abstract int read(byte[] buffer, int offset, int length)
            throws IOException;

    /**
     * Closes the input/output streams associated with the connection.
     */
    protected abstract void closeStream();

    /**
     * Callback that must be notified when the transport is terminated. No locks
     * held.
     */
    public interface CloseListener {

        public void onClosed();
    }

    public interface MessageListener {

        public void onMessage(int id, int messageType, String content);
    }

    /**
     * Thread that reads incoming messages.
     */
    final class ReaderThread extends Thread {
        /**
         * Volatile because close writes it from another thread while readLoop polls it.
         */
        private volatile boolean stopRequested;

        public ReaderThread() {
            super("Accessory Display Transport");
        }

        @Override
        public void run() {
            // The stream is closed on every exit from the loop: a stop request, end of stream, a
            // read error, an unknown type or a bad size.
            readLoop();
            closeStream();
        }

        private void readLoop() {
            // State variables.
            ByteBuffer buffer = null;
            // Total bytes the current message needs. It starts at the header size and grows once
            // the type and, for type 0, the content size are known.
            int lengthOfMessage = 3;  // connect id (2 bytes) + message type (1 byte)
            byte type = -1;
            // A value of -1 means the type byte of the current message has not been parsed yet.
            int lenthSize = -1;
            boolean lengthKnown = false;
            // Read loop.
            reading:
            while (!stopRequested) {
                // Ensure there is sufficient room in the buffer.
                if (buffer == null) {
                    // A new buffer is needed at start-up and whenever the previous message used up
                    // every byte read. Otherwise the partial message is kept and grown, with its
                    // bytes preserved, if it needs more room.
                    buffer = bufferPool.acquire(lengthOfMessage);
                } else {
                    buffer = bufferPool.ensureCapacity(buffer, lengthOfMessage);
                }
                int position = buffer.position();

                // Read more.
                int count;
                try {
                    logger.log("Viwi ioRead  position = " + position + "  length=" + lengthOfMessage);
                    // A read can return part of a message or several messages at once; the loop
                    // below handles both.
                    count = read(buffer.array(), position, buffer.capacity()
                            - position);
                    logger.log("Viwi ioRead  count = " + count);
                    logger.log("Viwi reveive content byte[] = " + DeviceUtil.logHexDump("jdoe", buffer.array()));
                } catch (IOException ex) {
                    logger.error("Read failed: " + ex);
                    // Only a read failure notifies closeListener. End of stream, a stop request
                    // and bad framing end the loop silently.
                    handler.obtainMessage(ReceiveHandler.MSG_CLOSE)
                            .sendToTarget();
                    break;
                }
                if (count < 0) {
                    break;
                }
                position += count;
                buffer.position(position);

                // Process all whole messages in the buffer.
                for (; ; ) {
                    // Read the message type once the header is available.
                    if (lenthSize < 0) {
                        // Each "continue reading" goes back for more bytes while keeping the
                        // partial message in the buffer.
                        if (position < 3) {
                            continue reading;
                        }
                        // 根据类型算出长度
                        type = buffer.get(2);
                        // Tail lengths: types 0 and 1 have two bytes, 2 and 3 none, 4 six and 6
                        // eighteen. Any other value, 5 included, ends reading for good.
                        switch (type) {
                            case 0:
                                lenthSize = 2;
                                break;
                            case 1:
                                lenthSize = 2;
                                break;
                            case 2:
                                lenthSize = 0;
                                break;
                            case 3:
                                lenthSize = 0;
                                break;
                            case 4:
                                lenthSize = 6;
                                break;
                            case 6:
                                lenthSize = 18;
                                break;
                            default:
                                // Unknown message type: stop reading.
                                break reading;
                        }
                        logger.log("Viwi lenthSize = " + lenthSize + "  length=" + lengthOfMessage);
                        // For example, type 4 gives 3 + 6 = 9 bytes.
                        lengthOfMessage = 3 + lenthSize;
                        // Only type 0's two tail bytes are a content size; type 1's two bytes are
                        // a fixed tail, so its length is already complete.
                        lengthKnown = type != 0;
                    }

                    // Type 0 carries a content size after the header.
                    if (!lengthKnown) {
                        if (position < 5) {
                            continue reading;
                        }
                        // Read at absolute index 3 as a big-endian signed short. Bytes 00 0A give
                        // 10, so the message is 3 + 2 + 10 = 15 bytes, while values of 0x8000 and
                        // above read as negative and are rejected.
                        short contentSize = buffer.getShort(3);
                        logger.log("Viwi contentSize = " + contentSize);
                        if (contentSize < 0 || contentSize > 65533) {
                            logger.error("Encountered invalid content size: "
                                    + contentSize + "String =" + buffer);
                            break reading;
                        }
                        logger.log("Viwi contentSize = " + contentSize + "  length=" + lengthOfMessage);
                        lengthOfMessage += contentSize;
                        lengthKnown = true;
                    }

                    logger.log("Viwi position = " + position + "  length=" + lengthOfMessage);
                    // Continue reading if we don't have a whole message yet.
                    if (position < lengthOfMessage) {
                        logger.log("Viwi continue");
                        continue reading;
                    }

                    // Bytes past the current message already belong to the next one.
                    int remainingLength = position - lengthOfMessage;

                    // Move the remaining data to the front of a new buffer.
                    ByteBuffer newBuffer = null;
                    if (remainingLength > 0) {
                        // The leftover is copied into a fresh buffer because the current one is
                        // handed to the handler thread. For example, position 20 with a 15-byte
                        // message moves 5 bytes.
                        newBuffer = bufferPool.acquire(remainingLength);
                        System.arraycopy(buffer.array(), lengthOfMessage,
                                newBuffer.array(), 0, remainingLength);
                        newBuffer.position(remainingLength);
                    }

                    // Send the message on to the receive handler.
                    buffer.limit(lengthOfMessage);
                    buffer.rewind();
                    handler.obtainMessage(ReceiveHandler.MSG_DELIVER_MESSAGE,
                            buffer).sendToTarget();

                    // After the reset the inner loop parses any leftover without a new read, so
                    // one read can yield several messages.
                    buffer = newBuffer;
                    position = remainingLength;
                    type = -1;
                    lenthSize = -1;
                    lengthOfMessage = 3;
                    lengthKnown = false;

                    // With no leftover, the next buffer is acquired at the top of the outer loop.
                    if (buffer == null) {
                        continue reading;
                    }
                }
            }

            // Release the buffer to the pool so it can be reused.
            if (buffer != null) {
                // Only the buffer still held by the reader is released here; buffers already
                // posted are released by the handler.
                bufferPool.release(buffer);
            }
        }

        /**
         * Only sets the flag, which is checked before each read.
         */
        public void requestStop() {
            stopRequested = true;
        }
    }

    final class ReceiveHandler extends Handler {
        /**
         * Message id: closed
         */
        public static final int MSG_CLOSE = 1;
        /**
         * Message id: deliver a message object
         */
        public static final int MSG_DELIVER_MESSAGE = 0;

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Looper thread that created the transport.
            switch (msg.what) {
                case MSG_CLOSE:
                    closeListener.onClosed();
                    break;
                case MSG_DELIVER_MESSAGE:
                    ByteBuffer body = (ByteBuffer) msg.obj;
                    try {
                        // Unpack the message.
                        int connectID = body.getShort() & 0xFFFF;
                        int type = body.get() & 0xFFFF;
                        switch (type) {
                            case 0:
                                // Reads the same size the reader validated, so the limit set by
                                // the reader leaves exactly this many bytes.
                                int contentSize = body.getShort();
                                byte[] content = new byte[contentSize];
                                body.get(content);

                                Transport.this.dispatchMessage(connectID, type, content);
                                break;
                            case 1:
                            // These types are framed and consumed but never dispatched, and their
                            // tail bytes are not read.
                            case 4:
                            case 6:
                                break;
                            case 2:
                                Transport.this.dispatchMessage(connectID, type, null);
                                break;
                            case 3:
                                Transport.this.dispatchMessage(connectID, type, null);
                                break;
                            default:
                                Transport.this.dispatchMessage(connectID, type, null);
                                break;
                        }
                    } finally {
                        // Releasing in finally returns the buffer even if a listener throws, so a
                        // reader blocked in acquire can go on.
                        bufferPool.release(body);
                    }
                    break;
            }
        }
    }
}
