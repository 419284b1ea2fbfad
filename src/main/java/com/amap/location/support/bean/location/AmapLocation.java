package com.amap.location.support.bean.location;

import com.amap.location.type.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * A fix as the library hands it to its listeners. The provider is "gps", "network" or "indoor";
 * the type is 0 for a normal fix. Extra values from the platform and the algorithms ride along as
 * optional attributes.
 */
public class AmapLocation extends Location {

    private final String provider;
    private int subType;
    private int diagnosisType;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float bearing;
    private float speed;
    private float bearingAccuracyDegrees;
    private float speedAccuracyMetersPerSecond;
    private float verticalAccuracyMeters;
    private long locationUtcTime;
    private long locationTickTime;
    private final Map<String, Object> optAttrs = new HashMap<String, Object>();

    public AmapLocation(String provider, int type, int subType) {
        super(type);
        this.provider = provider;
        this.subType = subType;
    }

    /**
     * A fix is usable when it exists and its coordinates are real numbers on the globe; (0, 0) is
     * what an unset fix reads, not a place anyone stands.
     */
    public static boolean isLocationCorrect(AmapLocation location) {
        if (location == null) {
            return false;
        }
        double lat = location.latitude;
        double lon = location.longitude;
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return false;
        }
        return !(lat == 0 && lon == 0);
    }

    /**
     * Metres to another fix. Without another fix there is nothing to stay close to, so the
     * distance counts as unbounded and a distance filter lets the fix through.
     */
    public float distanceTo(AmapLocation other) {
        if (other == null) {
            return Float.MAX_VALUE;
        }
        float[] results = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude,
                results);
        return results[0];
    }

    public String getProvider() {
        return provider;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * 0 for a genuine fix; 1 marks a mock fix.
     */
    public int getDiagnosisType() {
        return diagnosisType;
    }

    public void setDiagnosisType(int diagnosisType) {
        this.diagnosisType = diagnosisType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
    }

    public float getSpeedAccuracyMetersPerSecond() {
        return speedAccuracyMetersPerSecond;
    }

    public void setSpeedAccuracyMetersPerSecond(float speedAccuracyMetersPerSecond) {
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
    }

    public void setVerticalAccuracyMeters(float verticalAccuracyMeters) {
        this.verticalAccuracyMeters = verticalAccuracyMeters;
    }

    /**
     * UTC time of the fix in milliseconds.
     */
    public long getLocationUtcTime() {
        return locationUtcTime;
    }

    public void setLocationUtcTime(long locationUtcTime) {
        this.locationUtcTime = locationUtcTime;
    }

    /**
     * Elapsed-realtime stamp of the fix in nanoseconds.
     */
    public void setLocationTickTime(long locationTickTime) {
        this.locationTickTime = locationTickTime;
    }

    public synchronized void putOptAttr(String key, Object value) {
        optAttrs.put(key, value);
    }

    public synchronized Object getOptAttr(String key) {
        return optAttrs.get(key);
    }

    public synchronized boolean has(String key) {
        return optAttrs.containsKey(key);
    }

    public int getOptAttrInt(String key, int def) {
        Object value = getOptAttr(key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public double getOptAttrDouble(String key, double def) {
        Object value = getOptAttr(key);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }
}
