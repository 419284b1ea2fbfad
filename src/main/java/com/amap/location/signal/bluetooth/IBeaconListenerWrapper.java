package com.amap.location.signal.bluetooth;

import com.amap.location.support.AmapContext;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.bluetooth.AmapIBeaconListener;

import java.util.List;

/**
 * Delivers iBeacon results to one listener, filtered by type like the Bluetooth wrapper and also
 * throttled per wrapper to the listener's own interval.
 */
public class IBeaconListenerWrapper extends ListenerWrapper {
    /**
     * Time of the last delivery. Starting at 0 lets the first result through.
     */
    public long lastNotifyTime;

    public IBeaconListenerWrapper(AmapIBeaconListener listener, AmapLooper looper) {
        super(listener, looper);
        lastNotifyTime = 0;
    }

    @Override
    public void handleMessage(int code, int data1, int data2, Object data) {
        if (code != 1 || (((AmapIBeaconListener) getListener()).getBluetoothType() & data1) != data1) {
            return;
        }

        long now = AmapContext.getPlatformStatus().getCurrentTimeMillis();
        // Delivers only when strictly more than the interval has passed. With an interval of 2000
        // and a last delivery at 10000, a result at 11500 is dropped and one at 12001 is
        // delivered.
        if (now - lastNotifyTime > ((AmapIBeaconListener) getListener()).getInterval()) {
            List bluetoothList = null;
            if (data instanceof List) {
                bluetoothList = (List) data;
            }
            ((AmapIBeaconListener) getListener()).onBluetoothChanged(data1, bluetoothList);
            lastNotifyTime = now;
        }
    }
}
