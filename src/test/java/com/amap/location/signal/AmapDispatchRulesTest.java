/*
 * Checks the Wi-Fi dispatcher's fan-out: a listener that throws does not keep the others from the
 * update, and a listener removed after the change is dispatched but before the main looper
 * delivers it gets nothing.
 */
package com.amap.location.signal;

import static org.junit.Assert.assertEquals;

import com.amap.location.signal.wifi.WifiDispatcher;
import com.amap.location.support.AmapContext;
import com.amap.location.support.signal.wifi.AmapWifiListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AmapDispatchRulesTest extends AmapSignalTestBase {

    final List<String> got = new ArrayList<>();

    @Test
    public void failingOrRemovedListenersDoNotDisturbTheOthers() {
        WifiDispatcher wifi = (WifiDispatcher) AmapContext.getSignalManager().getWifi();
        wifi.addWifiChangedListener((list, success) -> {
            throw new IllegalStateException("listener bug");
        }, main);
        wifi.addWifiChangedListener((list, success) -> got.add("kept " + list.size()), main);
        AmapWifiListener leaving = (list, success) -> got.add("removed");
        wifi.addWifiChangedListener(leaving, main);

        wifi.onWifiInfoChanged(new ArrayList<>(List.of("ap")), true);
        // Removed before idle runs the queued delivery, so "removed" must never appear.
        wifi.removeWifiChangedListener(leaving);
        idle();
        assertEquals(List.of("kept 1"), got);
    }
}
