package com.amap.location.signal.cell;

import com.amap.location.signal.provider.TelephonyProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.cell.AmapCellListener;
import com.amap.location.support.signal.cell.ITelephonyManager;

import java.util.List;

/**
 * Registry of cell listeners that holds a single registration with TelephonyProxy while any
 * listener exists and re-broadcasts its events. Cell lists go out as code 1, signal strengths as
 * code 2 packed into a three-int array, and data-connection changes as code 3 with no data. Query
 * methods pass straight through to TelephonyProxy.
 */
public class CellDispatcher extends Dispatcher implements AmapCellListener, ITelephonyManager {
    public CellDispatcher() {
    }

    public ListenerWrapper createWrapper(AmapCellListener listener, AmapLooper looper) {
        return new CellListenerWrapper(listener, looper);
    }

    @Override
    public boolean addCellStatusListener(AmapCellListener listener, AmapLooper looper) {
        return addListener(listener, looper);
    }

    @Override
    public List getCellList() {
        return TelephonyProxy.getInstance().getCellList();
    }

    @Override
    public int getNetworkCoarseType() {
        return TelephonyProxy.getInstance().getNetworkCoarseType();
    }

    @Override
    public int getNetworkFineType() {
        return TelephonyProxy.getInstance().getNetworkFineType();
    }

    @Override
    public String getNetworkOperator() {
        return TelephonyProxy.getInstance().getNetworkOperator();
    }

    @Override
    public int getNetworkType() {
        return TelephonyProxy.getInstance().getNetworkType();
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createWrapper((AmapCellListener) listener, looper);
    }

    @Override
    public void onCellInfoChanged(List cells) {
        // Code 1 carries the list as-is. CellListenerWrapper drops it when null.
        callback(1, cells);
    }

    @Override
    public void onDataConnectionStateChanged() {
        // Code 3 has no payload.
        callback(3, null);
    }

    @Override
    public void onListenChanged() {
        // Registers on the first listener. The started flag takes the proxy's result, so a failed
        // registration is tried again on the next listener change.
        if (getSize() > 0 && !mHasStart) {
            this.mHasStart = TelephonyProxy.getInstance().addCellStatusListener(this, AmapContext.getWorkLooper());
        }

        // Unregisters only once the last listener is gone and a registration is held.
        if (getSize() == 0 && mHasStart) {
            mHasStart = false;
            TelephonyProxy.getInstance().removeCellStatusListener(this);
        }
    }

    @Override
    public void onSignalStrengthsChanged(int signalStrengthDbm, int pciMax, int plciMax) {
        // Packs the three values in order as dbm, pciMax, plciMax. CellListenerWrapper unpacks
        // them by the same positions.
        callback(2, new int[] {signalStrengthDbm, pciMax, plciMax});
    }

    @Override
    public boolean removeCellStatusListener(AmapCellListener listener) {
        return removeListener(listener);
    }

    @Override
    public boolean requestCellUpdate() {
        return TelephonyProxy.getInstance().requestCellUpdate();
    }
}
