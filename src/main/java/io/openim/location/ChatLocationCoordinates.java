package io.openim.location;

/**
 * Coordinate checks and the conversions between GCJ-02 and WGS-84. AMap works in GCJ-02, the
 * offset datum used in mainland China; Flutter works in WGS-84.
 */
final class ChatLocationCoordinates {
    // Krasovsky 1940 ellipsoid, which the GCJ-02 offset is defined on.
    private static final double AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    private ChatLocationCoordinates() {
    }

    /**
     * A coordinate is valid when both parts are finite and within the latitude and longitude
     * ranges.
     */
    static boolean isValid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    /**
     * Returns {latitude, longitude} in WGS-84. Points outside mainland China carry no offset and
     * come back unchanged. The offset has no closed inverse, so the WGS-84 point is refined until
     * it maps back onto the GCJ-02 one.
     */
    static double[] gcj02ToWgs84(double latitude, double longitude) {
        if (outsideChina(latitude, longitude)) return new double[] {latitude, longitude};
        double lat = latitude;
        double lng = longitude;
        for (int i = 0; i < 10; i++) {
            double[] there = wgs84ToGcj02(lat, lng);
            double dLat = there[0] - latitude;
            double dLng = there[1] - longitude;
            lat -= dLat;
            lng -= dLng;
            // About a millimetre; the offset changes slowly enough that this takes a few steps.
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLng) < 1e-9) break;
        }
        return new double[] {lat, lng};
    }

    /**
     * Returns {latitude, longitude} in GCJ-02; points outside mainland China come back unchanged.
     */
    static double[] wgs84ToGcj02(double latitude, double longitude) {
        if (outsideChina(latitude, longitude)) return new double[] {latitude, longitude};
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x)) + wave(x, y * Math.PI, 160.0, 320.0);
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x)) + wave(x, x * Math.PI, 150.0, 300.0);
        double radLat = latitude / 180.0 * Math.PI;
        double magic = 1 - ECCENTRICITY_SQUARED * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {latitude + dLat, longitude + dLng};
    }

    // The shared periodic terms of the offset; latitude and longitude differ only in the angle
    // and the last two amplitudes.
    private static double wave(double x, double angle, double a, double b) {
        double result = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(angle) + 40.0 * Math.sin(angle / 3.0)) * 2.0 / 3.0;
        result += (a * Math.sin(angle / 12.0) + b * Math.sin(angle / 30.0)) * 2.0 / 3.0;
        return result;
    }

    private static boolean outsideChina(double latitude, double longitude) {
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }
}
