package com.amap.location.a.c;

/**
 * Thresholds of the fingerprint collector, replaced by the collector cloud config. A fingerprint
 * is kept only after at least minTime ms and minDistance metres since the last one.
 */
public abstract class a {
    /**
     * Minimum time between two collected fingerprints, in milliseconds.
     */
    public static long minTime = 2000;
    /**
     * Minimum distance between two collected fingerprints, in metres.
     */
    public static int minDistance = 10;
    /**
     * Speed limit for collecting Wi-Fi, in km/h.
     */
    public static int wifiSpeedLimit = 120;
    /**
     * Whether cells are filtered before collection.
     */
    public static boolean filterCell = false;
    /**
     * Whether collection itself is filtered.
     */
    public static boolean filterCollection = false;
}
