/*
 * Wraps FlurryAgent calls so each is skipped unless FunNetworks.isFlurryEnabled() returns true,
 * and turns alternating key, value arguments into Flurry parameter maps. endSession and the
 * monitor thread share activeSessions and lastPauseTime under sessionLock. endSession stamps the
 * pause time and decrements the count. The monitor polls once a second and resets the pause time
 * once it is old enough with no session active. Calling startSessionMonitor with a different
 * activity makes the earlier monitor thread exit.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FlurryHelper {

    private static final String TAG = FlurryHelper.class.getName();
    /**
     * Changed and read only under sessionLock; endSession decrements it, and the monitor clears
     * lastPauseTime only while it is 0.
     */
    public static int activeSessions;
    /**
     * Epoch milliseconds of the last endSession; 0 means none was recorded or the monitor has
     * cleared it.
     */
    public static long lastPauseTime;
    public static Lock sessionLock;
    /**
     * Volatile so that monitor threads see the latest startSessionMonitor argument; a thread whose
     * own activity no longer matches exits.
     */
    private static volatile Activity trackedActivity;

    static {
        FlurryHelper.sessionLock = new ReentrantLock();
        // The continue-session window of 180000 ms (three minutes) is set only if Flurry is
        // enabled when the class first loads.
        if (FunNetworks.isFlurryEnabled()) {
            FlurryAgent.setContinueSessionMillis(180000);
        }
    }

    public FlurryHelper() {
        super();
    }

    public static void endSession(Activity a_activity) {
        if (FunNetworks.isFlurryEnabled()) {
            FlurryAgent.onEndSession(a_activity);
            // FlurryAgent is told before the lock is taken; the lock guards only the two shared
            // fields that the monitor thread also reads.
            FlurryHelper.sessionLock.lock();

            try {
                FlurryHelper.lastPauseTime = System.currentTimeMillis();
                FlurryHelper.activeSessions = FlurryHelper.activeSessions - 1;
            } finally {
                FlurryHelper.sessionLock.unlock();
            }
        }
    }

    public static void logTimedEvent(String a_eventId_s, Object... a_eventParams_s) {
        if (FunNetworks.isFlurryEnabled()) {
            FlurryHelper.logEventInternal(a_eventId_s, true, a_eventParams_s);
        }
    }

    public static void logEvent(String a_eventId_s, Object... a_eventId_params_s) {
        if (FunNetworks.isFlurryEnabled()) {
            FlurryHelper.logEventInternal(a_eventId_s, false, a_eventId_params_s);
        }
    }

    /**
     * Params alternate key and value. For example, ("level", 3, "mode", null) yields {level=3},
     * because a pair with a null side is skipped, and an odd count throws. Null or empty varargs
     * leave params null.
     */
    private static void logEventInternal(String a_eventId_s, boolean a_timed, Object... a_eventId_params_s) {
        if (FunNetworks.isFlurryEnabled()) {
            Map<String, String> params = null;
            if (a_eventId_params_s != null && a_eventId_params_s.length != 0) {
                if (a_eventId_params_s.length % 2 != 0) {
                    throw new RuntimeException("Invalid flurry params.");
                }
                params = new HashMap<String, String>();

                for (int i = 0; i < a_eventId_params_s.length; i += 2) {
                    if (a_eventId_params_s[i] != null && a_eventId_params_s[i + 1] != null) {
                        params.put(a_eventId_params_s[i].toString(), a_eventId_params_s[i + 1].toString());
                    }
                }
            }

            if (FunNetworks.isFlurryEnabled()) {
                // Timed events always use the three-argument form, passing params even when it is
                // null. Untimed events without params use the one-argument form, while a list
                // whose pairs were all skipped still passes an empty map.
                if (a_timed) {
                    FlurryAgent.logEvent(a_eventId_s, params, a_timed);
                } else if (params == null) {
                    FlurryAgent.logEvent(a_eventId_s);
                } else {
                    FlurryAgent.logEvent(a_eventId_s, params);
                }
            }
        }

    }

    public static void endTimedEvent(String a_eventId_s) {
        if (FunNetworks.isFlurryEnabled()) {
            FlurryAgent.endTimedEvent(a_eventId_s);
        }
    }

    public static void startSessionMonitor(Activity a_monitoredActivity) {
        if (FunNetworks.isFlurryEnabled()) {
            FlurryHelper.trackedActivity = a_monitoredActivity;
            // Runs until interrupted or until trackedActivity changes, so a later call with
            // another activity retires this thread within about a second.
            new Thread(FlurryHelper.class.getSimpleName()) {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }

                        if (a_monitoredActivity != FlurryHelper.trackedActivity) {
                            return;
                        }

                        // clear the pause time once no session has been active for 178 seconds
                        FlurryHelper.sessionLock.lock();
                        try {
                            // 178000 ms is 2 seconds under the 180000 ms continue-session window
                            // set above, and a lastPauseTime of 0 marks the stamp as already
                            // cleared.
                            if (FlurryHelper.activeSessions == 0 && FlurryHelper.lastPauseTime != 0) {
                                if (System.currentTimeMillis() - FlurryHelper.lastPauseTime >= 178000) {
                                    FlurryHelper.lastPauseTime = 0;
                                }
                            }
                        } finally {
                            FlurryHelper.sessionLock.unlock();
                        }
                    }
                }
            }.start();
        }
    }
}
