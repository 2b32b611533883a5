/*
 * Moves received packets off the receiving thread. enqueue posts each pooled item as a message,
 * and the handler on this thread's looper passes it to forwardToCopilots and then returns it to
 * its pool. The handler exists only after the looper is prepared, so enqueue must cope with calls
 * that come earlier. A counter of queued but unhandled packets drives flood detection.
 */
package com.aldero.tellofpv.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.ObjectPool;

/**
 * Handler thread that passes received packets to the connection handler.
 */
public class ReceiveHandlerThread extends HandlerThread {

    private ReceiveHandler handler = null;
    private ConnectionHandler transport;
    /**
     * Raised on enqueue and lowered when a message is handled; isFlooded compares it against 40.
     */
    private int pending = 0;
    private long startedAt;

    ReceiveHandlerThread(ConnectionHandler transport) {
        super("ReceiveHandlerThread");
        this.transport = transport;
        startedAt = System.currentTimeMillis();
    }

    /**
     * Within one second of construction, a packet that arrives before the handler exists is
     * dropped quietly. Later, or once the thread has died, the error is logged and the thread is
     * asked to quit.
     */
    public void enqueue(ObjectPool bufItem) {
        if (handler != null) {
            if (isAlive()) {
                pending++;
                Message message = handler.obtainMessage(3, bufItem);
                message.sendToTarget();
                return;
            } else {
                Log.e("ReceiveHandlerThread", "enqueue failed because of dead handlerthread");
            }
        } else {
            if (System.currentTimeMillis() - startedAt > 1000) {
                Log.e("ReceiveHandlerThread", "enqueue failed because of handlerthread not allocating handler");
            } else {
                return;
            }
        }
        quit();
    }

    public boolean isFlooded() {
        boolean flooded = pending > 40;
        if (flooded) {
            Log.e("ReceiveHandlerThread", "isFlooded: " + pending);
        }
        return flooded;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The priority comes from a preference, and the handler is created here so its messages
        // run on this thread.
        Thread.currentThread().setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_CONTROL_HANDLER));
        handler = new ReceiveHandler(getLooper());
    }

    @Override
    public boolean quit() {
        Log.w("ReceiveHandlerThread", "quit");
        return super.quit();
    }

    class ReceiveHandler extends Handler {

        ReceiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                ObjectPool obj = (ObjectPool) msg.obj;
                try {
                    --pending;
                    transport.forwardToCopilots(obj.item);
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }
                // Released whether or not forwarding threw, so the pool gets the item back.
                obj.release();
            }
        }
    }
}
