/*
 * Runs two timed tasks on the main looper under Robolectric's fake clock, counts how often their
 * step runnable fires, and checks when each task ends and what it releases.
 */
package com.amap.location.sdk.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.location.device.NetworkLocatorImpl;
import com.amap.location.sdk.scheduler.network.NetworkLocationTask;
import com.amap.location.sdk.scheduler.timed.RepeatingTask;
import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class BaseTaskTest extends AmapSignalTestBase {
    private int steps;
    /**
     * The step every task here runs; steps is reset before the one-shot part.
     */
    private final Runnable countStep = new Runnable() {
        @Override
        public void run() {
            steps++;
        }
    };

    @Test
    public void networkTaskStepsUntilItsDurationThenDetaches() {
        NetworkLocationTask task = new NetworkLocationTask(main, 1000, 300);
        NetworkLocatorImpl locator = (NetworkLocatorImpl) AmapContext.getNetworkLocator();
        locator.requestUpdates(task.locationListener, main);
        task.start(countStep);
        // With a 1000 ms duration and 300 ms steps, steps fall at 0, 300, 600 and 900 ms, so 999
        // ms gives 4 and the listener is still attached.
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(4, steps);
        assertTrue(locator.listeners.containsKey(task.locationListener));
        // Past the duration no step follows, and the task has taken its listener off the locator.
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        assertEquals(4, steps);
        assertFalse(locator.listeners.containsKey(task.locationListener));
    }

    @Test
    public void stopFinishesOnceAndOneShotRunsOnce() {
        // An array so the anonymous subclasses can raise a count the test reads.
        final int[] finishes = new int[1];
        RepeatingTask task = new RepeatingTask(main, 5000, 1000) {
            @Override
            public void onFinish() {
                finishes[0]++;
            }
        };
        task.start(countStep);
        // Steps at 0 and 1000 ms make 2; the double stop below must still call onFinish only once.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        task.stop();
        task.stop();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(2, steps);
        assertEquals(1, finishes[0]);

        steps = 0;
        RepeatingTask oneShot = new RepeatingTask(main, 5000, 0) {
            @Override
            public void onFinish() {
                finishes[0]++;
            }
        };
        oneShot.start(countStep);
        // An interval of 0 runs the step once and finishes by itself, raising finishes to 2 with
        // no stop call.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(1, steps);
        assertEquals(2, finishes[0]);
    }
}
