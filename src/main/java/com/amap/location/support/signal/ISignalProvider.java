/*
 * Factory for the platform layer, with one creator per signal kind (GNSS, Wi-Fi, telephony,
 * Bluetooth, phone status), each returning the same manager type that the ISignalManager getters
 * hand out.
 */
package com.amap.location.support.signal;

import com.amap.location.support.signal.bluetooth.IBluetoothManager;
import com.amap.location.support.signal.cell.ITelephonyManager;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.wifi.IWifiManager;

/**
 * Builds the platform layer: one object each talking to the system services.
 */
public interface ISignalProvider {

    IGnssManager createGnssProvider();

    IWifiManager createWifiProvider();

    ITelephonyManager createTelephonyProvider();

    IBluetoothManager createBluetoothProvider();

    IPhoneStatManager createPhoneStatProvider();
}
