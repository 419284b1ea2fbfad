/*
 * Wi-Fi access for the library: scan listeners served on a chosen looper, the connected access
 * point, the latest scan results, the Wi-Fi standard, and whether Wi-Fi or background scanning is
 * available.
 */
package com.amap.location.support.signal.wifi;

import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.handler.AmapLooper;

import java.util.List;

public interface IWifiManager {

    boolean addWifiChangedListener(AmapWifiListener listener, AmapLooper looper);

    boolean removeWifiChangedListener(AmapWifiListener listener);

    AmapWifi getConnectionInfo();

    /**
     * The latest scan as AmapWifi entries.
     */
    List getScanResults();

    int getWifiStandard();

    boolean isScanAlwaysAvailable();

    boolean isWifiEnabled();

    boolean startScan();
}
