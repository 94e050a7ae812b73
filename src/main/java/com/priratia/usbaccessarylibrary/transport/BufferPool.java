package com.priratia.usbaccessarylibrary.transport;

import java.nio.ByteBuffer;

/**
 * Provides buffers to avoid garbage collection.
 */
final class BufferPool {
    private final int bufferSize;
    private final int maxBufferSize;
    private final ByteBuffer[] freeBuffers;
    private int freeCount;
    private int allocatedCount;

    /**
     * freeBufferCount caps the total number of buffers ever allocated. Once that many are in use,
     * acquire blocks. bufferSize is the starting size that gets doubled to fit a request.
     */
    public BufferPool(int bufferSize, int maxBufferSize,
                      int freeBufferCount) {
        this.bufferSize = bufferSize;
        this.maxBufferSize = maxBufferSize;
        this.freeBuffers = new ByteBuffer[freeBufferCount];
    }

    /**
     * Acquires a buffer of at least the desired size from the pool.
     *
     * @param minLength The desired minimum size of the buffer.
     * @return The buffer.
     */
    public ByteBuffer acquire(int minLength) {
        // Reuses a free buffer first, allocates a new one while under the cap, and otherwise waits
        // for release.
        synchronized (this) {
            for (; ; ) {
                if (freeCount != 0) {
                    freeCount--;
                    return ensureCapacity(freeBuffers[freeCount], minLength);
                }
                if (allocatedCount < freeBuffers.length) {
                    allocatedCount++;
                    return ByteBuffer.allocate(roundUpSize(bufferSize, minLength));
                }
                // An interrupt is ignored and the loop waits again, so acquire returns only with a
                // buffer.
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Returns a buffer to the pool.
     *
     * @param buffer The buffer that can be reused to service future allocation requests.
     */
    public void release(ByteBuffer buffer) {
        synchronized (this) {
            // clear resets position and limit for the next user; the old bytes are not zeroed.
            buffer.clear();
            freeBuffers[freeCount++] = buffer;
            notifyAll();
        }
    }

    /**
     * A grown buffer keeps the bytes up to the old position and leaves its position just after
     * them.
     */
    public ByteBuffer ensureCapacity(ByteBuffer oldBuffer, int minLength) {
        int currentCapacity = oldBuffer.capacity();
        if (currentCapacity < minLength) {
            ByteBuffer newBuffer = ByteBuffer.allocate(roundUpSize(
                    currentCapacity, minLength));
            oldBuffer.flip();
            newBuffer.put(oldBuffer);
            return newBuffer;
        }
        return oldBuffer;
    }

    /**
     * Doubles until minSize fits, then clamps to maxBufferSize. For example, 1024 with a request
     * of 3000 gives 4096, and 48000 with a request of 50000 gives 65536. A request above the max
     * throws.
     */
    private int roundUpSize(int currentSize, int minSize) {
        while (currentSize < minSize) {
            currentSize *= 2;
        }
        if (currentSize > maxBufferSize) {
            if (minSize > maxBufferSize) {
                throw new IllegalArgumentException("Requested size " + minSize
                        + " is larger than maximum buffer size "
                        + maxBufferSize + ".");
            }
            currentSize = maxBufferSize;
        }
        return currentSize;
    }
}
