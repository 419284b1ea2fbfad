// Stand-in for the AMap map SDK's LatLng (the map SDK can't be had here): a point in GCJ-02.
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
