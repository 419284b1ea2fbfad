/*
 * A singleton that owns one platform SensorEventListener and fans every event out to the added
 * ISensorListeners as sensor type, values and timestamp. init() must obtain the sensor service
 * before setMode can register anything. Registration changes only when the mode crosses between
 * zero and non-zero, so switching between two non-zero modes does nothing.
 */
package com.amap.location.fusion.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.sensor.ISensorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds accelerometer, gyroscope and magnetometer readings to the sensor listeners. Mode 0 keeps
 * the sensors off; any other mode runs them at game rate.
 */
public class SensorController {
    private static final String TAG = "SensorController";
    private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};
    private static final SensorController INSTANCE = new SensorController();
    public final List<ISensorListener> listeners = new CopyOnWriteArrayList<>();
    private SensorManager sensorManager;
    public int mode = 0;
    private boolean registered = false;

    private final SensorEventListener eventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            for (ISensorListener listener : listeners) {
                // The platform's values array is handed to each listener in turn.
                listener.onSensorChanged(event.sensor.getType(), event.values, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static SensorController getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the sensor service; later calls keep the first one.
     */
    public synchronized void init() {
        if (sensorManager == null) {
            try {
                sensorManager = (SensorManager) ContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
            } catch (Exception e) {
                ALLog.w(TAG, "no sensor service", e);
            }
        }
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
        // The mode is still recorded, but a later init() does not apply it, so setMode has to be
        // called again.
        if (sensorManager == null) {
            return;
        }
        if (mode != 0 && !registered) {
            for (int type : SENSOR_TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                // Sensors the device lacks are skipped. registered becomes true even if none
                // exist, so a later non-zero mode does not retry.
                if (sensor != null) {
                    sensorManager.registerListener(eventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
            registered = true;
        } else if (mode == 0 && registered) {
            // One call removes the listener from all three sensors.
            sensorManager.unregisterListener(eventListener);
            registered = false;
        }
    }

    public void addSensorListener(ISensorListener listener) {
        // Null and repeated listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
