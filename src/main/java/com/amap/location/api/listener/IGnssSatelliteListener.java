package com.amap.location.api.listener;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

/**
 * Receives each satellite report: satellites used in the fix, their mean C/N0 and the whole list.
 */
public interface IGnssSatelliteListener {
    void onGnssSatelliteChanged(int usedCount, float meanCn0, List<AmapSatellite> satellites);
}
