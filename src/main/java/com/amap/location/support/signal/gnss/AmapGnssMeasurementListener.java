/*
 * Receives raw GNSS measurements with their receiver clock, and status changes of the measurement
 * feed.
 */
package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.gnss.AmapGnssClock;

import java.util.List;

public interface AmapGnssMeasurementListener {

    void onGnssMeasurementsReceived(List measurements, AmapGnssClock clock);

    void onStatusChanged(int status);
}
