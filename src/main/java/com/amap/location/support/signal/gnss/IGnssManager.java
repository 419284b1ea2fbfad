package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.handler.AmapLooper;

import java.util.List;

/**
 * GNSS signals: fixes (GPS and passive), satellite status, NMEA, raw measurements and navigation
 * messages, each delivered on the looper its listener names.
 */
public interface IGnssManager {

    boolean requestGnssUpdates(AmapLocationListener listener, AmapLooper looper);

    boolean removeGnssUpdates(AmapLocationListener listener);

    boolean requestPassiveUpdates(AmapLocationListener listener, AmapLooper looper);

    boolean removePassiveUpdates(AmapLocationListener listener);

    boolean registerSatelliteStatusCallback(AmapSatelliteStatusListener listener, AmapLooper looper);

    boolean unregisterSatelliteStatusCallback(AmapSatelliteStatusListener listener);

    /**
     * The latest satellites, or null when none are fresh.
     */
    List<AmapSatellite> getAmapSatellites();

    boolean addNmeaListener(AmapNmeaListener listener, AmapLooper looper);

    boolean removeNmeaListener(AmapNmeaListener listener);

    int getCn0Count(int cn0Threshold, int timeoutMs);

    /**
     * The latest {measurements, clock}, or null when none are fresh.
     */
    Object[] getAmapMeasurements();

    boolean registerGnssMeasurementsCallback(AmapGnssMeasurementListener listener, AmapLooper looper);

    boolean unregisterGnssMeasurementsCallback(AmapGnssMeasurementListener listener);

    boolean registerGnssNavigationMessageCallback(AmapGnssNavigationListener listener, AmapLooper looper);

    boolean unregisterGnssNavigationMessageCallback(AmapGnssNavigationListener listener);

    boolean isGnssEnable();

    boolean isOnGnssRequest();

    void onListenChanged();

    void resetGnssRequest();
}
