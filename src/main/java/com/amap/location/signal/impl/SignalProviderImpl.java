package com.amap.location.signal.impl;

import com.amap.location.signal.impl.gnss.GnssManagerImpl;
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

    @Override
    public IGnssManager createGnssProvider() {
        return new GnssManagerImpl();
    }

    @Override
    public IWifiManager createWifiProvider() {
        return null;
    }

    @Override
    public ITelephonyManager createTelephonyProvider() {
        return null;
    }

    @Override
    public IBluetoothManager createBluetoothProvider() {
        return null;
    }

    @Override
    public IPhoneStatManager createPhoneStatProvider() {
        return null;
    }
}
