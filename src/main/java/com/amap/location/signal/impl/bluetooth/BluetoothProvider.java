/*
 * Requests and cancellations run under this object's lock and manage three things together: the
 * listener-to-looper map, one repeating timer per listener on the work handler, and the platform
 * scan. The scan starts with the first successful request and stops once no timer is left, which
 * also clears the caches. Scan callbacks write the per-address caches under the devices monitor;
 * each timer reads them under the same monitor and hands a fresh list to its own listener through
 * LooperListeners.
 */
package com.amap.location.signal.impl.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.amap.location.device.ContextHolder;
import com.amap.location.signal.impl.util.LooperListeners;
import com.amap.location.signal.impl.util.PermissionUtils;
import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.signal.impl.util.ThreadUtils;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.bluetooth.AmapIBeacon;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.bluetooth.AmapBluetoothListener;
import com.amap.location.support.signal.bluetooth.AmapIBeaconListener;
import com.amap.location.support.signal.bluetooth.IBluetoothManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Bluetooth over one platform LE scan, which runs while anyone listens. Every advertisement is
 * kept as the latest from its device, and those carrying an iBeacon frame are parsed as well.
 * Each listener is then served on a timer with what was heard during its last period: plain
 * listeners every second with the types in their mask (1 scan results, 2 iBeacons), iBeacon
 * listeners at their own interval.
 */
public class BluetoothProvider implements IBluetoothManager {

    /**
     * Serves as both the timer delay and the look-back window of a report, so each report covers
     * roughly what was heard since the previous one.
     */
    static final long PLAIN_PERIOD_MS = 1000;

    /**
     * Apple's company id, under which iBeacon frames are advertised.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * The emptiness of timers, not of listeners, decides whether the scan keeps running.
     */
    private final LooperListeners<AmapBluetoothListener> listeners = new LooperListeners<AmapBluetoothListener>();
    private final Map<AmapBluetoothListener, Runnable> timers = new HashMap<AmapBluetoothListener, Runnable>();
    /**
     * The three address-keyed maps are guarded together by the devices monitor, because scan
     * callbacks and the timers need not share a thread.
     */
    private final Map<String, ScanResult> devices = new HashMap<String, ScanResult>();
    private final Map<String, AmapIBeacon> beacons = new HashMap<String, AmapIBeacon>();
    private final Map<String, Long> deviceTimes = new HashMap<String, Long>();
    /**
     * Set together with scanner in startScan and never cleared; a later start replaces it.
     */
    private Handler workHandler;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batch entry is folded in like a single result, replacing that address's
            // previous entry.
            for (ScanResult result : results) {
                onScanned(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged: scanner stays set, so startScan keeps returning true and the timers
            // find no new entries to report.
            ALLog.w("btprd", "scan failed " + errorCode);
        }
    };

    @Override
    public boolean addBluetoothChangedListener(AmapBluetoothListener listener, AmapLooper looper) {
        // The type mask is read again at every report, so a listener whose mask changes needs no
        // re-registration.
        return request(listener, looper, PLAIN_PERIOD_MS);
    }

    @Override
    public boolean removeBluetoothChangedListener(AmapBluetoothListener listener) {
        return cancel(listener);
    }

    /**
     * A null listener fails before request. Math.max keeps the period at least 1 ms: an interval
     * of 3000 gives a 3001 ms timer and look-back, an interval of -5 gives -4 and becomes 1.
     */
    @Override
    public boolean requestIBeaconUpdate(AmapIBeaconListener listener, AmapLooper looper) {
        // Its dispatcher passes an update on only once strictly more than the interval has passed
        // since the last one, so the timer runs 1 ms past the interval.
        return listener != null && request(listener, looper, Math.max(1, listener.getInterval() + 1));
    }

    @Override
    public boolean removeIBeaconUpdate(AmapIBeaconListener listener) {
        return cancel(listener);
    }

    /**
     * A listener asked for again keeps one timer, restarted with its current mask and period.
     */
    private synchronized boolean request(final AmapBluetoothListener listener, AmapLooper looper,
                                         final long periodMs) {
        // When the adapter is missing or off, nothing is registered and false is returned.
        // Starting the scan under this lock keeps two concurrent requests from starting two scans.
        if (listener == null || !startScan()) {
            return false;
        }
        // Registered before the timer is posted, so the first report already has a listener to
        // reach.
        listeners.put(listener, looper);
        // Removing the previous timer keeps one runnable per listener on the handler; without
        // this, repeating a request would double its reports.
        Runnable old = timers.remove(listener);
        if (old != null) {
            workHandler.removeCallbacks(old);
        }
        // Reposts itself after each report and runs until cancel removes this exact instance.
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                report(listener, periodMs);
                workHandler.postDelayed(this, periodMs);
            }
        };
        timers.put(listener, timer);
        // The first report comes one full period after the request, not at once.
        workHandler.postDelayed(timer, periodMs);
        return true;
    }

    private synchronized boolean cancel(AmapBluetoothListener listener) {
        // Tells only whether the listener was registered, not whether the scan stopped.
        boolean removed = listeners.remove(listener);
        Runnable timer = timers.remove(listener);
        if (timer != null) {
            workHandler.removeCallbacks(timer);
        }
        // Also reached for unknown listeners; stopScan returns at once when no scan is running.
        if (timers.isEmpty()) {
            stopScan();
        }
        return removed;
    }

    private boolean startScan() {
        // One platform scan serves every listener.
        if (scanner != null) {
            return true;
        }
        BluetoothAdapter adapter = adapter();
        // With Bluetooth off, the request fails and must be made again once it is on.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        try {
            BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                return false;
            }
            // No filters, so every nearby advertiser is reported, in low-latency mode.
            leScanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            scanner = leScanner;
            // Uses the work looper's Android looper, or the main looper when there is none. It is
            // created before request posts its first timer, which needs it.
            workHandler = new Handler(ThreadUtils.orMainLooper(
                    ThreadUtils.getAndroidLooper(AmapContext.getWorkLooper())));
            return true;
        } catch (Exception e) {
            // Scanning needs the Bluetooth scan permission from API 31.
            ALLog.w("btprd", "", e);
            return false;
        }
    }

    private void stopScan() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            ALLog.d(e);
        }
        // Clearing the caches keeps a restarted scan from reporting devices heard during an
        // earlier one.
        scanner = null;
        synchronized (devices) {
            devices.clear();
            deviceTimes.clear();
            beacons.clear();
        }
    }

    private void onScanned(ScanResult result) {
        // Without a device there is no address to key the entry, so the result is dropped.
        if (result == null || result.getDevice() == null) {
            return;
        }
        // The elapsed-realtime stamp, not wall time, is what report and beaconsSince compare
        // against. Parsing happens before the lock is taken, which keeps the locked part short.
        long now = AmapContext.getPlatformStatus().getElapsedRealtime();
        String address = result.getDevice().getAddress();
        AmapIBeacon beacon = parseIBeacon(result, now);
        synchronized (devices) {
            devices.put(address, result);
            deviceTimes.put(address, now);
            // A device whose newer advertisement has no iBeacon frame keeps its older beacon entry
            // and that entry's older time.
            if (beacon != null) {
                beacons.put(address, beacon);
            }
        }
    }

    private void report(AmapBluetoothListener listener, long periodMs) {
        // With now 50000 and a period of 1000, since is 49000, and entries stamped at 49000 or
        // later are included.
        long since = AmapContext.getPlatformStatus().getElapsedRealtime() - periodMs;
        int type = listener.getBluetoothType();
        // Bit tests on the mask: type 3 gets both lists, type 0 gets nothing.
        if ((type & 1) == 1) {
            final List<ScanResult> heard = new ArrayList<ScanResult>();
            synchronized (devices) {
                for (Map.Entry<String, ScanResult> entry : devices.entrySet()) {
                    // Both maps are written together under this monitor, so every devices key has
                    // a time and unboxing never meets null.
                    if (deviceTimes.get(entry.getKey()) >= since) {
                        heard.add(entry.getValue());
                    }
                }
            }
            deliver(listener, 1, heard);
        }
        if ((type & 2) == 2) {
            deliver(listener, 2, beaconsSince(since));
        }
    }

    private void deliver(final AmapBluetoothListener target, final int type, final List list) {
        // A period with nothing heard produces no call at all, never an empty list.
        if (list.isEmpty()) {
            return;
        }
        // The consumer is handed to the registered listeners, and the identity check limits this
        // report to the listener whose timer fired.
        listeners.post(new Consumer<AmapBluetoothListener>() {
            @Override
            public void accept(AmapBluetoothListener listener) {
                if (listener == target) {
                    listener.onBluetoothChanged(type, list);
                }
            }
        });
    }

    private List<AmapIBeacon> beaconsSince(long since) {
        List<AmapIBeacon> heard = new ArrayList<AmapIBeacon>();
        synchronized (devices) {
            for (AmapIBeacon beacon : beacons.values()) {
                // Beacons are not pruned until the scan stops, so this time filter is what ages
                // them out.
                if (beacon.time >= since) {
                    heard.add(beacon);
                }
            }
        }
        return heard;
    }

    /**
     * The iBeacon frame: 0x02 0x15, a 16-byte UUID, 2-byte major, 2-byte minor (both big endian)
     * and the signed power at 1 m.
     */
    static AmapIBeacon parseIBeacon(ScanResult result, long now) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // 23 bytes = 2 header + 16 UUID + 2 major + 2 minor + 1 power; anything shorter or with
        // another prefix is not parsed.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before the bytes at indexes 6, 8, 10 and 12 give the 8-4-4-4-12 grouping, 36
            // characters in all.
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", data[i] & 0xFF));
        }
        // Bytes 0x01 0x02 give 258; masking with 0xFF keeps bytes of 0x80 and above from turning
        // negative.
        int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        long mac;
        try {
            // Six colon-separated hex pairs become one 48-bit value; an address that isn't hex
            // falls back to 0.
            mac = Long.parseLong(result.getDevice().getAddress().replace(":", ""), 16);
        } catch (NumberFormatException e) {
            mac = 0;
        }
        // data[22] is passed as a signed byte, so 0xC5 arrives as -59.
        return new AmapIBeacon(mac, uuid.toString(), major, minor, data[22], result.getRssi(), now);
    }

    /**
     * The iBeacons heard within the last validity milliseconds.
     */
    @Override
    public List getIBeaconNow(int validity) {
        // A validity of 5000 returns what was heard in the last five seconds. The result is empty
        // when no scan runs, because stopScan clears the beacons.
        return beaconsSince(AmapContext.getPlatformStatus().getElapsedRealtime() - validity);
    }

    @Override
    public boolean hasBluetoothPermission() {
        // From API 31 scanning falls under BLUETOOTH_SCAN; earlier versions check BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionUtils.hasPermission(Manifest.permission.BLUETOOTH_SCAN);
        }
        return PermissionUtils.hasPermission(Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Override
    public boolean isBluetoothEnable() {
        Context context = ContextHolder.getContext();
        // Means the device has an adapter and LE hardware, not that the radio is on; isBluetoothOn
        // answers that.
        return context != null && adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = adapter();
        // A thrown exception is logged and read as off.
        try {
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            ALLog.d(e);
            return false;
        }
    }

    private static BluetoothAdapter adapter() {
        // A missing service or adapter gives null, which every caller treats as unavailable.
        BluetoothManager manager = (BluetoothManager) SystemServices.get(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
