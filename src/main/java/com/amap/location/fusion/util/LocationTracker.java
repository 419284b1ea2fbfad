/*
 * A singleton. Under the instance lock, onLocation appends each fix, and when the list reaches 21
 * entries it removes the first, so at most MAX_SIZE fixes remain.
 */
package com.amap.location.fusion.util;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest fixes as a short track, oldest first.
 */
public class LocationTracker {
    public static final int MAX_SIZE = 20;
    private static final LocationTracker INSTANCE = new LocationTracker();
    public final List<AmapLocation> track = new ArrayList<>();

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void onLocation(AmapLocation location) {
        track.add(location);
        if (track.size() > MAX_SIZE) {
            track.remove(0);
        }
    }
}
