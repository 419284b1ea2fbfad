/*
 * iBeacon listener: a Bluetooth listener that also sets how often deliveries come.
 */
package com.amap.location.support.signal.bluetooth;

public interface AmapIBeaconListener extends AmapBluetoothListener {

    /**
     * Milliseconds between deliveries.
     */
    long getInterval();
}
