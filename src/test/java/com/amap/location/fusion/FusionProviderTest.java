/*
 * Drives a FusionProvider built on the recording main listener through a single main request of
 * type 1. A simulated GPS fix and a disabled provider reach the listener in that order, and a
 * loc-timeout status follows after twenty idle seconds. Nothing arrives after removeFromMain.
 * After setEnabled(false), request types 4, 8 and -1 raise IllegalArgumentException.
 */
package com.amap.location.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.signal.gnss.AmapLocationListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FusionProviderTest extends AmapSignalTestBase {
    /**
     * Each callback appends a tag here, so a single list records both what arrived and in what
     * order.
     */
    private final List<String> events = new ArrayList<>();
    private final AmapLocationListener mainListener = new AmapLocationListener("main") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            events.add("fix " + location.getLatitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            events.add("off " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            events.add("on " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            events.add("status " + provider);
        }
    };

    private static Location gpsFix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are current, so the fix does not look stale.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void mainRequestDeliversGpsThenTimesOut() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        FusionProvider provider = new FusionProvider(mainListener, true, main);
        provider.requestFromMain(1, 1000, 0, false, false);
        // Lets the request reach the location manager before the fix is simulated.
        idle();
        shadowOf(manager).simulateLocation(gpsFix(39.9));
        idle();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(Arrays.asList("fix 39.9", "off gps"), events);

        // Twenty seconds of main-looper time lets the request's timeout fire and report the
        // loc-timeout status.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertTrue(events.contains("status loc-timeout"));

        events.clear();
        // After removal, neither re-enabling GPS nor a new fix reaches the listener, so the list
        // stays empty.
        provider.removeFromMain();
        idle();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(gpsFix(40.0));
        idle();
        assertEquals(0, events.size());

        provider.setEnabled(false);
        assertEquals(false, provider.enabled);
        // Each of these types must be refused; fail names any type that was accepted.
        for (int type : new int[]{4, 8, -1}) {
            try {
                provider.requestFromMain(type, 1000, 0, false, false);
                fail("type " + type);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
