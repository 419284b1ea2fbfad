package com.amap.location.support.signal.sensor;

/**
 * Receives motion sensor readings: the platform sensor type, its values and the event time in
 * nanoseconds.
 */
public interface ISensorListener {
    void onSensorChanged(int sensorType, float[] values, long timestampNanos);
}
