package com.amap.location.support.signal.bluetooth;

import com.amap.location.support.handler.AmapLooper;

import java.util.List;

public interface IBluetoothManager {

    /**
     * Adding a listener that is already added updates its request to its current type mask.
     */
    boolean addBluetoothChangedListener(AmapBluetoothListener listener, AmapLooper looper);

    boolean removeBluetoothChangedListener(AmapBluetoothListener listener);

    boolean requestIBeaconUpdate(AmapIBeaconListener listener, AmapLooper looper);

    boolean removeIBeaconUpdate(AmapIBeaconListener listener);

    /**
     * iBeacons heard within the last validity milliseconds.
     */
    List getIBeaconNow(int validity);

    boolean hasBluetoothPermission();

    /**
     * Whether the phone has Bluetooth LE at all.
     */
    boolean isBluetoothEnable();

    boolean isBluetoothOn();
}
