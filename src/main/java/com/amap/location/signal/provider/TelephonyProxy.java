/*
 * Exposes the telephony manager interface through one shared instance whose methods all forward to
 * a platform telephony manager. The delegate is obtained from the signal provider in AmapContext
 * the first time getProvider runs and is reused afterwards. Cell lists, network type codes and the
 * operator string come back exactly as the delegate reports them. Listener add and remove calls
 * return the delegate's flags.
 */
package com.amap.location.signal.provider;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.cell.AmapCellListener;
import com.amap.location.support.signal.cell.ITelephonyManager;

import java.util.List;

public class TelephonyProxy extends LazyProvider implements ITelephonyManager {

    public static final TelephonyProxy instance = new TelephonyProxy();

    public static TelephonyProxy getInstance() {
        return instance;
    }

    @Override
    public Object createProvider() {
        return createTelephonyProvider();
    }

    /**
     * Asks AmapContext on every call; only getProvider caches the result, so direct callers bypass
     * the shared delegate.
     */
    public ITelephonyManager createTelephonyProvider() {
        return AmapContext.getSignalProvider().createTelephonyProvider();
    }

    @Override
    public boolean addCellStatusListener(AmapCellListener listener, AmapLooper looper) {
        return ((ITelephonyManager) getProvider()).addCellStatusListener(listener, looper);
    }

    @Override
    public List getCellList() {
        return ((ITelephonyManager) getProvider()).getCellList();
    }

    @Override
    public int getNetworkCoarseType() {
        return ((ITelephonyManager) getProvider()).getNetworkCoarseType();
    }

    @Override
    public int getNetworkFineType() {
        return ((ITelephonyManager) getProvider()).getNetworkFineType();
    }

    @Override
    public String getNetworkOperator() {
        return ((ITelephonyManager) getProvider()).getNetworkOperator();
    }

    @Override
    public int getNetworkType() {
        return ((ITelephonyManager) getProvider()).getNetworkType();
    }

    @Override
    public boolean removeCellStatusListener(AmapCellListener listener) {
        return ((ITelephonyManager) getProvider()).removeCellStatusListener(listener);
    }

    @Override
    public boolean requestCellUpdate() {
        return ((ITelephonyManager) getProvider()).requestCellUpdate();
    }

}
