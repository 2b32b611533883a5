/*
 * Runs periodic tasks on a dedicated looper thread. addTask records a task in activeTasks and
 * posts a delayed message carrying its entry. If the looper does not exist yet, it parks the entry
 * in pendingEntries, and onLooperPrepared drains them once it creates the handler. Each delivered
 * message runs the task, logs any exception and posts the entry again after getDelay(). A task
 * therefore repeats for as long as it stays in activeTasks, and taking it out of that set stops it
 * at its next message.
 */
package com.aldero.tellofpv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.aldero.tellofpv.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatchDogThread extends HandlerThread {
    private Handler handler = null;
    /**
     * Holds entries added before the handler exists. It is touched only under the thread's own
     * lock, in addTask and onLooperPrepared.
     */
    List<WatchDogEntry> pendingEntries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Membership decides whether a task keeps running, because both handleMessage and
     * scheduleEntry check it before acting.
     */
    Set<WatchDogTask> activeTasks = Collections.synchronizedSet(new HashSet<>());

    public interface WatchDogTask {
        long getDelay();

        void run();
    }

    private class WatchDogEntry {

        public WatchDogTask task;
        public long lastRun;

    }

    class WatchDogHandler extends Handler {
        WatchDogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                WatchDogEntry entry = (WatchDogEntry) msg.obj;
                if (WatchDogThread.this.activeTasks.contains(entry.task)) {
                    // Stamped before the task runs, so it records when the latest run started,
                    // even if that run throws.
                    entry.lastRun = System.currentTimeMillis();
                    try {
                        entry.task.run();
                    } catch (Exception e) {
                        ErrorLogger.reportError(e);
                    }
                    // re-arm the task for its next period
                    WatchDogThread.this.scheduleEntry(entry);
                }
            }
        }
    }

    WatchDogThread() {
        super("WatchDogThread");
        // Thread priority 4 is one step below Thread.NORM_PRIORITY.
        setPriority(4);
    }

    /**
     * The delay is read at every scheduling, so a task may change its period between runs.
     */
    private void scheduleEntry(WatchDogEntry entry) {
        if (this.activeTasks.contains(entry.task)) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(2, entry), entry.task.getDelay());
        }
    }

    synchronized void addTask(WatchDogTask task) {
        WatchDogEntry entry = new WatchDogEntry();
        entry.task = task;
        // A task that is already registered is ignored, so adding it twice never doubles its
        // schedule.
        if (!this.activeTasks.contains(task)) {
            this.activeTasks.add(task);
            if (this.handler != null) {
                scheduleEntry(entry);
            } else {
                // the looper is not ready yet; scheduled in onLooperPrepared
                this.pendingEntries.add(entry);
            }
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Under addTask's lock, so a task added meanwhile is either drained here or scheduled
        // with the new handler.
        synchronized (this) {
            this.handler = new WatchDogHandler(getLooper());
            while (!this.pendingEntries.isEmpty()) {
                scheduleEntry(this.pendingEntries.get(0));
                this.pendingEntries.remove(0);
            }
        }
    }
}
