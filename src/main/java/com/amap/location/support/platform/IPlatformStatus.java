package com.amap.location.support.platform;

/**
 * Clocks of the platform: elapsed realtime for intervals, the wall clock for timestamps.
 */
public interface IPlatformStatus {

    long getElapsedRealtime();

    long getCurrentTimeMillis();
}
