package com.amap.location.support.bean;

import java.util.List;

/**
 * The scan fingerprint behind a network location: the Wi-Fi and cell lists seen at that time.
 */
public class AmapFps {
    public final List wifiList;
    public final List cellList;

    public AmapFps(List wifiList, List cellList) {
        this.wifiList = wifiList;
        this.cellList = cellList;
    }
}
