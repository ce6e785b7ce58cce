/*
 * Provides one process-wide background thread that runs posted Runnables one at a time in order.
 * getInstance creates it lazily under the class lock: it starts a HandlerThread at background
 * priority and binds a Handler to that thread's Looper. Nothing here quits the thread, so it lasts
 * as long as the process. post adds a task at the back of the queue, postAtFront puts it at the
 * head, and both reject null.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import org.springframework.util.Assert;

public final class WorkQueue {

    private static WorkQueue instance;

    private final Handler handler;

    private WorkQueue() {
        HandlerThread thread = new HandlerThread("QueueHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper blocks until the started thread has prepared its Looper, which is why start
        // must come first.
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    public synchronized static WorkQueue getInstance() {
        if (instance == null) {
            instance = new WorkQueue();
        }

        return instance;
    }
    public final void postAtFront(final Runnable runnable) {
        Assert.notNull(runnable, "runnable must not be null");
        handler.postAtFrontOfQueue(runnable);
    }
    public final void post(final Runnable runnable) {
        Assert.notNull(runnable, "runnable must not be null");
        handler.post(runnable);
    }
    
}
