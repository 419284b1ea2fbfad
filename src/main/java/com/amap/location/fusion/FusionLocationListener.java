/*
 * OriginalProvider passes gps and network fixes alike to onLocationChanged, and passes the gps
 * provider's disable, enable and status events to the matching methods.
 */
package com.amap.location.fusion;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Receives what OriginalProvider's sources report.
 */
public interface FusionLocationListener {
    void onLocationChanged(AmapLocation location);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);

    void onStatusChanged(String provider, int status);

    void onSubLocationReport(AmapLocation location);
}
