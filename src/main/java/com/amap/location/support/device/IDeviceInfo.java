package com.amap.location.support.device;

/**
 * Device and app identity for request headers. Getters never return null.
 */
public interface IDeviceInfo {
    String getAdiu();

    void setAdiu(String adiu);

    String getOaid();

    void setOaid(String oaid);

    String getTid();

    void setTid(String tid);

    /**
     * Version name, version code and app label, in that order.
     */
    String[] getAppInfo();

    String getBrand();

    String getDeviceMode();

    String getManufacturer();

    String getPackageName();

    String getSystemVersionString();

    int getSystemVersionInt();

    String getDiu();

    String getImsi();

    String getSerialNum();

    long getDeviceMacLong();

    String getDeviceMacString();
}
