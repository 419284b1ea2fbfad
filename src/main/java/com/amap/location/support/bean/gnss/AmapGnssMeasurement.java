package com.amap.location.support.bean.gnss;

/**
 * Copy of one GnssMeasurement. Optional fields are valid only when their bit is set in flag:
 * 1 snr, 512 carrier frequency, 1024 carrier cycles, 2048 carrier phase, 4096 carrier phase
 * uncertainty, 8192 AGC level, 16384 code type.
 */
public class AmapGnssMeasurement {

    public int flag;

    public int describeContents;
    public int accumulatedDeltaRangeState;
    public int constellationType;
    public int multipathIndicator;
    public int state;
    public int svid;
    public double accumulatedDeltaRangeMeters;
    public double accumulatedDeltaRangeUncertaintyMeters;
    public double automaticGainControlLevelDb;
    public double carrierPhase;
    public double carrierPhaseUncertainty;
    public double cn0DbHz;
    public double pseudorangeRateMetersPerSecond;
    public double pseudorangeRateUncertaintyMetersPerSecond;
    public double snrInDb;
    public double timeOffsetNanos;
    public float carrierFrequencyHz;
    public long carrierCycles;
    public long receivedSvTimeNanos;
    public long receivedSvTimeUncertaintyNanos;
    public String codeType;

    public void setFlag(int bit) {
        flag |= bit;
    }
}
