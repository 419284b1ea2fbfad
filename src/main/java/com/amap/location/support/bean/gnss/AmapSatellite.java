/*
 * Holds one satellite from a status snapshot, fixed at construction, and exposes its signal
 * strength, fix use and constellation through the Satellite interface.
 */
package com.amap.location.support.bean.gnss;

import com.amap.location.type.gnss.Satellite;

/**
 * One satellite of a GnssStatus snapshot.
 */
public class AmapSatellite implements Satellite {

    /**
     * The constellation code as the platform reports it; svid identifies a satellite only together
     * with this code.
     */
    public final int constellationType;
    public final int svid;
    public final float cn0DbHz;
    public final boolean usedInFix;
    public final float elevationDegrees;
    public final float azimuthDegrees;
    public final boolean hasEphemeris;
    public final boolean hasAlmanac;
    /**
     * carrierFrequencyHz carries meaning only when this flag is true.
     */
    public final boolean hasCarrierFrequencyHz;
    public final float carrierFrequencyHz;

    public AmapSatellite(int constellationType, int svid, float cn0DbHz, boolean usedInFix,
                         float elevationDegrees, float azimuthDegrees, boolean hasEphemeris,
                         boolean hasAlmanac, boolean hasCarrierFrequencyHz, float carrierFrequencyHz) {
        this.constellationType = constellationType;
        this.svid = svid;
        this.cn0DbHz = cn0DbHz;
        this.usedInFix = usedInFix;
        this.elevationDegrees = elevationDegrees;
        this.azimuthDegrees = azimuthDegrees;
        this.hasEphemeris = hasEphemeris;
        this.hasAlmanac = hasAlmanac;
        this.hasCarrierFrequencyHz = hasCarrierFrequencyHz;
        this.carrierFrequencyHz = carrierFrequencyHz;
    }

    /**
     * Signal strength is the carrier-to-noise density in dB-Hz.
     */
    @Override
    public float getCn0() {
        return cn0DbHz;
    }

    @Override
    public boolean isUsedInFix() {
        return usedInFix;
    }

    /**
     * The constellation code goes out as the constructor received it, with no mapping.
     */
    @Override
    public int getSystemType() {
        return constellationType;
    }
}
