/*
 * Sets one scan result on WifiManager's shadow, sends the scan-results broadcast, and checks that
 * the Wi-Fi listener gets the success flag followed by the result converted to AmapWifi. It then
 * checks the enabled and scan getters against the platform.
 */
package com.amap.location.signal.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.signal.wifi.IWifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.ArrayList;
import java.util.List;

public class AmapWifiTest extends AmapSignalTestBase {

    @Test
    public void scanBroadcastReachesListenersAsAmapWifi() {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager platform = shadowOf(wifiManager);
        wifiManager.setWifiEnabled(true);
        platform.setScanResults(List.of(new WifiScanResultBuilder().setSsid("\"office\"")
                .setBssid("00:11:22:33:44:55").setRssi(-61).setFrequency(2412).build()));
        IWifiManager wifi = AmapContext.getSignalManager().getWifi();
        List<Object> got = new ArrayList<>();
        assertTrue(wifi.addWifiChangedListener((list, success) -> {
            got.add(success);
            got.addAll(list);
        }, main));
        idle();

        // EXTRA_RESULTS_UPDATED set to true is what arrives as success.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
        // One flag plus one access point.
        assertEquals(2, got.size());
        assertEquals(true, got.get(0));
        AmapWifi ap = (AmapWifi) got.get(1);
        // The BSSID's six bytes packed into a long, and below, the SSID with its surrounding
        // quotes removed.
        assertEquals(0x001122334455L, ap.mac);
        assertEquals("office", ap.ssid);
        assertEquals(-61, ap.rssi);
        assertEquals(2412, ap.frequency);

        assertTrue(wifi.isWifiEnabled());
        // A scan is accepted while Wi-Fi is on; turning it off shows up in the next isWifiEnabled
        // call.
        assertTrue(wifi.startScan());
        wifiManager.setWifiEnabled(false);
        assertEquals(false, wifi.isWifiEnabled());
    }
}
