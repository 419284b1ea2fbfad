package com.amap.location.support.bean.wifi;

/**
 * One access point, from a scan or the current connection. The BSSID is kept as the 48-bit MAC
 * number, which is how fingerprints compare access points.
 */
public class AmapWifi {

    public final long mac;
    public final String ssid;
    public final int rssi;
    public final int frequency;
    /**
     * When the access point was last seen, in elapsed-realtime milliseconds.
     */
    public final long lastSeen;

    public AmapWifi(long mac, String ssid, int rssi, int frequency, long lastSeen) {
        this.mac = mac;
        this.ssid = ssid;
        this.rssi = rssi;
        this.frequency = frequency;
        this.lastSeen = lastSeen;
    }
}
