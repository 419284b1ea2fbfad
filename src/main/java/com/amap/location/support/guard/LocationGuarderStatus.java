package com.amap.location.support.guard;

/**
 * One report of the location guarder.
 * <ul>
 * <li>typeCode: -1 no recent location, 0 other provider, 100/101 sub-location, 200-204 gps by
 * accuracy, 300 indoor, 400-402 network by accuracy.</li>
 * <li>errorCode: 1 ok, 0 unknown, or the first cause found (-100 no permission, -101 dim, -200
 * location off, -401 metal, -400 blocked area, -301 tunnel, -303 parking, -302 weak link, -304
 * indoor, -500 system exception).</li>
 * <li>gnssCode: 0-6, from no satellites up to a BeiDou fix.</li>
 * <li>safetyCode: -1 plus the permission flags 1, 2, 8, 16, 32.</li>
 * <li>statusCode: the device state bits 1, 2, 4, 8, 16, 32, 128, 256.</li>
 * </ul>
 */
public class LocationGuarderStatus {
    public final long time;
    public final int typeCode;
    public final int errorCode;
    public final int gnssCode;
    public final int safetyCode;
    public final int statusCode;

    public LocationGuarderStatus(long time, int typeCode, int errorCode, int gnssCode, int safetyCode, int statusCode) {
        this.time = time;
        this.typeCode = typeCode;
        this.errorCode = errorCode;
        this.gnssCode = gnssCode;
        this.safetyCode = safetyCode;
        this.statusCode = statusCode;
    }
}
