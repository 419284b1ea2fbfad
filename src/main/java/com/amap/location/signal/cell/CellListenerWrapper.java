package com.amap.location.signal.cell;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.cell.AmapCellListener;

import java.util.List;

/**
 * Routes dispatcher codes to the matching cell listener method on the listener's looper.
 */
public class CellListenerWrapper extends ListenerWrapper {
    public CellListenerWrapper(AmapCellListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int code, int data1, int data2, Object data) {
        if (code == 1) {
            // A null cell list is dropped rather than delivered.
            if (data == null) {
                return;
            }
            ((AmapCellListener) getListener()).onCellInfoChanged((List) data);
        } else {
            if (code == 2) {
                if (data == null) {
                    return;
                }
                int[] signalStrengths = (int[]) data;
                // Arrays shorter than three entries are ignored, so the values at indices 0 to 2
                // always exist when unpacked.
                if (signalStrengths.length < 3) {
                    return;
                }
                ((AmapCellListener) getListener()).onSignalStrengthsChanged(
                    signalStrengths[0], signalStrengths[1], signalStrengths[2]);
            } else if (code == 3) {
                ((AmapCellListener) getListener()).onDataConnectionStateChanged();
            }
        }
    }
}
