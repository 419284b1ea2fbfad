/*
 * Receives each NMEA sentence together with the timestamp it came with.
 */
package com.amap.location.support.signal.gnss;

public interface AmapNmeaListener {

    void onNmeaReceived(long timestamp, String nmea);
}
