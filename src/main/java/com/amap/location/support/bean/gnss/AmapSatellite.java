package com.amap.location.support.bean.gnss;

import com.amap.location.type.gnss.Satellite;

/**
 * One satellite of a GnssStatus snapshot.
 */
public class AmapSatellite extends Satellite {

    public final float elevationDegrees;
    public final float azimuthDegrees;
    public final boolean hasEphemeris;
    public final boolean hasAlmanac;
    public final boolean hasCarrierFrequencyHz;
    public final float carrierFrequencyHz;

    public AmapSatellite(int constellationType, int svid, float cn0DbHz, boolean usedInFix,
                         float elevationDegrees, float azimuthDegrees, boolean hasEphemeris,
                         boolean hasAlmanac, boolean hasCarrierFrequencyHz, float carrierFrequencyHz) {
        super(constellationType, svid, cn0DbHz, usedInFix);
        this.elevationDegrees = elevationDegrees;
        this.azimuthDegrees = azimuthDegrees;
        this.hasEphemeris = hasEphemeris;
        this.hasAlmanac = hasAlmanac;
        this.hasCarrierFrequencyHz = hasCarrierFrequencyHz;
        this.carrierFrequencyHz = carrierFrequencyHz;
    }
}
