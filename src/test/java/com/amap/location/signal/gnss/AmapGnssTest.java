/*
 * Registers four AmapLocationListener recorders: three through requestGnssUpdates with different
 * time, distance and mock settings, and one through requestPassiveUpdates. It then plays fixes
 * through LocationManager's shadow and counts what each keeps. It checks the fields copied into
 * AmapLocation, delivery on the main looper's thread, and that removed listeners stop receiving
 * while the rest carry on.
 */
package com.amap.location.signal.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.IGnssManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

public class AmapGnssTest extends AmapSignalTestBase {

    static class Recorder extends AmapLocationListener {
        final List<AmapLocation> fixes = new ArrayList<>();
        /**
         * Thread of the last delivery, compared with the looper passed at registration.
         */
        Thread thread;

        Recorder(String name, long minTime, double minDistance, boolean filterMock) {
            super(name);
            setMinTime(minTime);
            setMinDistance(minDistance);
            setFilterMock(filterMock);
        }

        public void onLocationChanged(AmapLocation location) {
            fixes.add(location);
            thread = Thread.currentThread();
        }

        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status) { }
    }

    ShadowLocationManager platform;

    /**
     * Builds a platform fix that differs only in provider, latitude and mock flag; longitude,
     * accuracy and UTC time are fixed so the copied fields of the first fix can be asserted.
     */
    void report(String provider, double lat, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(116.4);
        location.setAccuracy(7.5f);
        location.setTime(1_700_000_000_000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        platform.simulateLocation(location);
    }

    @Test
    public void fixesReachListenersThinnedAndFiltered() {
        platform = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        IGnssManager gnss = AmapContext.getSignalManager().getGnss();
        Recorder every = new Recorder("every", 0, 0, false);
        Recorder thinned = new Recorder("thinned", 5000, 50, false);
        Recorder noMock = new Recorder("noMock", 0, 0, true);
        Recorder passive = new Recorder("passive", 0, 0, false);
        assertTrue(gnss.requestGnssUpdates(every, main));
        assertTrue(gnss.requestGnssUpdates(thinned, main));
        assertTrue(gnss.requestGnssUpdates(noMock, main));
        assertTrue(gnss.requestPassiveUpdates(passive, main));
        idle();

        report("gps", 39.9, false);
        idle();
        AmapLocation got = every.fixes.get(0);
        assertEquals(39.9, got.getLatitude(), 0);
        assertEquals(116.4, got.getLongitude(), 0);
        assertEquals(7.5f, got.getAccuracy(), 0);
        assertEquals(1_700_000_000_000L, got.getLocationUtcTime());
        // Delivered on the main thread because main was passed at registration.
        assertSame(Looper.getMainLooper().getThread(), every.thread);

        // About 22 m away and at once: inside both of thinned's bounds. Then a mock fix about
        // 67 m from the last one thinned got.
        report("gps", 39.9002, false);
        report("gps", 39.9006, true);
        // every counts only the three gps reports, so this network fix does not reach the GNSS
        // listeners.
        report("network", 39.9006, false);
        idle();
        assertEquals(3, every.fixes.size());
        // thinned keeps the first fix and the mock one, which passes on distance alone with no
        // time elapsed; noMock keeps the two real gps fixes.
        assertEquals(2, thinned.fixes.size());
        assertEquals(2, noMock.fixes.size());
        assertEquals(3, passive.fixes.size());

        assertTrue(gnss.removeGnssUpdates(every));
        assertTrue(gnss.removePassiveUpdates(passive));
        // Of the three checked, only noMock is still registered, and with no limits it takes this
        // fix and goes to 3.
        report("gps", 39.91, false);
        idle();
        assertEquals(3, every.fixes.size());
        assertEquals(3, passive.fixes.size());
        assertEquals(3, noMock.fixes.size());
    }
}
