/*
 * Drives the location guarder singleton on the work looper's simulated clock and checks the status
 * reports it hands to its callback. Each test clears the singleton and starts it with a callback
 * that appends to reports. It then moves the looper forward with idleFor so that timed reports
 * fire. Between those steps it changes permissions, the location setting, connectivity or the
 * fixes it feeds in. Assertions read the newest report's typeCode, errorCode and statusCode, and
 * tearDown stops the guarder so its timers do not carry into the next test.
 */
package com.amap.location.support.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The platform clock class is instrumented so that its wall clock follows the looper's time.
@Config(instrumentedPackages = "com.amap.location.support.platform")
public class LocationGuarderTest extends AmapSignalTestBase {
    /**
     * Every status the guarder reports, oldest first; last() reads the newest and throws if none
     * has arrived yet.
     */
    private final List<LocationGuarderStatus> reports = new ArrayList<>();
    private ShadowLooper work;

    @Before
    public void setUp() {
        // The guarder's handler sits on the work looper of the library it was built with.
        LocationGuarder.sInstance = null;
        // With both location permissions denied, the first report carries errorCode -100, as
        // reportsFollowThePhoneAndTheFixes checks.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tests move this looper's clock forward with idleFor, which runs the timed reports that
        // fall due in that span.
        work = shadowOf(AmapContext.getWorkLooper().getLooper());
    }

    @After
    public void tearDown() {
        // Every test starts the singleton, so getInstance here returns the guarder that test ran
        // and stops it.
        LocationGuarder.getInstance().stop();
    }

    private static AmapLocation fix(String provider, float accuracy) {
        // Only provider and accuracy vary between the fixes the tests feed in; the other
        // constructor values stay fixed.
        AmapLocation location = new AmapLocation(provider, 0, -999);
        location.setAccuracy(accuracy);
        return location;
    }

    private LocationGuarderStatus last() {
        return reports.get(reports.size() - 1);
    }

    @Test
    public void reportsFollowThePhoneAndTheFixes() {
        LocationGuarder guarder = LocationGuarder.getInstance();
        guarder.start(reports::add);
        // Three seconds of looper time are enough for the first report, while both permissions are
        // still denied.
        work.idleFor(3, TimeUnit.SECONDS);
        assertEquals(1, reports.size());
        assertEquals(-1, last().typeCode);
        assertEquals(-100, last().errorCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting fine permission while location is switched off changes the error from -100 to
        // -200 at the next report.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        work.idleFor(5, TimeUnit.SECONDS);
        assertEquals(-200, last().errorCode);

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        work.idleFor(1, TimeUnit.SECONDS);
        // A GPS fix with accuracy 5, fed in 9 s after start, shows in the third report by 13 s as
        // type 201 with error 1.
        guarder.onSetLocation(fix("gps", 5));
        work.idleFor(4, TimeUnit.SECONDS);
        assertEquals(3, reports.size());
        assertEquals(201, last().typeCode);
        assertEquals(1, last().errorCode);
        // getGuarderStatus returns the very object last passed to the callback.
        assertSame(last(), guarder.getGuarderStatus());
    }

    @Test
    public void statusCarriesTheKindOfDataConnection() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The LTE data type and the cellular transport are set before start, so the first report
        // already sees mobile data.
        connectBy(connectivity, NetworkCapabilities.TRANSPORT_CELLULAR);
        LocationGuarder.getInstance().start(reports::add);
        // After 3 s the first report is read; masking statusCode with 48, which is 32 | 16, keeps
        // only the two connection-kind bits.
        work.idleFor(3, TimeUnit.SECONDS);
        // 32 is mobile data, 16 Wi-Fi.
        assertEquals(32, last().statusCode & 48);
        // Switching the transport to Wi-Fi shows up in the report that falls within the next 5 s.
        connectBy(connectivity, NetworkCapabilities.TRANSPORT_WIFI);
        work.idleFor(5, TimeUnit.SECONDS);
        assertEquals(16, last().statusCode & 48);
    }

    private static void connectBy(ConnectivityManager connectivity, int transport) {
        // Builds capabilities carrying only the one transport and sets them on the current active
        // network, replacing what the shadow reported before.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void typeCodeRules() {
        LocationGuarder guarder = LocationGuarder.getInstance();
        guarder.start(reports::add);
        work.idleFor(2, TimeUnit.SECONDS);
        // A network fix with accuracy 120, fed in 2 s after start, gives type 401 in the report
        // checked at 3 s.
        guarder.onSetLocation(fix("network", 120));
        work.idleFor(1, TimeUnit.SECONDS);
        assertEquals(401, last().typeCode);
        // A sub-location holds 101 against main fixes for 2.5 s.
        work.idleFor(1, TimeUnit.SECONDS);
        // The sub-location lands at 4 s and the GPS fix at 6 s, inside the 2.5 s hold, so the
        // report checked at 8 s keeps type 101.
        guarder.onSetSubLocation(new Location(14));
        work.idleFor(2, TimeUnit.SECONDS);
        guarder.onSetLocation(fix("gps", 30));
        work.idleFor(2, TimeUnit.SECONDS);
        assertEquals(101, last().typeCode);
        work.idleFor(1, TimeUnit.SECONDS);
        // A second GPS fix with accuracy 30 at 9 s, 5 s after the sub-location, reports 202,
        // whereas the accuracy-5 fix in the first test gave 201.
        guarder.onSetLocation(fix("gps", 30));
        work.idleFor(4, TimeUnit.SECONDS);
        assertEquals(202, last().typeCode);
        // Nothing new for more than 5 s.
        work.idleFor(5, TimeUnit.SECONDS);
        assertEquals(-1, last().typeCode);
    }
}
