/*
 * Exposes the GNSS manager interface through one shared instance whose methods all forward to a
 * platform GNSS manager. The delegate comes from the signal provider in AmapContext and is created
 * by getProvider on the first call that needs it. After that, every call reuses the same delegate.
 * Listener registrations, queries and state resets all pass their arguments through unchanged and
 * return whatever the delegate returns. The proxy stores no listeners or results of its own, so
 * whatever ordering rules apply to these calls are the delegate's.
 */
package com.amap.location.signal.provider;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapGnssMeasurementListener;
import com.amap.location.support.signal.gnss.AmapGnssNavigationListener;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;
import com.amap.location.support.signal.gnss.IGnssManager;

import java.util.List;

public class GnssProxy extends LazyProvider implements IGnssManager {

    /**
     * Created during class initialization; the GNSS manager behind it is not built until the first
     * forwarded call.
     */
    public static final GnssProxy instance = new GnssProxy();

    public static GnssProxy getInstance() {
        return instance;
    }

    @Override
    public Object createProvider() {
        return createGnssProvider();
    }

    /**
     * Asks AmapContext every time it runs; only getProvider caches the result, so calling this
     * directly skips the shared delegate.
     */
    public IGnssManager createGnssProvider() {
        return AmapContext.getSignalProvider().createGnssProvider();
    }

    /**
     * The array and list come straight back from the delegate; this proxy neither wraps nor
     * filters them.
     */
    @Override
    public Object[] getAmapMeasurements() {
        return ((IGnssManager) getProvider()).getAmapMeasurements();
    }

    @Override
    public List getAmapSatellites() {
        return ((IGnssManager) getProvider()).getAmapSatellites();
    }

    @Override
    public int getCn0Count(int cn0Threshold, int timeoutMs) {
        // cn0Threshold and timeoutMs are passed through untouched; the underlying provider gives
        // them their meaning.
        return ((IGnssManager) getProvider()).getCn0Count(cn0Threshold, timeoutMs);
    }

    @Override
    public boolean isGnssEnable() {
        return ((IGnssManager) getProvider()).isGnssEnable();
    }

    @Override
    public boolean isOnGnssRequest() {
        return ((IGnssManager) getProvider()).isOnGnssRequest();
    }

    /**
     * Even this void notification goes through getProvider, so it will create the delegate if no
     * other call has done so yet.
     */
    @Override
    public void onListenChanged() {
        ((IGnssManager) getProvider()).onListenChanged();
    }

    /**
     * Registration methods return the delegate's own success flag, and the looper is handed on
     * exactly as given.
     */
    @Override
    public boolean registerGnssMeasurementsCallback(AmapGnssMeasurementListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).registerGnssMeasurementsCallback(listener, looper);
    }

    @Override
    public boolean registerGnssNavigationMessageCallback(AmapGnssNavigationListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).registerGnssNavigationMessageCallback(listener, looper);
    }

    @Override
    public boolean registerSatelliteStatusCallback(AmapSatelliteStatusListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).registerSatelliteStatusCallback(listener, looper);
    }

    /**
     * The proxy keeps no record of which listener went to requestGnssUpdates or
     * requestPassiveUpdates, so callers must pair each with its own removal method.
     */
    @Override
    public boolean removeGnssUpdates(AmapLocationListener listener) {
        return ((IGnssManager) getProvider()).removeGnssUpdates(listener);
    }

    @Override
    public boolean addNmeaListener(AmapNmeaListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).addNmeaListener(listener, looper);
    }

    @Override
    public boolean removeNmeaListener(AmapNmeaListener listener) {
        return ((IGnssManager) getProvider()).removeNmeaListener(listener);
    }

    @Override
    public boolean removePassiveUpdates(AmapLocationListener listener) {
        return ((IGnssManager) getProvider()).removePassiveUpdates(listener);
    }

    @Override
    public boolean requestGnssUpdates(AmapLocationListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).requestGnssUpdates(listener, looper);
    }

    @Override
    public boolean requestPassiveUpdates(AmapLocationListener listener, AmapLooper looper) {
        return ((IGnssManager) getProvider()).requestPassiveUpdates(listener, looper);
    }

    /**
     * Void like onListenChanged: any failure inside the delegate surfaces only as an exception,
     * since nothing is returned here.
     */
    @Override
    public void resetGnssRequest() {
        ((IGnssManager) getProvider()).resetGnssRequest();
    }

    @Override
    public boolean unregisterGnssMeasurementsCallback(AmapGnssMeasurementListener listener) {
        return ((IGnssManager) getProvider()).unregisterGnssMeasurementsCallback(listener);
    }

    @Override
    public boolean unregisterGnssNavigationMessageCallback(AmapGnssNavigationListener listener) {
        return ((IGnssManager) getProvider()).unregisterGnssNavigationMessageCallback(listener);
    }

    @Override
    public boolean unregisterSatelliteStatusCallback(AmapSatelliteStatusListener listener) {
        return ((IGnssManager) getProvider()).unregisterSatelliteStatusCallback(listener);
    }
}
