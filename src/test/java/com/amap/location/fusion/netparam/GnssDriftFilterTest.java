/*
 * Tests GnssDriftFilter against a GnssProvider, reading the provider's algos map to see which
 * algorithm keys are attached. start and startDrift attach 1 and 3, and stopping removes them all.
 * A drifting pair of fixes attaches 2 for three seconds counted from the drift. drifts() applies
 * the rules to single pairs of fixes.
 */
package com.amap.location.fusion.netparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.location.gnss.GnssProvider;
import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.bean.location.AmapLocation;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class GnssDriftFilterTest extends AmapSignalTestBase {
    private static AmapLocation fix(long time, double lon, float speedMs) {
        // Latitude is pinned at 39.9, so the distance between two fixes comes only from their
        // longitude change.
        AmapLocation location = new AmapLocation("gps", 0, -999);
        location.setLongitude(lon);
        location.setLatitude(39.9);
        location.setSpeed(speedMs);
        location.setLocationUtcTime(time);
        return location;
    }

    @Test
    public void driftAttachesAlgorithmTwoForThreeSeconds() {
        GnssProvider provider = new GnssProvider(main);
        GnssDriftFilter filter = new GnssDriftFilter(provider, null, main);
        filter.start();
        filter.startDrift();
        assertEquals(Arrays.asList(1, 3), Arrays.asList(provider.algos.keySet().toArray()));
        filter.stopDrift();
        filter.stop();
        // Stopping drift and then the filter leaves no algorithm attached.
        assertTrue(provider.algos.isEmpty());

        // The first fix only seeds the filter; drift is judged on the next one.
        filter.onLocation(fix(0, 116.0, 20));
        // About 2.6 km in 10 s while reporting 72 km/h.
        filter.onLocation(fix(10000, 116.03, 20));
        // 0.03° of longitude at latitude 39.9 is about 2.56 km in 10 s, near 256 m/s against a
        // reported 20 m/s, so algorithm 2 is attached.
        assertTrue(provider.algos.containsKey(2));
        // 2000 ms of the 3000 ms window pass.
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        // A plain fix keeps the algorithm but doesn't extend its time.
        filter.onLocation(fix(11000, 116.03023, 20));
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        // At 2999 ms after the drift, the algorithm is still attached. One more millisecond
        // reaches 3000 and removes it, showing that the plain fix at 11000 did not restart the
        // timer.
        assertTrue(provider.algos.containsKey(2));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertFalse(provider.algos.containsKey(2));
    }

    private boolean drifts(AmapLocation first, AmapLocation second) {
        GnssProvider provider = new GnssProvider(main);
        GnssDriftFilter filter = new GnssDriftFilter(provider, null, main);
        filter.onLocation(first);
        filter.onLocation(second);
        // The result is read first, and algorithm 2 is then removed so the provider is not left
        // with it.
        boolean drift = provider.algos.containsKey(2);
        provider.removeAlgo(2);
        return drift;
    }

    @Test
    public void driftRules() {
        // Slow on both ends is never drift, however far the jump.
        assertFalse(drifts(fix(0, 116.0, 2), fix(10000, 116.5, 2)));
        // A gap longer than maxTimeGapSeconds.
        assertTrue(drifts(fix(0, 116.0, 20), fix(11000, 116.0025, 20)));
        // Reported speed jumps 72 -> 18 km/h while the moved distance matches their mean.
        assertTrue(drifts(fix(0, 116.0, 20), fix(10000, 116.00146, 5)));
        // Steady 72 km/h matching the moved distance.
        assertFalse(drifts(fix(0, 116.0, 20), fix(10000, 116.00234, 20)));
    }
}
