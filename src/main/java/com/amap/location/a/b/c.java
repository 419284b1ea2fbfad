package com.amap.location.a.b;

/**
 * Thresholds of the trace collector, replaced by the collector cloud config: a trace point is kept
 * only after at least minTime ms and minDistance metres since the last one.
 */
public abstract class c {
    public static long minTime = 1000;
    public static int minDistance = 5;
}
