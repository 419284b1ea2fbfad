package com.amap.location.support.signal.bluetooth;

import java.util.List;

public interface AmapBluetoothListener {

    /**
     * Mask of the results wanted: 1 plain Bluetooth devices, 2 iBeacons.
     */
    int getBluetoothType();

    void onBluetoothChanged(int type, List list);
}
