package com.amap.location.type.gnss;

/**
 * One satellite seen by the receiver. The system type is the GnssStatus constellation type
 * (5 = BeiDou).
 */
public class Satellite {

    protected final int systemType;
    protected final int svid;
    protected final float cn0;
    protected final boolean usedInFix;

    public Satellite(int systemType, int svid, float cn0, boolean usedInFix) {
        this.systemType = systemType;
        this.svid = svid;
        this.cn0 = cn0;
        this.usedInFix = usedInFix;
    }

    public int getSystemType() {
        return systemType;
    }

    public float getCn0() {
        return cn0;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }
}
