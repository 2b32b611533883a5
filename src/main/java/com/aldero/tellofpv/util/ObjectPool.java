/*
 * Keeps a synchronized free list of reusable Packet holders linked through nextFree. create makes
 * the root node. obtain pops a free node or builds a new one tied to the same root, and release
 * resets the node's Packet and pushes it onto its root's list. Only the root's list is filled, so
 * obtain reuses nodes only when it is called on the root.
 */
package com.aldero.tellofpv.util;

import com.aldero.tellofpv.connection.Packet;

public class ObjectPool {
    public Packet item;
    public int createdCount;
    private ObjectPool root;
    private ObjectPool nextFree;
    private ObjectPool freeHead;
    private final Object lock = new Object();

    private ObjectPool(ObjectPool _pool) {
        createdCount = 0;
        item = new Packet();
        if (_pool == null)
            root = this;
        else root = _pool;
        // Each node copies the root's count when it is built, so only root.createdCount keeps
        // growing.
        createdCount = root.createdCount;
    }

    public static ObjectPool create() {
        return new ObjectPool(null);
    }

    private void recycle(ObjectPool b) {
        synchronized (lock) {
            b.nextFree = freeHead;
            b.item.reset();
            freeHead = b;
        }
    }

    public ObjectPool obtain() {
        synchronized (lock) {
            if (freeHead != null) {
                ObjectPool b = freeHead;
                freeHead = b.nextFree;
                return b;
            }
            root.createdCount++;
            return new ObjectPool(root);
        }
    }

    public void release() {
        root.recycle(this);
    }
}
