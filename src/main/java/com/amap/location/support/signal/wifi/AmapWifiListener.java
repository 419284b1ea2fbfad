package com.amap.location.support.signal.wifi;

import java.util.List;

public interface AmapWifiListener {

    /**
     * wifiList holds AmapWifi entries; success is false when the platform kept the previous scan.
     */
    void onWifiInfoChanged(List wifiList, boolean success);
}
