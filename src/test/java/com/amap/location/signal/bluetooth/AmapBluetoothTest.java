/*
 * Feeds fake BLE scan results into the scan callback the library registers, and checks how the
 * Bluetooth manager splits them by listener type and paces iBeacon listeners. Plain listeners are
 * added with a type mask, an iBeacon listener asks for an interval, and each test steps the fake
 * wall clock so PlatformStatus times can be compared with that interval.
 */
package com.amap.location.signal.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.*;
import android.content.Context;
import android.os.SystemClock;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.bluetooth.AmapIBeacon;
import com.amap.location.support.signal.bluetooth.*;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * iBeacon delivery is throttled on the wall clock, which Robolectric fakes only inside
 * instrumented classes.
 */
@Config(instrumentedPackages = "com.amap.location.support.platform")
public class AmapBluetoothTest extends AmapSignalTestBase {

    /**
     * A raw advertisement passed to ScanRecord.parseFromBytes; the first test expects it to yield
     * the UUID, major, minor and txPower it asserts.
     */
    static byte[] IBEACON = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            (byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2, 0x4F, (byte) 0xB1,
            (byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, 0x25,
            0x27, 0x11, 0x00, 0x2A, (byte) 0xC5};

    final List<String> got = new ArrayList<>();

    /**
     * Records each call as name, delivered type and list size, for example "devices 1 2".
     */
    AmapBluetoothListener plain(String name, int type) {
        return new AmapBluetoothListener() {
            public int getBluetoothType() { return type; }
            public void onBluetoothChanged(int t, List list) { got.add(name + " " + t + " " + list.size()); }
        };
    }

    @Test
    public void typeMaskSelectsResultsAndIBeaconsComeAtTheirInterval() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        IBluetoothManager bluetooth = AmapContext.getSignalManager().getBluetooth();
        // Both plain listeners must be accepted; their masks 1 and 2 decide which results each
        // receives.
        assertTrue(bluetooth.addBluetoothChangedListener(plain("devices", 1), main));
        assertTrue(bluetooth.addBluetoothChangedListener(plain("beacons", 2), main));
        List<Long> beaconTimes = new ArrayList<>();
        List<AmapIBeacon> beacons = new ArrayList<>();
        assertTrue(bluetooth.requestIBeaconUpdate(new AmapIBeaconListener() {
            public long getInterval() { return 2000; }
            public int getBluetoothType() { return 2; }
            public void onBluetoothChanged(int t, List list) {
                // PlatformStatus sits in the instrumented package, so this reads the faked clock
                // that advanceBy moves.
                beaconTimes.add(AmapContext.getPlatformStatus().getCurrentTimeMillis());
                beacons.addAll(list);
            }
        }, main));
        idle();
        // Only there once idle has let the registrations start a scan.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        for (int second = 0; second < 6; second++) {
            scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                    ScanRecord.parseFromBytes(IBEACON), -70, SystemClock.elapsedRealtimeNanos()));
            // A short record that, per the assertion below, only the type 1 listener receives.
            scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
                    ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -80, SystemClock.elapsedRealtimeNanos()));
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            idle();
            if (second == 0) {
                // After the first second, type 1 got both results and type 2 got only the iBeacon.
                assertEquals(List.of("devices 1 2", "beacons 2 1"), got);
            }
        }

        // The first delivered beacon also carries the RSSI of the scan result it came from, -70.
        AmapIBeacon beacon = beacons.get(0);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", beacon.uuid);
        assertEquals(10001, beacon.major);
        assertEquals(42, beacon.minor);
        assertEquals(-59, beacon.txPower);
        assertEquals(-70, beacon.rssi);
        // Six one-second steps against a 2000 ms interval leave room for at least two deliveries,
        // and every gap must exceed the interval.
        assertTrue(beaconTimes.size() >= 2);
        for (int i = 1; i < beaconTimes.size(); i++) {
            assertTrue(beaconTimes.get(i) - beaconTimes.get(i - 1) > 2000);
        }
    }

    @Test
    public void anIBeaconListenerGetsAScanEachInterval() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Long> times = new ArrayList<>();
        assertTrue(AmapContext.getSignalManager().getBluetooth().requestIBeaconUpdate(new AmapIBeaconListener() {
            public long getInterval() { return 1500; }
            public int getBluetoothType() { return 2; }
            public void onBluetoothChanged(int t, List list) {
                times.add(AmapContext.getPlatformStatus().getCurrentTimeMillis());
            }
        }, main));
        idle();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // 65 steps of 100 ms cover 6.5 s; deliveries at 1.6, 3.2, 4.8 and 6.4 s make the 4 counted
        // below.
        for (int i = 0; i < 65; i++) {
            scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                    ScanRecord.parseFromBytes(IBEACON), -70, SystemClock.elapsedRealtimeNanos()));
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            idle();
        }
        // Stepped by 100 ms, each 1.5 s timer runs at the next step: updates come every 1.6 s.
        assertEquals(4, times.size());
    }
}
