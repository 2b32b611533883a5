/*
 * Moves received video frames off the receiving thread. enqueue posts each pooled buffer as a
 * message, and FrameHandler, on this thread's looper, hands it to the listener's onVideoData and
 * then returns it to the pool. The handler exists only after onLooperPrepared, so frames enqueued
 * before that are released unsent. If that state lasts more than a second after construction, the
 * thread quits. pending counts posted but unhandled frames and drives isFlooded.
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

public class VideoHandlerThread extends HandlerThread {

    private static final String TAG = "VideoHandlerThread";
    private static final int MSG_VIDEO_DATA = 3;

    private ConnectionHandler listener;
    private FrameHandler handler = null;
    private int pending = 0;
    private long startTime;

    VideoHandlerThread(ConnectionHandler listener) {
        super("VideoHandlerThread");
        this.listener = listener;
        startTime = System.currentTimeMillis();
    }

    public void enqueue(PooledByteBuffer buffer) {
        if (handler != null) {
            try {
                pending++;
                Message msg = handler.obtainMessage(MSG_VIDEO_DATA, buffer);
                msg.sendToTarget();
            } catch (Exception ex) {
                // If posting fails and the thread is no longer alive, it is shut down.
                if (!isAlive()) {
                    Log.e(TAG, "enqueue failed because of dead handlerthread");
                    quit();
                }
            }
        } else {
            // no handler attached: the frame goes back to the pool
            buffer.release();
            if (System.currentTimeMillis()-startTime >1000) {
                Log.e(TAG, "enqueue failed because of handlerthread not allocating handler");
                quit();
            }
        }
    }

    public boolean isFlooded(){
        // More than 200 frames posted but not yet handled counts as a backlog.
        boolean isFlooded = pending > 200;
        if (isFlooded) {
            Log.e(TAG, "isFlooded: " + pending);
        }
        return isFlooded;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The priority comes from a stored preference. It is set on the looper thread itself
        // before the handler is created.
        Thread.currentThread().setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_VIDEO_HANDLER));
        handler = new FrameHandler(getLooper());
    }

    @Override
    public boolean quit() {
        Log.w(TAG, "quit");
        return super.quit();
    }


    @Override
    public String toString() {
        return "VideoHandlerThread queue "+pending;
    }

    class FrameHandler extends Handler {
        FrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PooledByteBuffer frame;

            switch (msg.what) {
                case MSG_VIDEO_DATA: {
                    frame =(PooledByteBuffer) msg.obj;
                    try {
                        // Any exception from the listener is reported and swallowed, so the frame
                        // is still released below and the looper keeps running.
                        pending--;
                        listener.onVideoData(frame.capacityLimit, frame.buffer);
                    } catch (Exception ex){
                        ErrorLogger.reportError(ex);
                    }
                    frame.release();

                    break;
                }
            }
        }
    }
}
