package com.amap.location.gnss.algo;

/**
 * Switches and thresholds of the soft-GNSS algorithms. Speeds are in km/h.
 */
public abstract class AlgoConfig {
    /**
     * Base algorithm (1), attached by start/stop.
     */
    public static volatile boolean algoEnabled = true;
    /**
     * Drift algorithm (3), attached by startDrift/stopDrift.
     */
    public static volatile boolean driftAlgoEnabled = true;
    /**
     * Drift filter, which attaches algorithm 2 while fixes look like drift.
     */
    public static volatile boolean driftFilterEnabled = true;
    /**
     * A longer gap between two fixes counts as drift.
     */
    public static volatile int maxTimeGapSeconds = 10;
    /**
     * Below this speed the moved distance is not compared with the reported speed.
     */
    public static volatile float minDriftSpeed = 30;
    /**
     * Largest allowed gap between the speed implied by the moved distance and the reported speed.
     */
    public static volatile float maxSpeedDeviation = 60;
    /**
     * Largest allowed change of reported speed between two fixes.
     */
    public static volatile float maxSpeedJump = 40;
    /**
     * Like maxSpeedDeviation, but applied while the recent speeds are steady.
     */
    public static volatile float maxStableSpeedDeviation = 30;
    /**
     * Satellites an algorithm fix needs before its speed is trusted over the chip's.
     */
    public static volatile int minSatelliteCount = 8;
}
