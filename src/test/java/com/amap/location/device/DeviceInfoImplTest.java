/*
 * Checks that DeviceInfoImpl answers device fields from Build and the context, and stores the IDs
 * it is given in shared preferences in a form other than the plain value. It also checks that a
 * new store reads those IDs back and that a flag can switch off the tid.
 */
package com.amap.location.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoImplTest {
    @Test
    public void answersFromPlatformAndKeepsIdsEncoded() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // Cleared so the next instance does not reuse a store left over from earlier.
        DeviceInfoImpl.storer = null;
        DeviceInfoImpl info = new DeviceInfoImpl(null);
        assertEquals(Build.BRAND, info.getBrand());
        assertEquals(Build.MODEL, info.getDeviceMode());
        assertEquals(Build.MANUFACTURER, info.getManufacturer());
        assertEquals("chat.chat99.chatpro", info.getPackageName());
        // Matches the SDK level that Robolectric runs this test under.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, info.getSystemVersionInt());
        assertEquals(Build.VERSION.RELEASE, info.getSystemVersionString());

        assertEquals("", info.getAdiu());
        info.setAdiu("adiu-1");
        info.setOaid("oaid-2");
        info.setTid("tid-3");
        SharedPreferences stored = app.getSharedPreferences("sp_common", Context.MODE_PRIVATE);
        assertNotNull(stored.getString("adiu", null));
        // The stored text differs from the value that was set, so the ID is not kept verbatim.
        assertNotEquals("adiu-1", stored.getString("adiu", null));

        // A fresh store reads what was saved.
        DeviceInfoImpl.storer = null;
        DeviceInfoImpl again = new DeviceInfoImpl(null);
        assertEquals("adiu-1", again.getAdiu());
        assertEquals("oaid-2", again.getOaid());
        assertEquals("tid-3", again.getTid());
        DeviceInfoImpl.ConfigFlags noTid = new DeviceInfoImpl.ConfigFlags();
        noTid.tidEnabled = false;
        // With tidEnabled false, getTid answers empty even though tid-3 is already stored.
        assertEquals("", new DeviceInfoImpl(noTid).getTid());

        // Resetting the loaded flag makes getAppInfo read the app info again rather than reuse an
        // earlier answer.
        AppInfoHelper.loaded = false;
        assertArrayEquals(new String[]{"4.0.0", "2052", "99chat"}, info.getAppInfo());
    }
}
