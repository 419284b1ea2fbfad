package com.amap.location.signal.bluetooth;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.bluetooth.AmapBluetoothListener;

import java.util.List;

/**
 * Delivers Bluetooth results to one listener on its looper. It accepts only code 1 messages whose
 * type bits are all included in the listener's own type.
 */
public class BluetoothListenerWrapper extends ListenerWrapper {

    public BluetoothListenerWrapper(AmapBluetoothListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int code, int data1, int data2, Object data) {
        try {
            // The listener must cover every bit of data1. A type-1 listener receives data1 of 1
            // but not 2 or 3, because 1 & 3 is 1, not 3.
            if (code != 1 || (((AmapBluetoothListener) getListener()).getBluetoothType() & data1) != data1) {
                return;
            }
            List bluetoothList = null;
            // Data that is not a List reaches the listener as null.
            if (data instanceof List) {
                bluetoothList = (List) data;
            }
            ((AmapBluetoothListener) getListener()).onBluetoothChanged(data1, bluetoothList);
        } catch (Exception e) {
            // Any exception from the listener is logged and not passed on, so one failing listener
            // does not break the delivery.
            ALLog.e("BluetoothListenerWrapper", e);
        }
    }
}
