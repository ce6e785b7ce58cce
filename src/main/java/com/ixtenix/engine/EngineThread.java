/*
 * Runs a message loop on its own thread, creating the AnimationHandler there and notifying waiters
 * on this object once it exists.
 */
package com.ixtenix.engine;

import android.os.Looper;

public final class EngineThread extends Thread {

    public AnimationHandler handler;

    public EngineThread(String name) {
        super(name);
    }

    public final void run() {
        Looper.prepare();
        this.handler = new AnimationHandler();
        synchronized (this) {
            notify();
        }

        Looper.loop();
    }
}
