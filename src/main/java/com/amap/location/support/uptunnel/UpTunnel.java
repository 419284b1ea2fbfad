package com.amap.location.support.uptunnel;

import android.os.SystemClock;

import com.amap.location.support.log.ALLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics tunnel. Counters add up per id; events are logged, and an event with a minimum
 * interval is dropped while its id was reported less than that long ago.
 */
public class UpTunnel {

    private static final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
    private static final Map<Integer, Long> lastEventTimes = new HashMap<Integer, Long>();

    public static void addCount(int id) {
        synchronized (counts) {
            Integer count = counts.get(id);
            counts.put(id, count == null ? 1 : count + 1);
        }
    }

    public static void reportEvent(int id, byte[] data) {
        reportEvent(id, data, 0);
    }

    public static void reportEvent(int id, byte[] data, int minIntervalMs) {
        long now = SystemClock.elapsedRealtime();
        synchronized (lastEventTimes) {
            Long last = lastEventTimes.get(id);
            if (minIntervalMs > 0 && last != null && now - last < minIntervalMs) {
                return;
            }
            lastEventTimes.put(id, now);
        }
        ALLog.i("uptunnel", id + ":" + (data == null ? "" : new String(data)));
    }
}
