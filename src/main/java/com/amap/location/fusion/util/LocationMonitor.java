/*
 * A singleton monitor. onLocation adds one to the count for the fix's provider name. start() makes
 * a handler on the given looper and schedules reportTask one minute later. reportTask takes and
 * clears the counts under the lock, logs them, and reschedules itself while a handler is set.
 * stop() cancels the task and discards the counts.
 */
package com.amap.location.fusion.util;

import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the fixes of each provider and logs the counts every minute while started. With
 * fallback on, a minute without any fix is logged as a warning.
 */
public class LocationMonitor {
    private static final String TAG = "LocationMonitor";
    public static final long PERIOD_MS = 60000;
    private static final LocationMonitor INSTANCE = new LocationMonitor();
    public final Map<String, Integer> counts = new HashMap<>();
    private volatile AmapHandler handler;
    /**
     * Set by each start() and read by reportTask outside the lock.
     */
    private boolean fallback;

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            String text;
            boolean empty;
            synchronized (LocationMonitor.this) {
                text = counts.toString();
                empty = counts.isEmpty();
                counts.clear();
            }
            if (empty && fallback) {
                ALLog.w(TAG, "no location in the last minute");
            } else {
                ALLog.i(TAG, "locations " + text);
            }
            // The field is read once, so a stop() that clears it between the check and the post
            // cannot cause a null dereference. After stop() the chain ends.
            AmapHandler current = handler;
            if (current != null) {
                current.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public static LocationMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void onLocation(AmapLocation location) {
        // A null provider is counted under the key "null". Two fixes from one provider and one
        // from another give counts of 2 and 1.
        String provider = String.valueOf(location.getProvider());
        Integer count = counts.get(provider);
        counts.put(provider, count == null ? 1 : count + 1);
    }

    /**
     * A second start moves the monitor to the new looper.
     */
    public synchronized void start(AmapLooper looper, boolean fallback) {
        // Stopping first removes the old handler's pending task and resets the counts before
        // rescheduling.
        stop();
        this.fallback = fallback;
        handler = AmapContext.getHandlerThreadManager().createHandler(looper, null);
        handler.postDelayed(reportTask, PERIOD_MS);
    }

    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(reportTask);
            handler = null;
        }
        counts.clear();
    }
}
