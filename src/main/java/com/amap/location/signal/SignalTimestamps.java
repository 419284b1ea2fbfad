package com.amap.location.signal;

public abstract class SignalTimestamps {
    /**
     * Shared mutable static. It stays 0 until some code stores a scan interval.
     */
    public static long minScanInterval = 0L;
}
