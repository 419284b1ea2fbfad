package com.amap.location.support.signal;

import com.amap.location.support.signal.bluetooth.IBluetoothManager;
import com.amap.location.support.signal.cell.ITelephonyManager;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.wifi.IWifiManager;

/**
 * Where the library's users get their signals: each getter hands out the one dispatcher that
 * shares a platform registration among all its listeners.
 */
public interface ISignalManager {

    IGnssManager getGnss();

    IWifiManager getWifi();

    ITelephonyManager getTelephony();

    IBluetoothManager getBluetooth();

    IPhoneStatManager getPhoneStat();
}
