package com.amap.location.support.bean.gnss;

/**
 * Copy of a GnssClock. Optional fields are valid only when their bit is set in flag: 1 leap
 * second, 2 time uncertainty, 4 full bias, 8 bias, 16 bias uncertainty, 32 drift, 64 drift
 * uncertainty, 128 elapsed realtime, 256 elapsed realtime uncertainty.
 */
public class AmapGnssClock {

    public int flag;

    public int describeContents;
    public int hardwareClockDiscontinuityCount;
    public int leapSecond;
    public double biasNanos;
    public double biasUncertaintyNanos;
    public double driftNanosPerSecond;
    public double driftUncertaintyNanosPerSecond;
    public double elapsedRealtimeUncertaintyNanos;
    public double timeUncertaintyNanos;
    public long elapsedRealtimeNanos;
    public long fullBiasNanos;
    public long timeNanos;

    public void setFlag(int bit) {
        flag |= bit;
    }
}
