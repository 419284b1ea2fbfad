package com.amap.location.fusion.util;

/**
 * Distances on the earth's surface.
 */
public abstract class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /**
     * Great-circle distance in metres between two points, each given longitude first, in degrees.
     */
    public static double distance(double lon1, double lat1, double lon2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
