/*
 * Walks the library's public entry points in order under Robolectric. The context is set before
 * the signal manager is requested, and the three listeners are registered on a handler over the
 * main looper. settle runs the library's work looper and the main looper after each step, so
 * callbacks print before the next platform event is simulated. Nothing is asserted; all output
 * goes to standard out.
 */
package com.amap.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.ISignalManager;
import com.amap.location.support.signal.gnss.AmapLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.List;

/**
 * The location library in use: a caller sets the context, asks for GNSS fixes, Wi-Fi scans and
 * location-switch changes, and prints what reaches it while the platform reports a fix, a scan
 * and the switch going off.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before any of the library's managers are requested below.
        ContextHolder.setContext(app);
        // Every listener below is registered with this handler, so its callbacks run when settle
        // idles the main looper.
        AmapLooper mine = new AmapLooper(Looper.getMainLooper());
        ISignalManager signals = AmapContext.getSignalManager();

        AmapLocationListener fixes = new AmapLocationListener("example") {
            public void onLocationChanged(AmapLocation location) {
                System.out.println("GNSS fix: " + location.getLatitude() + "," + location.getLongitude()
                        + " ±" + location.getAccuracy() + " m at " + location.getLocationUtcTime());
            }
            public void onProviderDisabled(String provider) { System.out.println("provider off: " + provider); }
            public void onProviderEnabled(String provider) { System.out.println("provider on: " + provider); }
            public void onStatusChanged(String provider, int status) { }
        };
        // Requests GNSS fixes at least 1000 ms apart.
        fixes.setMinTime(1000);
        signals.getGnss().requestGnssUpdates(fixes, mine);
        signals.getWifi().addWifiChangedListener((list, success) -> {
            // The listener receives an untyped list, so each element is cast to AmapWifi. The MAC
            // is held as a long and is printed in hex.
            for (Object o : list) {
                AmapWifi ap = (AmapWifi) o;
                System.out.println("Wi-Fi: " + ap.ssid + " " + Long.toHexString(ap.mac) + " " + ap.rssi + " dBm");
            }
        }, mine);
        signals.getPhoneStat().addStatusListener(new com.amap.location.support.signal.status.PhoneStatListener() {
            public long getAction() { return 1; }
            public void onChange(long action, org.json.JSONObject data) { System.out.println("location switch: " + data); }
        }, mine);
        // Lets the registrations reach the platform before any event is simulated.
        settle();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A 5 m GPS fix stamped with both wall time and elapsed-realtime nanoseconds, so the
        // platform sees it as current.
        location.setLatitude(39.9087);
        location.setLongitude(116.3975);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);

        // The SSID is quoted, the way the platform reports it. The broadcast that follows, with
        // EXTRA_RESULTS_UPDATED true, announces that fresh scan results are available.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
                new WifiScanResultBuilder().setSsid("\"lobby\"").setBssid("0a:1b:2c:3d:4e:5f")
                        .setRssi(-55).setFrequency(5180).build()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        settle();

        // Turns the device's location switch off, which is the change the phone-state listener was
        // registered for.
        shadowOf(locationManager).setLocationEnabled(false);
        settle();
    }

    private static void settle() {
        // Idles both loopers three times, because a task run on one looper can post to the other,
        // and a single pass could leave that work queued.
        for (int i = 0; i < 3; i++) {
            shadowOf(AmapContext.getWorkLooper().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
