package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * A location request and its callback target: the name shows up in the request logs, minTime (ms)
 * and minDistance (m) thin the fixes, filterMock drops mock fixes.
 */
public abstract class AmapLocationListener {

    private final String name;
    private volatile long minTime;
    private volatile double minDistance;
    private volatile boolean filterMock;

    public AmapLocationListener() {
        this(null);
    }

    public AmapLocationListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public boolean isFilterMock() {
        return filterMock;
    }

    public void setFilterMock(boolean filterMock) {
        this.filterMock = filterMock;
    }

    public abstract void onLocationChanged(AmapLocation location);

    public abstract void onProviderDisabled(String provider);

    public abstract void onProviderEnabled(String provider);

    public abstract void onStatusChanged(String provider, int status);

    /**
     * Sub-locations (e.g. indoor) matter only to fusion listeners; plain requests ignore them.
     */
    public void onSubLocationReport(AmapLocation location) {
    }
}
