package com.amap.location.support.openspace;

import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;

/**
 * Judges whether the phone is under open sky: it is while an accurate gps fix (10 m or better)
 * came in the last 30 s. A scene change forgets that fix, since the sky view may differ there.
 */
public class OpenSpaceDetectorProxy {
    public static final float OPEN_ACCURACY_METERS = 10;
    public static final long OPEN_HOLD_MS = 30000;
    private long lastOpenFixTime = 0;
    private int scene = 0;

    public synchronized boolean isOpenSpace() {
        return lastOpenFixTime > 0
                && AmapContext.getPlatformStatus().getCurrentTimeMillis() - lastOpenFixTime <= OPEN_HOLD_MS;
    }

    public synchronized void updateStatus(AmapLocation location) {
        if ("gps".equals(location.getProvider()) && location.getAccuracy() > 0
                && location.getAccuracy() <= OPEN_ACCURACY_METERS) {
            lastOpenFixTime = AmapContext.getPlatformStatus().getCurrentTimeMillis();
        }
    }

    public synchronized void sceneChanged(int scene) {
        if (scene != this.scene) {
            this.scene = scene;
            lastOpenFixTime = 0;
        }
    }
}
