package com.amap.location.support.bean.bluetooth;

/**
 * One iBeacon advertisement: the beacon's identity (UUID, major, minor), its calibrated power at
 * 1 m, how strongly it was heard, and when (elapsed-realtime milliseconds).
 */
public class AmapIBeacon {

    public final long mac;
    public final String uuid;
    public final int major;
    public final int minor;
    public final int txPower;
    public final int rssi;
    public final long time;

    public AmapIBeacon(long mac, String uuid, int major, int minor, int txPower, int rssi, long time) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.time = time;
    }
}
