package com.amap.location.gnss.algo;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Receives the fixes an algorithm produces, with the algorithm's id.
 */
public interface GnssAlgoCallback {
    void onAlgoLocation(int algo, AmapLocation location);
}
