/*
 * Serves Wi-Fi data from the platform WifiManager: connection info, scan results, standard and
 * switches are read on each call, while scan broadcasts are pushed to listeners. One receiver is
 * registered when the first listener is added and unregistered when the last is removed, and
 * receiverRegistered, kept under this object's monitor, records which. Each broadcast reads the
 * scan list once and posts that list to every listener on its own looper.
 */
package com.amap.location.signal.impl.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.amap.location.signal.impl.util.LooperListeners;
import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.signal.impl.util.ThreadUtils;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.wifi.AmapWifiListener;
import com.amap.location.support.signal.wifi.IWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Wi-Fi over the platform WifiManager. While anyone listens, the scan-results broadcast is
 * received on the work looper and each listener gets the scan as AmapWifi entries.
 */
public class WifiProvider implements IWifiManager {

    private final LooperListeners<AmapWifiListener> listeners = new LooperListeners<AmapWifiListener>();
    /**
     * True while scanReceiver is registered; read and written only inside the synchronized add and
     * remove.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Platforms before API 23 send no flag; their broadcast always means fresh results.
            final boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
            // Results are read once on the receiving thread, and the same list object goes to
            // every listener.
            final List<AmapWifi> wifiList = getScanResults();
            listeners.post(new Consumer<AmapWifiListener>() {
                @Override
                public void accept(AmapWifiListener listener) {
                    listener.onWifiInfoChanged(wifiList, success);
                }
            });
        }
    };

    @Override
    public synchronized boolean addWifiChangedListener(AmapWifiListener listener, AmapLooper looper) {
        if (listener == null) {
            return false;
        }
        // If registering fails for lack of a context, the listener is not stored and false is
        // returned, so a later add tries again.
        if (!receiverRegistered) {
            Handler handler = new Handler(ThreadUtils.orMainLooper(
                    ThreadUtils.getAndroidLooper(AmapContext.getWorkLooper())));
            receiverRegistered = SystemServices.registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), handler);
        }
        if (receiverRegistered) {
            listeners.put(listener, looper);
        }
        return receiverRegistered;
    }

    @Override
    public synchronized boolean removeWifiChangedListener(AmapWifiListener listener) {
        boolean removed = listeners.remove(listener);
        // The receiver stays registered while any listener remains.
        if (listeners.isEmpty() && receiverRegistered) {
            try {
                SystemServices.unregisterReceiver(scanReceiver);
            } catch (Exception e) {
                ALLog.d(e);
            }
            receiverRegistered = false;
        }
        return removed;
    }

    /**
     * Null when not connected.
     */
    @Override
    public AmapWifi getConnectionInfo() {
        try {
            WifiInfo info = wifiManager().getConnectionInfo();
            // A missing BSSID or network id -1 means no current association, so null is returned.
            if (info == null || info.getBSSID() == null || info.getNetworkId() == -1) {
                return null;
            }
            String ssid = info.getSSID();
            // Quoted SSIDs lose their quotes, e.g. "\"home\"" becomes "home"; the length check
            // keeps a lone quote from being cut to an invalid range.
            if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // The timestamp is the platform clock now, not the connection time.
            return new AmapWifi(macToLong(info.getBSSID()), ssid, info.getRssi(), info.getFrequency(),
                    AmapContext.getPlatformStatus().getElapsedRealtime());
        } catch (Exception e) {
            ALLog.w("wifiprd", "", e);
            return null;
        }
    }

    /**
     * Empty when the platform refuses (no location permission) or has no scan.
     */
    @Override
    public List<AmapWifi> getScanResults() {
        List<AmapWifi> wifiList = new ArrayList<AmapWifi>();
        try {
            List<ScanResult> results = wifiManager().getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    // ScanResult.timestamp is microseconds since boot, so dividing by 1000 gives
                    // milliseconds, e.g. 5,000,000 becomes 5000.
                    wifiList.add(new AmapWifi(macToLong(result.BSSID), result.SSID, result.level,
                            result.frequency, result.timestamp / 1000));
                }
            }
        } catch (Exception e) {
            ALLog.w("wifiprd", "", e);
        }
        return wifiList;
    }

    /**
     * ScanResult.WIFI_STANDARD_* of the connection; 0 (unknown) before API 30.
     */
    @Override
    public int getWifiStandard() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WifiInfo info = wifiManager().getConnectionInfo();
                return info == null ? 0 : info.getWifiStandard();
            }
        } catch (Exception e) {
            ALLog.d(e);
        }
        return 0;
    }

    @Override
    public boolean isScanAlwaysAvailable() {
        try {
            return wifiManager().isScanAlwaysAvailable();
        } catch (Exception e) {
            ALLog.d(e);
            return false;
        }
    }

    @Override
    public boolean isWifiEnabled() {
        try {
            return wifiManager().isWifiEnabled();
        } catch (Exception e) {
            ALLog.d(e);
            return false;
        }
    }

    @Override
    public boolean startScan() {
        // The platform may refuse or throttle the request and return false; results arrive later
        // through the scan broadcast.
        try {
            return wifiManager().startScan();
        } catch (Exception e) {
            ALLog.w("wifiprd", "", e);
            return false;
        }
    }

    /**
     * Null without a context; callers then throw a NullPointerException inside their try blocks
     * and return their fallback values.
     */
    private static WifiManager wifiManager() {
        return (WifiManager) SystemServices.get(Context.WIFI_SERVICE);
    }

    /**
     * "aa:bb:cc:dd:ee:ff" as the 48-bit number; 0 for anything that is not a MAC.
     */
    static long macToLong(String bssid) {
        if (bssid == null) {
            return 0;
        }
        try {
            // Removing colons leaves hex digits, e.g. "00:11:22:33:44:55" gives 0x001122334455;
            // non-hex text or values too large for a signed long throw and give 0.
            return Long.parseLong(bssid.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
