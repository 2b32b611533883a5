/*
 * Pools fixed-size heap ByteBuffers with one byte order, using a synchronized free list linked
 * through nextFree and counting buffers created, recycled and reused. create builds the root with
 * a tag. obtain on the root pops a free buffer or allocates a new one of the same capacity and
 * order, and release clears the buffer and pushes it onto the root's list. Counters and tag grow
 * only on the root, and a buffer must not be used after it is released.
 */
package com.aldero.tellofpv.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PooledByteBuffer {
    public final ByteBuffer buffer;
    public int capacityLimit;
    public int recycledCount, reusedCount, createdCount;
    public String tag;
    private PooledByteBuffer pool;
    private PooledByteBuffer nextFree;
    private PooledByteBuffer freeHead;
    private final Object lock = new Object();

    protected PooledByteBuffer(int capacity, ByteOrder byteOrder, PooledByteBuffer _pool) {
        reusedCount = recycledCount = 0;
        buffer = ByteBuffer.allocate(capacity);
        if (byteOrder != null) {
            buffer.order(byteOrder);
        }
        if (_pool == null)
            pool = this;
        else pool = _pool;
        // createdCount on a non-root node is a snapshot of the root's count at that moment; the
        // live counters are on the root.
        createdCount = pool.createdCount;
    }

    protected PooledByteBuffer(String _tag, int capacity, ByteOrder byteOrder, PooledByteBuffer _pool) {
        this(capacity, byteOrder, _pool);
        // The tag goes to the root, which for create is this object itself.
        pool.tag = _tag;
    }

    public static PooledByteBuffer create(String tag, int capacity, ByteOrder byteOrder) {
        return new PooledByteBuffer(tag, capacity, byteOrder, null);
    }

    private void recycle(PooledByteBuffer b) {
        synchronized (lock) {
            b.nextFree = freeHead;
            ((Buffer) b.buffer).clear();
            freeHead = b;
            pool.recycledCount++;
        }
    }

    public PooledByteBuffer obtain() {
        synchronized (lock) {
            if (freeHead != null) {
                pool.reusedCount++;
                PooledByteBuffer b = freeHead;
                freeHead = b.nextFree;
                return b;
            }
            pool.createdCount++;
            // The new buffer takes its capacity and order from the node obtain was called on, so
            // every buffer in one pool matches the root.
            return new PooledByteBuffer(buffer.array().length, buffer.order(), pool);
        }
    }

    public void release() {
        pool.recycle(this);
    }

    /**
     * On the root these numbers are the pool totals; on other nodes tag is null and recycledCount
     * and reusedCount stay zero.
     */
    public String toString() {
        return "PooledByteBuffer " + tag + " size " + buffer.capacity() + " created " + createdCount + " recycled " + recycledCount + " reused " + reusedCount;
    }
}
