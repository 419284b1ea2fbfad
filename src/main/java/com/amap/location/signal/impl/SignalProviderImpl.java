/*
 * Factory for the Android-backed manager of each of the five signals. Every create method returns
 * a new instance and keeps no reference to it, so two calls give two independent providers with
 * separate listener sets.
 */
package com.amap.location.signal.impl;

import com.amap.location.signal.impl.bluetooth.BluetoothProvider;
import com.amap.location.signal.impl.cell.TelephonyProvider;
import com.amap.location.signal.impl.gnss.GnssManagerImpl;
import com.amap.location.signal.impl.status.PhoneStatProvider;
import com.amap.location.signal.impl.wifi.WifiProvider;
import com.amap.location.support.signal.ISignalProvider;
import com.amap.location.support.signal.bluetooth.IBluetoothManager;
import com.amap.location.support.signal.cell.ITelephonyManager;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.wifi.IWifiManager;

/**
 * Builds the Android platform layer. Each proxy calls its method once, under its own lock.
 */
public class SignalProviderImpl implements ISignalProvider {

    /**
     * Nothing here stops a second GnssManagerImpl; keeping one per signal rests entirely with the
     * caller.
     */
    @Override
    public IGnssManager createGnssProvider() {
        return new GnssManagerImpl();
    }

    @Override
    public IWifiManager createWifiProvider() {
        return new WifiProvider();
    }

    @Override
    public ITelephonyManager createTelephonyProvider() {
        return new TelephonyProvider();
    }

    @Override
    public IBluetoothManager createBluetoothProvider() {
        return new BluetoothProvider();
    }

    @Override
    public IPhoneStatManager createPhoneStatProvider() {
        return new PhoneStatProvider();
    }
}
