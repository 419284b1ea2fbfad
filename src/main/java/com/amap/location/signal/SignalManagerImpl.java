/*
 * Hands out one manager per signal kind: GNSS, Wi-Fi, cell, Bluetooth and phone status. Each is
 * built with this instance and returned unchanged by its getter, so every caller of the same
 * instance shares the same object, and a listener added through one call is the one a later
 * removal reaches.
 */
package com.amap.location.signal;

import com.amap.location.signal.bluetooth.BluetoothDispatcher;
import com.amap.location.signal.cell.CellDispatcher;
import com.amap.location.signal.gnss.GnssManager;
import com.amap.location.signal.phonestat.PhoneStatDispatcher;
import com.amap.location.signal.wifi.WifiDispatcher;
import com.amap.location.support.signal.ISignalManager;
import com.amap.location.support.signal.bluetooth.IBluetoothManager;
import com.amap.location.support.signal.cell.ITelephonyManager;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.wifi.IWifiManager;

/**
 * Holds the one dispatcher of each signal. Users must go through these rather than the proxies:
 * each proxy keeps a single upstream listener, which the dispatcher owns.
 */
public class SignalManagerImpl implements ISignalManager {

    /**
     * Final and built eagerly, so no getter ever returns null and none needs a lock; a second
     * SignalManagerImpl would hold a second, separate set.
     */
    private final GnssManager gnss = new GnssManager();
    private final WifiDispatcher wifi = new WifiDispatcher();
    private final CellDispatcher telephony = new CellDispatcher();
    private final BluetoothDispatcher bluetooth = new BluetoothDispatcher();
    private final PhoneStatDispatcher phoneStat = new PhoneStatDispatcher();

    @Override
    public IGnssManager getGnss() {
        return gnss;
    }

    @Override
    public IWifiManager getWifi() {
        return wifi;
    }

    @Override
    public ITelephonyManager getTelephony() {
        return telephony;
    }

    @Override
    public IBluetoothManager getBluetooth() {
        return bluetooth;
    }

    @Override
    public IPhoneStatManager getPhoneStat() {
        return phoneStat;
    }
}
