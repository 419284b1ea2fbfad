/*
 * Stores the cloud flag "gnssReset" in the cloud manager's preferences and swaps in a
 * GnssManagerImpl that counts resetGnssRequest calls. It then keeps a GNSS request open and
 * toggles providers through LocationManager's shadow to count the resets.
 */
package com.amap.location.signal.gnss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.signal.impl.gnss.GnssManagerImpl;
import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.cloud.AmapCloudManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class AmapGnssResetTest extends AmapSignalTestBase {

    int resets;

    /**
     * With the cloud's "gnssReset" on, GNSS restarts once when it comes back on after being off,
     * and not again on later mode changes while it stays on.
     */
    @Test
    public void locationModeChangeResetsGnssOnlyAfterAnOffState() {
        // Written and committed before anything below reads the cloud preferences.
        app.getSharedPreferences(AmapCloudManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("gnssReset", true).commit();
        // Set on the proxy the base class cleared, before getGnss, so the request below goes
        // through this counting subclass.
        GnssProxy.getInstance().provider = new GnssManagerImpl() {
            @Override
            public void resetGnssRequest() {
                resets++;
                super.resetGnssRequest();
            }
        };
        ShadowLocationManager platform = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Keeps a GNSS request open while providers change; its fixes are not checked.
        AmapContext.getSignalManager().getGnss()
                .requestGnssUpdates(new AmapGnssTest.Recorder("nav", 1000, 0, false), main);
        idle();

        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals(1, resets);

        // Toggling only the network provider leaves GPS on, so the count stays at 1.
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        idle();
        assertEquals(1, resets);
    }
}
