package com.amap.location.gnss.algo;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Connects the algorithms that GnssProvider runs to one callback. No solver is bundled with this
 * library, so each attached algorithm hands back the chip fix it is given.
 */
public class GnssAlgoAdapter {
    private volatile GnssAlgoCallback callback;

    public void setCallback(GnssAlgoCallback callback) {
        this.callback = callback;
    }

    public void onLocation(int algo, AmapLocation location) {
        GnssAlgoCallback target = callback;
        if (target != null) {
            target.onAlgoLocation(algo, location);
        }
    }
}
