/*
 * Registers one Recorder for satellite status, NMEA, raw measurements and navigation messages,
 * plays each kind through LocationManager's shadow, and checks every callback's text in the events
 * list. It also checks that the satellite and measurement getters hold the latest data and read
 * null once 5001 ms pass on the main looper.
 */
package com.amap.location.signal.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.*;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.signal.impl.gnss.GnssManagerImpl;
import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.*;
import com.amap.location.support.signal.gnss.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.*;

public class AmapGnssRawTest extends AmapSignalTestBase {

    final List<String> events = new ArrayList<>();

    /**
     * Turns each callback into one string in events so a single sorted list can be compared.
     */
    class Recorder implements AmapSatelliteStatusListener, AmapNmeaListener, AmapGnssMeasurementListener,
            AmapGnssNavigationListener {
        public void onStarted() { events.add("started"); }
        public void onStopped() { events.add("stopped"); }
        public void onFirstFix(int ttff) { events.add("ttff " + ttff); }
        public void onSatelliteChanged(int used, float cn0, List<AmapSatellite> satellites) {
            // Index 2 is the BeiDou satellite; its system type is expected as 5.
            events.add("sats " + used + " " + cn0 + " " + satellites.size() + " " + satellites.get(2).getSystemType());
        }
        public void onNmeaReceived(long timestamp, String nmea) { events.add(timestamp + " " + nmea); }
        public void onGnssMeasurementsReceived(List measurements, AmapGnssClock clock) {
            events.add("rgm " + ((AmapGnssMeasurement) measurements.get(0)).svid + " " + clock.timeNanos);
        }
        public void onGnssNavigationMessageReceived(AmapGnssNavigation navigation) {
            events.add("nav " + navigation.svid + " " + navigation.data.length);
        }
        public void onStatusChanged(int status) { }
    }

    @Test
    public void satellitesNmeaMeasurementsAndNavigationReachListeners() {
        IGnssManager gnss = AmapContext.getSignalManager().getGnss();
        ShadowLocationManager platform = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Recorder recorder = new Recorder();
        gnss.registerSatelliteStatusCallback(recorder, main);
        gnss.addNmeaListener(recorder, main);
        gnss.registerGnssMeasurementsCallback(recorder, main);
        gnss.registerGnssNavigationMessageCallback(recorder, main);
        // Lets the registrations reach the platform before anything is simulated.
        idle();

        platform.simulateGnssStatusStarted();
        platform.simulateGnssStatusFirstFix(1234);
        // Only the two GPS satellites are used in the fix, so used is 2 and the mean cn0 is (30 +
        // 40) / 2 = 35.0; the unused BeiDou entry at 0 does not count.
        platform.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 40f, 120f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40f, 20f, 60f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 11, 0f, 10f, 10f, true, true, false, false, 0, false, 0)
                .build());
        // The low half of this timestamp is negative as an int.
        platform.simulateNmeaMessage("$GPGGA,1", 0x1_8000_0001L);
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setSvid(9);
        GnssClock clock = new GnssClock();
        clock.setTimeNanos(777);
        platform.simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(clock).setMeasurements(Collections.singletonList(measurement)).build());
        GnssNavigationMessage navigation = new GnssNavigationMessage();
        navigation.setSvid(5);
        // A 40-byte payload, so the event reads "nav 5 40".
        navigation.setData(new byte[40]);
        // The platform has no way to play a navigation message, so it is handed to the callback
        // that GnssManagerImpl registered.
        ((GnssManagerImpl) GnssProxy.getInstance().provider).navigationCallback
                .onGnssNavigationMessageReceived(navigation);
        idle();

        // Each kind keeps its order; the kinds travel separately.
        Collections.sort(events);
        // 6442450945 is 0x1_8000_0001 in full, so the NMEA timestamp arrives as a long with its
        // high bits intact.
        assertEquals(List.of("6442450945 $GPGGA,1", "nav 5 40", "rgm 9 777", "sats 2 35.0 3 5",
                "started", "ttff 1234"), events);
        assertEquals(3, gnss.getAmapSatellites().size());
        // Index 1 of the measurement getter holds the clock, carrying the 777 ns set above.
        assertEquals(clock.getTimeNanos(), ((AmapGnssClock) gnss.getAmapMeasurements()[1]).timeNanos);

        // With no new data, 5001 ms on the main looper clears both cached values.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertNull(gnss.getAmapSatellites());
        assertNull(gnss.getAmapMeasurements());
    }
}
