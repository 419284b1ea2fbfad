package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

public interface AmapSatelliteStatusListener {

    void onStarted();

    void onStopped();

    void onFirstFix(int ttffMillis);

    /**
     * satelliteCount is the number used in the fix; cn0 the mean C/N0 of the satellites heard.
     */
    void onSatelliteChanged(int satelliteCount, float cn0, List<AmapSatellite> satellites);
}
