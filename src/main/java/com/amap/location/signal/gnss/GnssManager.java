/*
 * Acts as the single entry point for GNSS signals by forwarding each request, register or remove
 * call to one of six dispatchers. Each dispatcher keeps its own set of listeners, with a looper
 * for each listener. Location listeners go to one of two ProviderDispatcher instances, one for the
 * "gps" provider and one for "passive". Satellite status, NMEA, raw measurement and navigation
 * message listeners each have their own dispatcher. Query methods read data held by the matching
 * dispatcher, except isGnssEnable, which asks GnssProxy directly. onListenChanged is passed to all
 * six dispatchers so each can recompute what it asks of the platform.
 */
package com.amap.location.signal.gnss;

import com.amap.location.signal.gnss.measurement.GnssMeasurementDispatcher;
import com.amap.location.signal.gnss.navigation.GnssNavigationDispatcher;
import com.amap.location.signal.gnss.nmea.NmeaDispatcher;
import com.amap.location.signal.gnss.request.ProviderDispatcher;
import com.amap.location.signal.gnss.satellite.SatelliteStatusDispatcher;
import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapGnssMeasurementListener;
import com.amap.location.support.signal.gnss.AmapGnssNavigationListener;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.util.TextUtils;

import java.util.List;

/**
 * gps管理
 */
public class GnssManager implements IGnssManager {

    /**
     * Log tag used only by the warnings about listeners that have no name.
     */
    public String tag = "gnsslocmgr";

    /**
     * The provider string decides which GnssProxy request the dispatcher makes. "gps" also lets
     * its constructor create the reset and retry helpers that cloud settings switch on.
     */
    public ProviderDispatcher gpsRequests = new ProviderDispatcher("gps");
    public ProviderDispatcher passiveRequests = new ProviderDispatcher("passive");
    public SatelliteStatusDispatcher satelliteManager = new SatelliteStatusDispatcher();
    public NmeaDispatcher nmeaManager = new NmeaDispatcher();
    public GnssMeasurementDispatcher measurementsManager = new GnssMeasurementDispatcher();
    public GnssNavigationDispatcher navigationManager = new GnssNavigationDispatcher();

    @Override
    public boolean requestGnssUpdates(AmapLocationListener listener, AmapLooper looper) {
        // A null listener skips the warning and is passed to the dispatcher unchanged. A missing
        // name only logs a warning and does not block the request.
        if (listener != null && TextUtils.isEmpty(listener.getName())) {
            ALLog.w(tag, "request gps but not set name");
        }
        // The boolean result is whatever the dispatcher's addListener returns.
        return gpsRequests.addListener(listener, looper);
    }

    @Override
    public boolean removeGnssUpdates(AmapLocationListener listener) {
        return gpsRequests.removeListener(listener);
    }

    @Override
    public boolean requestPassiveUpdates(AmapLocationListener listener, AmapLooper looper) {
        // Same naming check as requestGnssUpdates, logged with a passive-specific message.
        if (listener != null && TextUtils.isEmpty(listener.getName())) {
            ALLog.w(tag, "request passive but not set name");
        }
        return passiveRequests.addListener(listener, looper);
    }

    @Override
    public boolean removePassiveUpdates(AmapLocationListener listener) {
        return passiveRequests.removeListener(listener);
    }

    @Override
    public boolean registerSatelliteStatusCallback(AmapSatelliteStatusListener listener,
                                                   AmapLooper looper) {
        return satelliteManager.addListener(listener, looper);
    }

    @Override
    public boolean unregisterSatelliteStatusCallback(
            AmapSatelliteStatusListener listener) {
        return satelliteManager.removeListener(listener);
    }

    @Override
    public List getAmapSatellites() {
        // Returns the satellite list held by the satellite dispatcher, typed as a raw List.
        return satelliteManager.getSatellites();
    }

    @Override
    public boolean addNmeaListener(AmapNmeaListener listener, AmapLooper looper) {
        return nmeaManager.addListener(listener, looper);
    }

    @Override
    public boolean removeNmeaListener(AmapNmeaListener listener) {
        return nmeaManager.removeListener(listener);
    }

    /**
     * The threshold and timeout are passed on unchanged in cn0Threshold, timeoutMs order.
     */
    @Override
    public int getCn0Count(int cn0Threshold, int timeoutMs) {
        return satelliteManager.countSatellites(cn0Threshold, timeoutMs);
    }

    @Override
    public Object[] getAmapMeasurements() {
        // Returns the latest measurement the measurement dispatcher holds, without waiting for a
        // new one.
        return measurementsManager.getLatestMeasurement();
    }

    @Override
    public boolean registerGnssMeasurementsCallback(AmapGnssMeasurementListener listener,
                                                    AmapLooper looper) {
        return measurementsManager.addListener(listener, looper);
    }

    @Override
    public boolean unregisterGnssMeasurementsCallback(AmapGnssMeasurementListener listener) {
        return measurementsManager.removeListener(listener);
    }

    @Override
    public boolean isGnssEnable() {
        // Reads the enable state from GnssProxy rather than from a dispatcher, so the answer does
        // not depend on any request being active.
        return GnssProxy.getInstance().isGnssEnable();
    }

    @Override
    public boolean isOnGnssRequest() {
        // Reflects only the gps dispatcher's started flag. A client with only passive requests
        // gets false.
        return gpsRequests.isStarted();
    }

    /**
     * 通知所有分发器监听变化
     */
    @Override
    public void onListenChanged() {
        // Each dispatcher recomputes its own state. The two provider dispatchers also call
        // GnssProxy.onListenChanged at the end of their own update.
        gpsRequests.onListenChanged();
        passiveRequests.onListenChanged();
        satelliteManager.onListenChanged();
        nmeaManager.onListenChanged();
        measurementsManager.onListenChanged();
        navigationManager.onListenChanged();
    }

    @Override
    public boolean registerGnssNavigationMessageCallback(AmapGnssNavigationListener listener,
                                                         AmapLooper looper) {
        return navigationManager.addListener(listener, looper);
    }

    @Override
    public boolean unregisterGnssNavigationMessageCallback(AmapGnssNavigationListener listener) {
        return navigationManager.removeListener(listener);
    }

    /**
     * 强制进行一次gps的重启，仅在gps请求已开启且gnss可用时有效
     */
    @Override
    public void resetGnssRequest() {
        // Only the gps dispatcher is reset from here; the passive dispatcher is never asked to
        // restart.
        gpsRequests.resetGnss();
    }
}
