/*
 * Watches an encoding run in the recorder from a polling thread and turns its state into listener
 * callbacks on the thread that started it. start() clears the cancel flag and launches a
 * ProgressThread, whose handler delivers start, progress, finished or cancelled events. cancel()
 * sets the flag and notifies the listener at once.
 */
package com.ixtenix.share.avi;

import android.os.Handler;
import android.os.Message;

import com.ixtenix.engine.Engine;
import com.ixtenix.ffmpeg.JFFMPEGJNI;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AviConverter {

    public static final String TAG = AviConverter.class.getName();

    /**
     * Volatile because cancel() writes it on one thread while the polling thread reads it.
     */
    protected static volatile boolean cancelled;
    private static final Lock lock = new ReentrantLock();

    /**
     * Listener of the latest start(), kept so cancel() can notify it.
     */
    private static ConversionListener listener;

    public static void cancel(){
       // The guard makes repeated calls notify only once, until start() clears the flag.
       if(!cancelled) {
           cancelled = true;

           if(listener != null) {
               listener.onCancel();
           }
       }
    }

    private static final class ProgressThread extends Thread {

        Handler handler;

        int totalFrames;

        ProgressThread(final ConversionListener listener) {
            AviConverter.listener = listener;

            // Created in the constructor, so it binds to the Looper of the thread calling start(),
            // and the listener runs there rather than on the polling thread.
            handler = new Handler() {
                public final void handleMessage(final Message msg) {
                    switch (msg.what) {
                        case 14:
                            listener.onStart();
                            break;
                        case 1:
                            listener.onProgress((Double) msg.obj);
                            break;
                        case 15:
                            listener.onError((Throwable) msg.obj);
                            break;
                        case 111:
                            listener.onCancel();
                            break;
                        case 3:
                            listener.onFinished(Engine.getInstance().recorder.getOutputInfo());
                            break;
                    }
                }
            };
        }

        public final void run() {
            totalFrames = Engine.getInstance().recorder.totalFrames;
            handler.sendMessage(handler.obtainMessage(14, totalFrames));

            // Progress loop
            double prevProgress = 0;
            double progress = 0;

            // Polls every 100 ms; an interrupted sleep is ignored and the loop goes on.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // When encoding stops, the loop ends with message 3 if not cancelled, otherwise
                // with 111.
                if (!Engine.getInstance().recorder.encoding) {
                    if (!cancelled) {
                        // Send message 3 - finished
                        handler.sendMessage(handler.obtainMessage(3, null));
                    } else {
                        // Send message 111 - cancelled
                        handler.sendMessage(handler.obtainMessage(111, null));
                    }

                    break;
                } else {
                    totalFrames = Engine.getInstance().recorder.totalFrames;
                    // Percentage of frames done, e.g. frame 150 of 300 gives 50.0; totalFrames is
                    // reread on each pass and the result is capped at 100.
                    progress = (JFFMPEGJNI.getFrameNumber() * 100.0) / totalFrames;
                    if (progress >= 100) {
                        progress = 100;
                    }
                }

                // Sends only when progress has risen, so repeated or lower readings are dropped.
                if (!(progress <= prevProgress)) {
                    handler.sendMessage(handler.obtainMessage(1, progress));

                    prevProgress = progress;
                }
            }
        }
    }

    public static void start(boolean hasAudio, final ConversionListener listener, boolean uncompressed) {
        start(listener);
    }

    /**
     * Clears the flag before the thread starts, so the new run's end is reported as finished
     * unless cancel() follows.
     */
    public static void start(final ConversionListener listener) {
        cancelled = false;

        new ProgressThread(listener).start();
    }
}
