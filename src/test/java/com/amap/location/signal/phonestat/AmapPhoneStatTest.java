/*
 * Checks the phone status manager two ways: listeners registered with an action mask get only the
 * changes in that mask, each with its state as JSON, and the getters read permissions, settings,
 * power, connectivity and process state from Robolectric's shadows.
 */
package com.amap.location.signal.phonestat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.PowerManager;
import android.provider.Settings;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.status.PhoneStatListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class AmapPhoneStatTest extends AmapSignalTestBase {

    final List<String> got = new ArrayList<>();

    /**
     * Records action and JSON as one string so the order of deliveries across both listeners can
     * be compared.
     */
    PhoneStatListener listener(String name, long mask) {
        return new PhoneStatListener() {
            public long getAction() { return mask; }
            public void onChange(long action, JSONObject data) { got.add(name + " " + action + " " + data); }
        };
    }

    @Test
    public void listenersGetOnlyTheChangesInTheirMask() {
        IPhoneStatManager stat = AmapContext.getSignalManager().getPhoneStat();
        // Mask 1 covers the location switch and 256 the Bluetooth state, so each change below
        // reaches one listener.
        assertTrue(stat.addStatusListener(listener("loc", 1), main));
        assertTrue(stat.addStatusListener(listener("bt", 256), main));
        idle();

        // Turning location off reaches only "loc", with on, gps and network all false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        idle();
        // A broadcast that changes nothing is not passed on.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        // State 13 is BluetoothAdapter.STATE_TURNING_OFF, taken from the broadcast's extra.
        assertEquals(List.of("loc 1 {\"on\":false,\"gps\":false,\"network\":false}", "bt 256 {\"state\":13}"),
                got);
        assertFalse(stat.isLocationOn());
    }

    @Test
    public void gettersAnswerFromThePlatform() {
        IPhoneStatManager stat = AmapContext.getSignalManager().getPhoneStat();
        assertTrue(stat.hasLocationPermission());
        assertFalse(stat.isLocationDim());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The base class grants fine and coarse location; with fine denied and coarse still held,
        // location counts as dim.
        assertTrue(stat.isLocationDim());
        // Never granted in this setup, so false.
        assertFalse(stat.hasReadPhoneStatePermission());

        assertFalse(stat.isAirplaneModeOn());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(stat.isAirplaneModeOn());

        // Robolectric's PowerManager starts interactive; switching it to false shows the getter
        // reads it on each call.
        assertTrue(stat.isScreenOn());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertFalse(stat.isScreenOn());
        // Location is still on here, unlike in the listener test, since each test starts from a
        // fresh Application.
        assertTrue(stat.isLocationOn());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network counts as metered.
        assertTrue(stat.isActiveNetworkMetered());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // A single entry matching this app's package and pid, marked as a service, so its
        // importance is what the getter should return.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE, stat.getProcessImportance());
    }
}
