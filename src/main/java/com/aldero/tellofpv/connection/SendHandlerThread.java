/*
 * Moves outgoing packets onto a dedicated thread. enqueue posts each pooled buffer as a message,
 * and the handler on this thread's looper sends it through sendControl and then returns it to its
 * pool. Enqueueing and cancelling depend on the handler, which is created once the looper is
 * prepared. A counter tracks packets queued but not yet sent.
 */
package com.aldero.tellofpv.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.PooledByteBuffer;

/**
 * Handler thread that passes queued packets to the connection handler for sending.
 */
public class SendHandlerThread extends HandlerThread {

    SendHandler handler = null;
    ConnectionHandler transport;
    /**
     * Message code used both to queue packets and to remove them in cancelPending.
     */
    int messageWhat = 2;
    /**
     * Count of packets queued but not yet sent; isFlooded reports a count above 200.
     */
    private int pending = 0;
    private long startedAt;

    SendHandlerThread(ConnectionHandler transport) {
        super("SendHandlerThread");
        this.transport = transport;
        startedAt = System.currentTimeMillis();
    }

    /**
     * Same startup rule as for receiving: within one second of construction, an early packet is
     * dropped without logging. Later, or on a dead thread, the error is logged and the thread
     * quits.
     */
    public void enqueue(PooledByteBuffer bufItem) {
        if (handler != null) {
            if (isAlive()) {
                pending++;
                Message message = handler.obtainMessage(messageWhat, bufItem);
                handler.sendMessage(message);
                return;
            } else {
                Log.e("SendHandlerThread", "Enqueue failed because of dead handlerthread");
            }
        } else {
            if (System.currentTimeMillis() - startedAt > 1000) {
                Log.e("SendHandlerThread", "enqueue failed because of handlerthread not allocating handler");
            } else {
                return;
            }
        }
        quit();
    }

    public boolean isFlooded() {
        boolean flooded = pending > 200;
        if (flooded) {
            Log.e("SendHandlerThread", "isFlooded: " + pending);
        }
        return flooded;
    }

    /**
     * Drops queued packets without releasing their pool buffers; none of them is pending after.
     */
    public void cancelPending() {
        // Before the handler exists nothing can have been queued, so the counter is left alone.
        if (handler != null) {
            handler.removeMessages(messageWhat);
            pending = 0;
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The priority comes from a preference, and the handler created here runs sends on this
        // thread.
        Thread.currentThread().setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_SEND_HANDLER));
        handler = new SendHandler(getLooper());
    }

    @Override
    public boolean quit() {
        Log.w("SendHandlerThread", "quit");
        return super.quit();
    }

    class SendHandler extends Handler {

        SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageWhat) {
                PooledByteBuffer bufItem = (PooledByteBuffer) msg.obj;
                try {
                    --pending;
                    transport.sendControl(bufItem.buffer);
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }
                // Released even when sending threw, returning the buffer to its pool.
                bufItem.release();
            }
        }
    }
}
